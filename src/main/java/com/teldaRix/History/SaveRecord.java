/*
 * Writes the records or the setting value through WriteXML, replacing the whole content of the
 * file. Any error, including a serializer failure, is printed and not rethrown, so callers get no
 * signal of it.
 */
package com.teldaRix.History;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class SaveRecord {

	public static void saveRecordXml(String fileName, List<Record> records) {
		try {
			File mfile = new File(fileName);
			if (!mfile.exists()) {
				mfile.createNewFile();
			}
			FileOutputStream outputStream = new FileOutputStream(mfile);
			OutputStreamWriter streamWriter = new OutputStreamWriter(
					outputStream);
			try {
				WriteXML.Writeback(records, streamWriter);
			} finally {
				// Closing the writer flushes its buffer and closes the file stream, even when
				// serializing throws.
				streamWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void saveLocalConfig(int config, String fileName) {
		try {
			File mfile = new File(fileName);
			if (!mfile.exists()) {
				mfile.createNewFile();
			}
			FileOutputStream outputStream = new FileOutputStream(mfile);
			OutputStreamWriter streamWriter = new OutputStreamWriter(
					outputStream);
			try {
				WriteXML.WriteLocalConfig(config, streamWriter);
			} finally {
				streamWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
