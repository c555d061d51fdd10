/*
 * Loads saved records and one integer setting from XML files, and creates an empty file when none
 * exists. readHistoryRecord puts the history list into StreamData and copies the first entry's
 * connection fields into StreamData's current connection. readRecord returns the list instead of
 * storing it. readLocalConfig returns the setting. ReadXML does the parsing and closes the
 * streams.
 */
package com.teldaRix.History;

import com.teldaRix.StreamData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadRecord {

	public static void readHistoryRecord() {
		try {
			File file = new File(StreamData.RecordXmlname);
			if (!file.exists()) {
				// On first start nothing is parsed, and the shared history list is left as it was.
				file.createNewFile();
			} else {
				FileInputStream inputStream = new FileInputStream(file);
				StreamData.myHistoryRecList = ReadXML.ReadoutXML(inputStream);
				// The first history entry becomes the active connection.
				if (StreamData.myHistoryRecList.size() > 0) {
					StreamData.ADDRESS = StreamData.myHistoryRecList.get(0)
							.getAd();
					StreamData.PORT = StreamData.myHistoryRecList.get(0)
							.getPt();
					StreamData.USERID = StreamData.myHistoryRecList.get(0)
							.getUn();
					StreamData.PASSWORD = StreamData.myHistoryRecList.get(0)
							.getPw();
					StreamData.SHOWNAME = StreamData.myHistoryRecList.get(0)
							.getSn();
					StreamData.MaxChannel = StreamData.myHistoryRecList.get(0)
							.getMC();
					inputStream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static List<Record> readRecord(String fileName) {
		List<Record> records = new ArrayList<Record>();
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				// The newly created file is empty, so the empty list is returned.
				file.createNewFile();
			} else {
				FileInputStream inputStream = new FileInputStream(file);
				records = ReadXML.ReadoutXML(inputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return records;
	}
	
	public static int readLocalConfig(String fileName) {
		int config;
		try {
			// 5 is returned when the file is missing, cannot be read, or has no usable ptzStep.
			config = 5;
			File file = new File(fileName);
			if (!file.exists()) {
				file.createNewFile();
			} else {
				FileInputStream inputStream = new FileInputStream(file);
				config = ReadXML.ReadLocalConfig(inputStream);
			}
		} catch (IOException e) {
			config = 5;
		}
		return config;
	}
}
