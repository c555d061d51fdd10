/*
 * Process-wide static state shared by the activities: the application context, the file names of
 * the XML stores, the snapshot folder, the connection now chosen (address, port, credentials,
 * title, channel count) and the in-memory history, favourite and playback record lists. Every
 * field is a plain mutable static, so each reader sees the last value any screen wrote.
 */
package com.teldaRix;

import android.content.Context;

import com.teldaRix.History.Record;

import java.util.ArrayList;
import java.util.List;

public class StreamData {
	/**
	 * P2plicense uses this to reach the telephony service, so it must be set before a licence
	 * check.
	 */
	public static Context mContext;
	
	public static String ConfigXmlname = "ConfigXml.xml";		
	public static String RecordXmlname = "History.xml";		
	public static String FavoriteXmlname = "Favorite.xml";
	public static String PlaybacksXmlname = "Playbacks.xml";
	public static String LocalConfigXmlname = "LocalConfig.xml";
	public static String ALBUM_PATH = "//sdcard//snapshot//";	
	
	public static final String STR_STATUS_READY = "Ready";
	
	public static String ADDRESS = "";
	public static String PORT = "";
	/**
	 * A decimal string; SettingsActivity only accepts values from 1 to 64.
	 */
	public static String MaxChannel = "16";
	public static String USERID = "";
	public static String PASSWORD = "";
	public static String SHOWNAME = "";
	public static int ptzStep = 5;                     //ptz快速，慢速,步数
	public static ArrayList<String> CurrentMaxChannels = new ArrayList<String>();
	public static int CurrentChannel = 0;
	public static String STR_URL = "";
	
	public static List<Record> myHistoryRecList = new ArrayList<Record>();		                        //历史记录
	public static List<Record> myFavoriteRecList = new ArrayList<Record>(); 	                        //收藏夹记录
	/**
	 * 4 is only the starting capacity; the list can still grow beyond it.
	 */
	public static List<Record> myPlaybacksRecList = new ArrayList<Record>(4); 	                        //4个回放
}
