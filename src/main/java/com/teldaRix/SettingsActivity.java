/*
 * Form for adding a DVR connection record to StreamData.myHistoryRecList or for viewing and
 * editing an existing one, with every change written to RecordXmlname through
 * SaveRecord.saveRecordXml. The Param intent extra picks the mode: -1 or absent means add, and any
 * other value is the index of the record being shown. In view mode the form is filled from
 * StreamData's current connection values and locked. The Edit, OK and Cancel listeners are swapped
 * as the screen moves between locked and editable states. save() validates the form and writes the
 * list.
 */
package com.teldaRix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.teldaRix.History.Record;
import com.teldaRix.History.SaveRecord;

public class SettingsActivity extends Activity {
	private EditText mAddressET;
	private EditText mPortET;
	private EditText mUserIDET;
	private EditText mPasswordET;
	private EditText mShowNameET;
	private EditText mMaxChannelET;

	public String mAddress;
	public String mPort;
	public String mUserID;
	public String mPassword;
	public String mShowName;
	public String mMaxChannel;

	private Button BtnEdit,BtnOk,BtnCancel;
	/**
	 * -1 in add mode, otherwise the index in myHistoryRecList of the record on screen.
	 */
	public int Param;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		initViews();
	}

	private void initViews() {
		mAddressET = (EditText) findViewById(R.id.address);
		mPortET = (EditText) findViewById(R.id.port);
		mUserIDET = (EditText) findViewById(R.id.userid);
		mPasswordET = (EditText) findViewById(R.id.password);
		mShowNameET = (EditText) findViewById(R.id.descriptions);
		mMaxChannelET = (EditText) findViewById(R.id.maxchannel); 
		// Must run before setViews, because setSettings there copies these fields into the views.
		readSettings();
		BtnEdit = ((Button)findViewById(R.id.edit));
		// The view with id back acts as the OK button; its label is set here.
		BtnOk = ((Button)this.findViewById(R.id.back));
		BtnOk.setText(R.string.Okao);
		BtnCancel = ((Button)this.findViewById(R.id.Cancel));
		BtnCancel.setText(R.string.BackBtnText);
		setViews();
	}

	private void readSettings() {
		mAddress = StreamData.ADDRESS;
		mPort = StreamData.PORT;
		mUserID = StreamData.USERID;
		mPassword = StreamData.PASSWORD;
		mShowName = StreamData.SHOWNAME;
		mMaxChannel = StreamData.MaxChannel;
	}

	private void setSettings() {
		mAddressET.setText(mAddress);
		mPortET.setText(mPort);
		mUserIDET.setText(mUserID);
		mPasswordET.setText(mPassword);
		mShowNameET.setText(mShowName);
		mMaxChannelET.setText(mMaxChannel);
	}

	private void setViews() {
		// getIntExtra falls back to -1, so an intent without the extra opens add mode with the
		// form left editable.
		Param = this.getIntent().getIntExtra("Param", -1);
		if(Param != -1)
		{
			BtnEdit.setVisibility(View.VISIBLE);
			BtnOk.setVisibility(View.GONE);
			setSettings();
			setEditReadOnly();
		}
		// Edit unlocks the form, turns Cancel into a revert of the record at Param, and shows OK
		// bound to ReadWriteListener, which saves and then relocks instead of closing the screen.
		BtnEdit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				setEditReadWrite();
				BtnEdit.setVisibility(View.GONE);
				BtnCancel.setText(R.string.Cancel);
				BtnCancel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {	
						// save() took the form's values even when it refused them: the saved
						// record has the old ones
						Record saved = StreamData.myHistoryRecList.get(Param);
						mAddress = saved.getAd();
						mPort = saved.getPt();
						mUserID = saved.getUn();
						mPassword = saved.getPw();
						mShowName = saved.getSn();
						mMaxChannel = saved.getMC();
						setSettings();
						setEditReadOnly();
						BtnEdit.setVisibility(View.VISIBLE);
						BtnCancel.setText(R.string.BackBtnText);
						// Returns the buttons to the locked layout that setViews builds for view
						// mode.
						BtnCancel.setOnClickListener(new CancelListener());
						BtnOk.setVisibility(View.GONE);
					}
				});
				BtnOk.setVisibility(View.VISIBLE);
				BtnOk.setOnClickListener(new ReadWriteListener());
			}
		});

		// In add mode OK saves and closes only when save() succeeds; in edit mode pressing Edit
		// replaces this listener.
		BtnOk.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				boolean isCheck = save();
				if(isCheck)
				{
					SettingsActivity.this.finish();
				}
			}
		});
		// Cancel starts as a plain close in both modes.
		BtnCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
				SettingsActivity.this.finish();
			}
		});

	}

	/**
	 * Back closes the screen without saving, even while the form is being edited.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		 boolean ret = false;
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 finish();
	   		 ret = true;
		 }
		 else
	   		 ret =  super.onKeyDown(keyCode, event);
	     
		 return ret;
	}
	
	/**
	 * Turning off focus in both focus modes stops both key and touch input; hiding the cursor
	 * makes the fields look read-only.
	 */
	private void setEditReadOnly() {
		mAddressET.setCursorVisible(false);
		mAddressET.setFocusable(false);
		mAddressET.setFocusableInTouchMode(false);
		
		mPortET.setCursorVisible(false);
		mPortET.setFocusable(false);
		mPortET.setFocusableInTouchMode(false);
		
		mUserIDET.setCursorVisible(false);
		mUserIDET.setFocusable(false);
		mUserIDET.setFocusableInTouchMode(false);
		
		mPasswordET.setCursorVisible(false);
		mPasswordET.setFocusable(false);
		mPasswordET.setFocusableInTouchMode(false);
		
		mShowNameET.setCursorVisible(false);
		mShowNameET.setFocusable(false);
		mShowNameET.setFocusableInTouchMode(false);
		
		mMaxChannelET.setCursorVisible(false);
		mMaxChannelET.setFocusable(false);
		mMaxChannelET.setFocusableInTouchMode(false);
	}

	private void setEditReadWrite() {

		mAddressET.setCursorVisible(true);
		mAddressET.setFocusable(true);
		mAddressET.setFocusableInTouchMode(true);
		
		mPortET.setCursorVisible(true);
		mPortET.setFocusable(true);
		mPortET.setFocusableInTouchMode(true);
		
		mUserIDET.setCursorVisible(true);
		mUserIDET.setFocusable(true);
		mUserIDET.setFocusableInTouchMode(true);
		
		mPasswordET.setCursorVisible(true);
		mPasswordET.setFocusable(true);
		mPasswordET.setFocusableInTouchMode(true);
		
		mShowNameET.setCursorVisible(true);
		mShowNameET.setFocusable(true);
		mShowNameET.setFocusableInTouchMode(true);
		
		mMaxChannelET.setCursorVisible(true);
		mMaxChannelET.setFocusable(true);
		mMaxChannelET.setFocusableInTouchMode(true);
		// Puts input straight into the title field.
		mShowNameET.requestFocus();
	}

	/**
	 * Checks, in order, a non-blank title, then a non-empty address, port and max channel, then a
	 * max channel from 1 to 64; the first failure shows a dialog, focuses that field and returns
	 * false. Address, port and max channel are trimmed, while user, password and title are kept as
	 * typed. Example: "65" and "0" are refused, "16" passes.
	 */
	private boolean save() {
		boolean save = true;
		mAddress = mAddressET.getText().toString().trim();
		mPort = mPortET.getText().toString().trim();
		mUserID = mUserIDET.getText().toString();
		mPassword = mPasswordET.getText().toString();
		mShowName = mShowNameET.getText().toString();
		mMaxChannel = mMaxChannelET.getText().toString().trim();
		
		Record record;
		if(mShowName.trim().length() == 0) 
		{
			openOptionsDialog("The DVR Title must not be empty!");
			mShowNameET.requestFocus();
			save = false;
		}
		else if (mAddress.length() == 0) 
		{
			openOptionsDialog("The Server must not be empty!");
			mAddressET.requestFocus();
			save = false;
		}
		else if (mPort.length() == 0) 
		{
			openOptionsDialog("The Port must not be empty!");
			mPortET.requestFocus();
			save = false;
		}
		else if (mMaxChannel.length() == 0) 
		{
			openOptionsDialog("The MaxChannel must not be empty!");
			mMaxChannelET.requestFocus();
			save = false;
		}
		else if (Integer.parseInt(mMaxChannel) > 64) 
		{
			openOptionsDialog("The MaxChannel can not beyond 64!");
			mMaxChannelET.requestFocus();
			save = false;
		}
		else if (Integer.parseInt(mMaxChannel) < 1) 
		{
			openOptionsDialog("The MaxChannel can not be less than 1!");
			mMaxChannelET.requestFocus();
			save = false;
		}
		else 
		{
			// Add mode: the title must differ, case-sensitively, from every stored title. The new
			// record's id is the list size before the insert, and the record goes to the front;
			// with three records it gets id 3 and index 0.
			if (Param == -1)
			{
				for (int i = 0 ; i < StreamData.myHistoryRecList.size() ; i++)
				{
					Record tmprecord = StreamData.myHistoryRecList.get(i);
					if (tmprecord.ShowName.equals(mShowName))
					{
						openOptionsDialog("The DVR Title have already existence!");
						mShowNameET.requestFocus();
						return false;
					}
				}
				record = new Record(StreamData.myHistoryRecList.size(), mAddress, mPort, mShowName, mUserID, mPassword, mMaxChannel, "0");
				StreamData.myHistoryRecList.add(0,record);
				// Writes the whole list, not just the new record.
				SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
			}
			else
			{
				// Edit mode: the same uniqueness check, skipping the record's own index so it can
				// keep its title.
				for (int i = 0 ; i < StreamData.myHistoryRecList.size() ; i++)
				{
					Record tmprecord = StreamData.myHistoryRecList.get(i);
					if (tmprecord.ShowName.equals(mShowName) && i != Param)
					{
						openOptionsDialog("The DVR Title have already existence!");
						mShowNameET.requestFocus();
						return false;
					}
				}
				
				// Updates the same Record object and puts it back at index Param, so the record
				// keeps its place in the list.
				Record tmprecord = StreamData.myHistoryRecList.get(Param);
				StreamData.myHistoryRecList.remove(Param);
				
				tmprecord.ShowName = mShowName;
				tmprecord.Address = mAddress;
				tmprecord.Port = mPort;
				tmprecord.UserName = mUserID;
				tmprecord.Password = mPassword;
				tmprecord.MaxChannel = mMaxChannel;

				StreamData.myHistoryRecList.add(Param,tmprecord);
				SaveRecord.saveRecordXml(StreamData.RecordXmlname, StreamData.myHistoryRecList);
			}
		}
		
		return save;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * A one-button dialog; OK only dismisses it.
	 */
	private void openOptionsDialog(String MessageTip) {
		
		new AlertDialog.Builder(this).setTitle("Message")
				.setMessage(MessageTip).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}
	
	class CancelListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			try { 
				SettingsActivity.this.finish();
			}catch(Exception e){
				 e.printStackTrace();
			}
		}
	}

	/**
	 * Used only while editing an existing record: after a successful save it relocks the form and
	 * restores Edit and Back without closing the screen; after a failed save the form stays
	 * editable.
	 */
	class ReadWriteListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			boolean isCheck = save();
			if(isCheck)
			{
				BtnEdit.setVisibility(View.VISIBLE);
				BtnCancel.setText(R.string.BackBtnText);
				BtnCancel.setOnClickListener(new CancelListener());
				BtnOk.setVisibility(View.GONE);
				setEditReadOnly();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
