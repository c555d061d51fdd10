/*
 * Runs LivePreviewActivity end to end against a local DVR server that each test starts on a free
 * port. Each test writes History.xml, opens live preview from the main menu and picks a channel
 * through HistoryActivity. It then checks titles, error dialogs, the PTZ bytes the server
 * recorded, snapshots, sound, favourites and the slot layout. App state lives in StreamData
 * statics, which open() resets before each launch. Every wait goes through TestSupport.waitFor,
 * which idles the main looper between checks so posted work reaches the views.
 */
package com.teldaRix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.teldaRix.History.ReadRecord;
import com.teldaRix.History.Record;
import com.teldaRix.History.SaveRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import dvr.DvrStandIn;

/** Live preview as a user runs it, against the DVR stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
	private DvrStandIn dvr;
	private ActivityController<LivePreviewActivity> controller;
	private LivePreviewActivity live;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, which getPort() reads back. The server logs in only
		// admin/secret and sends its channel names as one &&-joined string, so channel index 1 is
		// Yard.
		dvr = new DvrStandIn(0, "admin", "secret", 4, "Gate&&Yard&&Hall&&Roof");
		dvr.start();
	}

	@After
	public void tearDown() throws Exception {
		// controller is checked first because live stays null until open() has run. Activities
		// that a test already destroyed, as errorFor does, are skipped.
		if (controller != null && !live.isDestroyed())
			controller.pause().stop().destroy();
		dvr.stop();
	}

	/** Saves the devices as History.xml, starts the main menu and opens live preview from it. */
	private void open(Record... devices) throws Exception {
		// The reset comes first so that the file names and lists are fresh before MainActivity
		// reads History.xml. reset() does not touch the files folder itself.
		TestSupport.reset();
		File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
		// The file is written into the app's files folder under the name reset() sets, so
		// MainActivity loads exactly these devices.
		SaveRecord.saveRecordXml(new File(files, "History.xml").getPath(), Arrays.asList(devices));
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Polls until the loaded list has one entry per device written. For open(new Record[0])
		// the condition holds at once.
		TestSupport.waitFor("the saved lists", 2000, () -> StreamData.myHistoryRecList.size() == devices.length);
		main.findViewById(R.id.livepreview).performClick();
		// The click only records the intent and Robolectric does not start it, so live preview is
		// built from that recorded intent.
		controller = Robolectric.buildActivity(LivePreviewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		live = controller.get();
	}

	private static Record device(String name, int port, String user, String password, String maxChannel) {
		// Every device points at 127.0.0.1. maxChannel is the channel count the record claims;
		// loginAndConnectionErrorsEndInTheirDialog gives "8" against a server that reports 4.
		return new Record(0, "127.0.0.1", String.valueOf(port), name, user, password, maxChannel, "0");
	}

	/** menu_switch, then a tap on the device's channel in the history pick. */
	private void pick(int group, int channel) throws Exception {
		// The intent recorded here is passed back later as the request in receiveResult.
		live.findViewById(R.id.menu_switch).performClick();
		Intent request = shadowOf(live).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), request.getComponent().getClassName());
		ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class, request).setup();
		// Expanding the group first makes the child a visible row, so getFlatListPosition has a
		// row to map it to.
		ExpandableListView list = history.get().findViewById(R.id.historylist);
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, channel));
		// performItemClick calls the list's click listener with the flat position and the channel
		// as id. A bare new View is passed as the clicked row.
		list.performItemClick(new View(live), flat, channel);
		history.pause().stop().destroy();
		// Robolectric does not deliver results by itself, so RESULT_OK is handed over by hand
		// after HistoryActivity is destroyed. The data intent is null, so the pick reaches live
		// preview by some means other than the result intent.
		shadowOf(live).receiveResult(request, Activity.RESULT_OK, null);
	}

	private void waitPlaying(int slot) throws Exception {
		// State 1 is what the wait treats as playing. A drawable on the slot's image shows that a
		// decoded frame was displayed.
		TestSupport.waitFor("slot " + slot + " playing", 10000,
				() -> live.GetPlayerState(slot) == 1 && live.mImageView[slot].getDrawable() != null);
		// Also waits for the status bar to show the play string, which may be updated after
		// playback starts.
		TestSupport.waitFor("the play status", 2000, () -> live.getString(R.string.play).equals(live.mStatusBar.getText().toString()));
	}

	@Test
	public void pickedChannelPlaysWithTheDvrsNames() throws Exception {
		open(device("Shop", dvr.getPort(), "admin", "secret", "4"));
		// Group 1, child 1 is the channel the server names Yard, so the title joins the device
		// name and that channel name.
		pick(1, 1);
		waitPlaying(0);
		assertEquals("Shop - Yard", live.mTitle[0].getText().toString());
		assertEquals(live.getString(R.string.play), live.mStatusBar.getText().toString());
		// History.xml is read only after pause(), so these checks show that pausing wrote the
		// record back with the channel names fetched from the server.
		controller.pause();
		List<Record> saved = ReadRecord.readRecord(StreamData.RecordXmlname);
		assertEquals("Shop", saved.get(0).getSn());
		assertEquals(Arrays.asList("Gate", "Yard", "Hall", "Roof"), saved.get(0).getChannels());
	}

	private String errorFor(Record device, int channel) throws Exception {
		// Clears dialogs from an earlier call, so the wait below sees only this case's dialog.
		ShadowAlertDialog.reset();
		// the slot of the case before would come back from Playbacks.xml and play again
		new File(app().getFilesDir(), "Playbacks.xml").delete();
		open(device);
		pick(1, channel);
		TestSupport.waitFor("a dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// State 2 is what the test treats as stopped after the error.
		TestSupport.waitFor("the player stopped", 3000, () -> live.GetPlayerState(0) == 2);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Destroyed here so the next case in the same test starts a new activity; tearDown then
		// skips it through isDestroyed().
		controller.pause().stop().destroy();
		return message;
	}

	@Test
	public void loginAndConnectionErrorsEndInTheirDialog() throws Exception {
		int port = dvr.getPort();
		// The server's login reply sets byte 8 to 1 on failure, with byte 9 at 1 for an unknown
		// user and 0 for a wrong password. The test expects these replies to show usererro and
		// passworderro.
		assertEquals(app().getString(R.string.passworderro), errorFor(device("Shop", port, "admin", "nope", "4"), 0));
		assertEquals(app().getString(R.string.usererro), errorFor(device("Shop", port, "guest", "secret", "4"), 0));
		// The record claims 8 channels and picks channel 5, while the server's login reply reports
		// 4 channels and ignores requests at or beyond that count.
		assertEquals(app().getString(R.string.Maxchannel), errorFor(device("Shop", port, "admin", "secret", "8"), 5));
		int closed;
		// The socket on port 0 is opened and closed at once, leaving a port that was free moments
		// ago and now has no listener, so the connection is refused.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(app().getString(R.string.connectserverfail), errorFor(device("Shop", closed, "admin", "secret", "4"), 0));
	}

	private static android.app.Application app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private void playShop(int channel) throws Exception {
		open(device("Shop", dvr.getPort(), "admin", "secret", "4"));
		pick(1, channel);
		waitPlaying(0);
	}

	private static void touch(View view, int action, float x, float y) {
		// The event's down time is 0 and its time is now. Dispatching directly runs the view's
		// touch handling synchronously on the test thread.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private byte[] lastPtz() {
		// The server's connection thread appends to ptzCommands under the same lock, so reads take
		// it too. An empty list throws IndexOutOfBoundsException here.
		synchronized (dvr.ptzCommands) {
			return dvr.ptzCommands.get(dvr.ptzCommands.size() - 1);
		}
	}

	@Test
	public void stopPtzAndDrag() throws Exception {
		File files = app().getFilesDir();
		// Step 3 is saved before launch, so the commands carry 3 rather than the 5 that reset()
		// puts in StreamData.ptzStep.
		SaveRecord.saveLocalConfig(3, new File(files, "LocalConfig.xml").getPath());
		playShop(2);
		// This DahuaSource is built only to produce the expected command bytes.
		com.player.Source.DahuaSource source = new com.player.Source.DahuaSource();
		// hold "up": repeated every 150 ms with the local-config step, then the matching stop
		live.findViewById(R.id.ptz).performClick();
		View up = live.findViewById(R.id.ch1);
		touch(up, android.view.MotionEvent.ACTION_DOWN, 5, 5);
		TestSupport.waitFor("repeated PTZ commands", 3000, () -> dvr.ptzCommands.size() >= 2);
		// Index 1 is the first repeat after the initial press. It must match what DahuaSource
		// builds for the same arguments.
		org.junit.Assert.assertArrayEquals(source.GetPtzControlCmd(2, 1, com.player.Source.DahuaSource.PTZ_UP, 3, 0, 0, null), dvr.ptzCommands.get(1));
		touch(up, android.view.MotionEvent.ACTION_UP, 5, 5);
		// In the server's log, byte 8 is 1 for a stop command, so this waits for the stop sent on
		// release.
		TestSupport.waitFor("the stop", 3000, () -> lastPtz()[8] == 1);
		org.junit.Assert.assertArrayEquals(source.GetPtzControlStopCmd(2, 1, com.player.Source.DahuaSource.PTZ_UP, 3, 0, 0, null), lastPtz());
		// a drag to the right sends a move, and the release stops all four directions
		int before = dvr.ptzCommands.size();
		View video = live.mImageView[0];
		touch(video, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		touch(video, android.view.MotionEvent.ACTION_MOVE, 40, 10);
		touch(video, android.view.MotionEvent.ACTION_UP, 40, 10);
		// Waits for at least five new commands: one move, then stops for the four directions.
		TestSupport.waitFor("the drag's commands", 3000, () -> dvr.ptzCommands.size() >= before + 5);
		assertEquals(0, dvr.ptzCommands.get(before)[8]);
		// Byte 10 is the action byte the server prints. A drag to the right is expected to carry
		// PTZ_LEFT there.
		assertEquals(com.player.Source.DahuaSource.PTZ_LEFT, dvr.ptzCommands.get(before)[10]);
		assertEquals(1, lastPtz()[8]);
		// a cancelled touch ends the repeat as a release does
		touch(up, android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(up, android.view.MotionEvent.ACTION_CANCEL, 5, 5);
		// Checked at once, with no wait: the activity's time field must already be null after the
		// cancel.
		org.junit.Assert.assertNull(live.time);

		live.findViewById(R.id.stop).performClick();
		TestSupport.waitFor("stopped", 3000, () -> live.getString(R.string.stop).equals(live.mStatusBar.getText().toString()));
		assertEquals(2, live.GetPlayerState(0));
	}

	@Test
	public void snapshotWhilePlayingShowsInSavedPhotos() throws Exception {
		// Storage is mounted first, so only the lack of a playing picture can make the first snap
		// fail.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		open(device("Shop", dvr.getPort(), "admin", "secret", "4"));
		live.findViewById(R.id.snap).performClick();
		// With no channel playing, snap shows nopictips.
		assertEquals(live.getString(R.string.nopictips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		pick(1, 0);
		waitPlaying(0);
		// Removing storage while playing must give NoSdcard instead of a save.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		live.findViewById(R.id.snap).performClick();
		assertEquals(live.getString(R.string.NoSdcard), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		live.findViewById(R.id.snap).performClick();
		assertEquals(live.getString(R.string.savetips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// The file can arrive after the toast, so the test waits until exactly one image is in the
		// album before building SavedPhotosActivity.
		TestSupport.waitFor("the JPEG", 3000, () -> SDcardImageService.getImagesFromSD().size() == 1);
		SavedPhotosActivity photos = Robolectric.buildActivity(SavedPhotosActivity.class).setup().get();
		android.widget.Gallery gallery = photos.findViewById(R.id.picturesTaken);
		assertEquals(1, gallery.getAdapter().getCount());
	}

	@Test
	public void soundOffAndOn() throws Exception {
		java.util.concurrent.atomic.AtomicInteger played = new java.util.concurrent.atomic.AtomicInteger();
		// Counts the bytes of every AudioTrack write. The listener is registered through a static
		// ShadowAudioTrack method, so the finally block removes it and later tests don't count
		// into it.
		org.robolectric.shadows.ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(listener);
		try {
			playShop(0);
			TestSupport.waitFor("sound", 5000, () -> played.get() > 0);
			View sound = live.findViewById(R.id.menu_sound);
			sound.performClick();
			assertTrue(live.mPlayerCore[0].voicePause);
			assertEquals(R.drawable.sel_menu_sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
			// The first 300 ms lets writes already under way finish; after that, the count must
			// not change for a full second.
			Thread.sleep(300);
			int paused = played.get();
			Thread.sleep(1000);
			assertEquals(paused, played.get());
			sound.performClick();
			assertEquals(R.drawable.sel_menu_sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());
			TestSupport.waitFor("sound again", 5000, () -> played.get() > paused);
		} finally {
			org.robolectric.shadows.ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void favouriteFromLive() throws Exception {
		playShop(1);
		live.findViewById(R.id.favorite).performClick();
		assertEquals(live.getString(R.string.favoritetips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, StreamData.myFavoriteRecList.size());
		// getCurrentC holds the channel as a string, and channel 1 was picked.
		assertEquals("1", StreamData.myFavoriteRecList.get(0).getCurrentC());
		live.findViewById(R.id.favorite).performClick();
		assertEquals(live.getString(R.string.existtips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Touching slot 1 selects an empty slot, so favourite has nothing to save and the list
		// stays at one entry.
		touch(live.mImageView[1], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		live.findViewById(R.id.favorite).performClick();
		assertEquals(live.getString(R.string.emptytips), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(1, StreamData.myFavoriteRecList.size());
	}

	private int background(int slot) {
		// The slot's frame is the image view's parent. Its background shows the state: fourview_1
		// when selected, fourview_0 otherwise, fourview_2 in the single big view.
		return shadowOf(((View) live.mImageView[slot].getParent()).getBackground()).getCreatedFromResId();
	}

	@Test
	public void slotsSelectSwitchViewsAndComeBack() throws Exception {
		playShop(3);
		// touching a slot selects it
		touch(live.mImageView[1], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(R.drawable.fourview_1, background(1));
		assertEquals(R.drawable.fourview_0, background(0));
		// a double tap on the playing slot: one big view, then four again
		touch(live.mImageView[0], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(live.mImageView[0], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(View.GONE, live.mImageView[1].getVisibility());
		assertEquals(R.drawable.fourview_2, background(0));
		touch(live.mImageView[0], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(live.mImageView[0], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(View.VISIBLE, live.mImageView[1].getVisibility());
		// a double tap on an idle slot in the four views opens the history pick
		touch(live.mImageView[2], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		touch(live.mImageView[2], android.view.MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(HistoryActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
		// the four slots, saved to Playbacks.xml, come back in a new process
		controller.pause().stop().destroy();
		open(new Record[0]);
		assertEquals("Shop", live.CurrentRecord[0].getSn());
		// Channel 3 is the fourth name the server gives, Roof.
		assertEquals("3", live.CurrentRecord[0].getCurrentC());
		waitPlaying(0);
		assertEquals("Shop - Roof", live.mTitle[0].getText().toString());
	}

	@Test
	public void backSavesStopsAndCloses() throws Exception {
		playShop(0);
		StreamData.myFavoriteRecList.add(device("Shop", dvr.getPort(), "admin", "secret", "4"));
		// Called directly with a null event, which skips key dispatch.
		live.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		android.app.Dialog exiting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The exiting progress dialog must already be showing when onKeyDown returns.
		assertEquals(live.getString(R.string.exiting), shadowOf((android.app.ProgressDialog) exiting).getMessage());
		TestSupport.waitFor("closed", 5000, live::isFinishing);
		assertEquals(2, live.mPlayerCore[0].GetPlayerState());
		// The favourite was added to the list by hand, so finding it in Favorite.xml shows that
		// back saves both lists.
		assertEquals(1, ReadRecord.readRecord(StreamData.FavoriteXmlname).size());
		assertEquals("Shop", ReadRecord.readRecord(StreamData.RecordXmlname).get(0).getSn());
	}
}
