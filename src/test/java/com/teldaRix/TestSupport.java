package com.teldaRix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Puts the app's shared state back as a fresh process has it, and waits on the main looper. */
public final class TestSupport {

	/** File names as MainActivity finds them; the album in a new temporary folder, which it returns. */
	public static File reset() throws Exception {
		File dir = Files.createTempDirectory("dvr").toFile();
		StreamData.RecordXmlname = "History.xml";
		StreamData.FavoriteXmlname = "Favorite.xml";
		StreamData.PlaybacksXmlname = "Playbacks.xml";
		StreamData.LocalConfigXmlname = "LocalConfig.xml";
		StreamData.ConfigXmlname = "ConfigXml.xml";
		StreamData.ALBUM_PATH = dir.getPath() + "/album/";
		StreamData.myHistoryRecList = new ArrayList<>();
		StreamData.myFavoriteRecList = new ArrayList<>();
		StreamData.myPlaybacksRecList = new ArrayList<>();
		StreamData.ptzStep = 5;
		StreamData.ADDRESS = "";
		StreamData.PORT = "";
		StreamData.SHOWNAME = "";
		StreamData.MaxChannel = "16";
		StreamData.CurrentChannel = 0;
		StreamData.CurrentMaxChannels = new ArrayList<>();
		return dir;
	}

	/** Serves the main looper until the condition holds; fails after the given time. */
	public static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
