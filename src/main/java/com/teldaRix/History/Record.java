/*
 * Holds one saved device connection as strings: address, port, display name, credentials, channel
 * count, selected channel and optional channel names. Numeric fields stay as text, and the
 * adapters parse them with Integer.parseInt. CurrentC is a 0-based index into the channel names.
 * ReadXML fills a record through the setters, and WriteXML writes it back through the getters.
 */
package com.teldaRix.History;

import java.util.ArrayList;

public class Record {
	public String Address;
	public String Port;
	public String ShowName;
	public String UserName;
	public String Password;
	public String MaxChannel;
	public String CurrentC = "0";
	/**
	 * Stays null until a name is added or a list is assigned, so readers check for null first.
	 */
	private ArrayList<String> channels;
	
	/**
	 * Defaults for a record whose fields have not been parsed yet: port "0", 4 channels, channel
	 * 0, and a null name list.
	 */
	public Record() {
		this.Address = "";
		this.Port = "0";
		this.ShowName = "";
		this.UserName = "";
		this.Password = "";
		this.CurrentC = "0";
		this.MaxChannel = "4";
	}

	/**
	 * The int first argument is not stored, and channels stays null.
	 */
	public Record(int i, String Address, String Port, String showName, String
			UserName, String Password, String MaxChannel,String currentC) {
		this.Address = Address;
		this.Port = Port;
		this.ShowName = showName;
		this.UserName = UserName;
		this.Password = Password;
		this.MaxChannel = MaxChannel;
		this.CurrentC = currentC;
	}
	
	public Record(int i, String Address, String Port, String showName, String
			UserName, String Password, String MaxChannel, String currentC, ArrayList<String> channels) {
		this.Address = Address;
		this.Port = Port;
		this.ShowName = showName;
		this.UserName = UserName;
		this.Password = Password;
		this.MaxChannel = MaxChannel;
		this.CurrentC = currentC;
		// Keeps the given list itself, so later changes to it show in the record.
		this.channels = channels;
	}
	
	public String getAd() {
		return Address;
	}

	public void setAd(String Address) {
		this.Address = Address;
	}
	
	public String getPt(){
		return Port;
	}
	
	public void setPt(String Port) {
		this.Port = Port;
	}
	
	
	public void setSn(String showName) {
		this.ShowName = showName;
	}
	
	public String getSn() {
		return ShowName;
	}
	
	public void SetUn(String UserName) {
		this.UserName = UserName;
	}
	
	public String getUn() {
		return UserName;
	}
	
	public void setPw(String Password) {
		this.Password = Password; 
	}
	
	public String getPw() {
		return Password;
	}
	
	public void setMC(String MaxChannel) {
		this.MaxChannel = MaxChannel; 
	}
	
	public String getMC() {
		return MaxChannel;
	}
	
	
	public void setCurrentC(String currentC) {
		this.CurrentC = currentC;
	}
	
	public String getCurrentC() {
		return CurrentC;
	}

	public ArrayList<String> getChannels() {
		return channels;
	}

	public void setChannels(ArrayList<String> channels) {
		this.channels = channels;
	}
	
	public void setChannels(String channel) {
		// Appends one name and creates the list on first use; ReadXML calls it once per Channel
		// element.
		if(this.channels == null)
			this.channels = new ArrayList<String>();
		this.channels.add(channel);
	}

	@Override
	public String toString() {
		// Includes only the first channel name, or null when there is none.
		return "Record [Address=" + Address + ", Port=" + Port + ", ShowName="
				+ ShowName + ", MaxChannel=" + MaxChannel + ", CurrentC="
				+ CurrentC + ", UserName=" + UserName + ", Password="
				+ Password + ", channels="
				+ (channels != null && !channels.isEmpty() ? channels.get(0) : null) + "]";
	}

	
}
