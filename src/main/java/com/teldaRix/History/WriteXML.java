/*
 * Serializes records and the setting value with Android's XmlSerializer, using the tag names
 * ReadXML looks for. Records go under a Records root with one Record per entry, and the setting
 * goes under a LocalConfig root with a ptzStep child. The caller supplies the writer and closes
 * it.
 */
package com.teldaRix.History;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class WriteXML {

	public static void Writeback(List<Record> records, OutputStreamWriter writer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		xmlSerializer.setOutput(writer);
		// The declaration states UTF-8 and standalone.
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag(null, "Records");
		for (Record loopRecord : records) {
			xmlSerializer.startTag(null, "Record");
			xmlSerializer.startTag("", "Address");
				// String.valueOf turns a null field into the text "null", which ReadXML then reads
				// back as that string.
				xmlSerializer.text(String.valueOf(loopRecord.getAd()));
				xmlSerializer.endTag("", "Address");
				
				xmlSerializer.startTag("", "Port");
				xmlSerializer.text(String.valueOf(loopRecord.getPt()));
				xmlSerializer.endTag("", "Port");
	
				xmlSerializer.startTag("", "ShowName");
				xmlSerializer.text(String.valueOf(loopRecord.getSn()));
				xmlSerializer.endTag("", "ShowName");
	
				xmlSerializer.startTag("", "UserName");
				xmlSerializer.text(String.valueOf(loopRecord.getUn()));
				xmlSerializer.endTag("", "UserName");
	
				xmlSerializer.startTag("", "Password");
				xmlSerializer.text(String.valueOf(loopRecord.getPw()));
				xmlSerializer.endTag("", "Password");
	
				xmlSerializer.startTag("", "MaxChannel");
				xmlSerializer.text(String.valueOf(loopRecord.getMC()));
				xmlSerializer.endTag("", "MaxChannel");
	
				xmlSerializer.startTag("", "CurrentChannel");
				xmlSerializer.text(String.valueOf(loopRecord.getCurrentC()));
				xmlSerializer.endTag("", "CurrentChannel");
				
				// Channels is written only when names exist, so a record without names reads back
				// with a null list.
				if(loopRecord.getChannels() != null && loopRecord.getChannels().size() > 0 ){
					xmlSerializer.startTag("", "Channels");
					int end = loopRecord.getChannels().size(); 
					// Names are written in index order, so ReadXML restores each name to the same
					// position.
					for(int i = 0; i < end; i++){
						String channels = loopRecord.getChannels().get(i);
						xmlSerializer.startTag("", "Channel");
						xmlSerializer.text(String.valueOf(channels));
						xmlSerializer.endTag("", "Channel");
					}
					xmlSerializer.endTag("", "Channels");
				}
				xmlSerializer.endTag(null, "Record");
		}
		xmlSerializer.endTag(null, "Records");
		xmlSerializer.endDocument();
	}

	
	public static void WriteLocalConfig(int config, OutputStreamWriter writer)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("UTF-8", true);
		xmlSerializer.startTag(null, "LocalConfig");
		// The only child; ReadXML's ReadLocalConfig looks for this tag name.
		xmlSerializer.startTag("", "ptzStep"); 
		xmlSerializer.text(String.valueOf(config));
		xmlSerializer.endTag("", "ptzStep");
		
		xmlSerializer.endTag(null, "LocalConfig");
		xmlSerializer.endDocument();
	}
}
