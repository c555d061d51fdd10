/*
 * Drives each screen except live preview through Robolectric as a user would, checking what
 * reaches StreamData's lists and the XML files. setUp clears shared state through
 * TestSupport.reset and points all four XML paths into the directory it returns, so each test
 * reads and writes its own files. StreamData's static lists carry records between the screens a
 * test opens. Helpers build Records, follow the intent a screen started into a running activity,
 * and read row titles and the newest dialog's message.
 */
package com.teldaRix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldaRix.History.MyExpandableAdapter;
import com.teldaRix.History.ReadRecord;
import com.teldaRix.History.Record;
import com.teldaRix.History.SaveRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's screens other than live preview, as a user runs them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		dir = TestSupport.reset();
		StreamData.RecordXmlname = new File(dir, "History.xml").getPath();
		StreamData.FavoriteXmlname = new File(dir, "Favorite.xml").getPath();
		StreamData.PlaybacksXmlname = new File(dir, "Playbacks.xml").getPath();
		StreamData.LocalConfigXmlname = new File(dir, "LocalConfig.xml").getPath();
	}

	/**
	 * Every device gets port "37777", user "admin" and password "pw", so two devices made with the
	 * same address also share address and port.
	 */
	private static Record device(String name, String address, String maxChannel) {
		return new Record(0, address, "37777", name, "admin", "pw", maxChannel, "0");
	}

	private static Record favourite(Record device, int channel) {
		// The copy keeps the device's name, address and maximum channel, adds the given channel
		// and takes the device's channel names.
		Record copy = device(device.getSn(), device.getAd(), device.getMC());
		copy.setCurrentC(String.valueOf(channel));
		copy.setChannels(device.getChannels());
		return copy;
	}

	private static <T extends Activity> T start(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the intent, so each started screen can be followed only
		// once.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume with the intent the screen was started with.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	private static List<String> rows(ListView list) {
		// populateItems makes the ListView create its row views, so that getChildAt can return
		// rows.
		shadowOf(list).populateItems();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.itemtitle)).getText().toString());
		return titles;
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void welcomeShowsThreePicturesThenTheMainMenu() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, welcome.getRequestedOrientation());
		ImageView picture = welcome.findViewById(R.id.welcome);
		List<Integer> shown = new ArrayList<>();
		// Polls for up to 5 s, recording each resource id when it changes, until a next activity
		// is queued.
		TestSupport.waitFor("the main menu", 5000, () -> {
			int id = shadowOf(picture.getDrawable()).getCreatedFromResId();
			if (shown.isEmpty() || shown.get(shown.size() - 1) != id)
				shown.add(id);
			return shadowOf(welcome).peekNextStartedActivity() != null;
		});
		// The three pictures appear in order, each once, before the menu opens.
		assertEquals(Arrays.asList(R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3), shown);
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void mainMenuLoadsTheSavedListsOpensEachScreenAndAsksBeforeExit() throws Exception {
		// Reset again because this test writes into the app's files directory instead of setUp's.
		TestSupport.reset();
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Record shop = device("Shop", "10.1.1.1", "4");
		SaveRecord.saveRecordXml(new File(files, "History.xml").getPath(), Arrays.asList(shop, device("Home", "10.1.1.2", "8")));
		// A step of 7 is written so that reading LocalConfig.xml can be seen.
		SaveRecord.saveLocalConfig(7, new File(files, "LocalConfig.xml").getPath());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Waits up to 2 s for both the history list and the step to load.
		TestSupport.waitFor("the lists", 2000, () -> StreamData.myHistoryRecList.size() == 2 && StreamData.ptzStep == 7);
		// The first saved device becomes the current one.
		assertEquals("Shop", StreamData.SHOWNAME);
		assertEquals("10.1.1.1", StreamData.ADDRESS);
		// MainActivity points the paths at the files directory, replacing those set in setUp, and
		// creates the favourite and playback files that were missing.
		assertEquals(new File(files, "History.xml").getPath(), StreamData.RecordXmlname);
		assertTrue(new File(files, "Favorite.xml").exists());
		assertTrue(new File(files, "Playbacks.xml").exists());

		int[] buttons = { R.id.livepreview, R.id.devicelist, R.id.favorite, R.id.savedphotos, R.id.localconfig, R.id.about };
		Class<?>[] screens = { LivePreviewActivity.class, DeviceListActivity.class, FavoriteActivity.class,
				SavedPhotosActivity.class, LocalConfigActivity.class, AboutActivity.class };
		// Each menu button must start its own screen, in the order of the two arrays.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(main.getString(R.string.ExitMessage), dialogMessage());
		// The negative button keeps the menu open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());
		// One device is removed before exiting, so the file shows whether exit writes the list.
		StreamData.myHistoryRecList.remove(1);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the exit posted to the main looper before the file is read.
		shadowOf(getMainLooper()).idle();
		// Exit wrote the single remaining device.
		assertEquals(1, ReadRecord.readRecord(StreamData.RecordXmlname).size());
		// made again in the same process, the screen keeps the paths and reads the same files
		StreamData.ptzStep = 0;
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor("the lists again", 2000, () -> StreamData.ptzStep == 7);
		assertEquals(new File(files, "History.xml").getPath(), StreamData.RecordXmlname);
	}

	private static void fill(Activity settings, String name, String address, String port, String maxChannel) {
		((EditText) settings.findViewById(R.id.descriptions)).setText(name);
		((EditText) settings.findViewById(R.id.address)).setText(address);
		((EditText) settings.findViewById(R.id.port)).setText(port);
		((EditText) settings.findViewById(R.id.maxchannel)).setText(maxChannel);
	}

	@Test
	public void addDeviceFromTheDeviceList() {
		// A device already exists, so the new one's place in the saved order can be checked.
		StreamData.myHistoryRecList.add(device("Shop", "10.1.1.1", "4"));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		View add = list.findViewById(R.id.add);
		// Add stays hidden until edit mode is turned on.
		assertEquals(View.GONE, add.getVisibility());
		list.findViewById(R.id.edit).performClick();
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		SettingsActivity settings = start(list, SettingsActivity.class);
		// A new device shows no edit button.
		assertEquals(View.GONE, settings.findViewById(R.id.edit).getVisibility());
		fill(settings, "Home", "10.1.1.2", "37777", "8");
		settings.findViewById(R.id.back).performClick();
		assertTrue(settings.isFinishing());
		List<Record> saved = ReadRecord.readRecord(StreamData.RecordXmlname);
		// The new device is saved ahead of the existing one, with its maximum channel.
		assertEquals(Arrays.asList("Home", "Shop"), Arrays.asList(saved.get(0).getSn(), saved.get(1).getSn()));
		assertEquals("8", saved.get(0).getMC());
	}

	@Test
	public void settingsChecksEachFieldBeforeSaving() {
		StreamData.myHistoryRecList.add(device("Shop", "10.1.1.1", "4"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each case leaves one field bad, and the last repeats an existing title. A title of one
		// space counts as empty, and the maximum channel must be from 1 to 64.
		String[][] cases = {
				{ " ", "10.1.1.2", "1", "4", "The DVR Title must not be empty!" },
				{ "Home", "", "1", "4", "The Server must not be empty!" },
				{ "Home", "10.1.1.2", "", "4", "The Port must not be empty!" },
				{ "Home", "10.1.1.2", "1", "", "The MaxChannel must not be empty!" },
				{ "Home", "10.1.1.2", "1", "65", "The MaxChannel can not beyond 64!" },
				{ "Home", "10.1.1.2", "1", "0", "The MaxChannel can not be less than 1!" },
				{ "Shop", "10.1.1.2", "1", "4", "The DVR Title have already existence!" } };
		for (String[] c : cases) {
			fill(settings, c[0], c[1], c[2], c[3]);
			settings.findViewById(R.id.back).performClick();
			assertEquals(c[4], dialogMessage());
			// A refused save keeps the screen open.
			assertFalse(settings.isFinishing());
		}
		// Nothing was added and no file was written.
		assertEquals(1, StreamData.myHistoryRecList.size());
		assertFalse(new File(StreamData.RecordXmlname).exists());
	}

	@Test
	public void viewEditAndCancelADevice() {
		StreamData.myHistoryRecList.addAll(Arrays.asList(device("Shop", "10.1.1.1", "4"), device("Home", "10.1.1.2", "8")));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView rows = list.findViewById(R.id.devicelist);
		assertEquals(Arrays.asList("Shop", "Home"), rows(rows));
		// Clicking row 1 opens the settings of that device.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		SettingsActivity settings = start(list, SettingsActivity.class);
		EditText name = settings.findViewById(R.id.descriptions);
		assertEquals("Home", name.getText().toString());
		// Opened for viewing, the fields are read-only and save is hidden until edit is pressed.
		assertFalse(name.isFocusable());
		assertEquals(View.GONE, settings.findViewById(R.id.back).getVisibility());

		settings.findViewById(R.id.edit).performClick();
		assertTrue(name.isFocusable());
		name.setText("Office");
		// Cancel restores the saved name and leaves edit mode.
		settings.findViewById(R.id.Cancel).performClick();
		assertEquals("Home", name.getText().toString());
		assertFalse(name.isFocusable());
		// after a refused save, Cancel still puts the saved values back
		settings.findViewById(R.id.edit).performClick();
		name.setText("");
		settings.findViewById(R.id.back).performClick();
		settings.findViewById(R.id.Cancel).performClick();
		assertEquals("Home", name.getText().toString());

		settings.findViewById(R.id.edit).performClick();
		name.setText("Office");
		settings.findViewById(R.id.back).performClick();
		// A good save leaves edit mode, replaces the device at index 1 and keeps the list at two
		// entries.
		assertFalse(name.isFocusable());
		assertEquals("Office", ReadRecord.readRecord(StreamData.RecordXmlname).get(1).getSn());
		assertEquals(2, StreamData.myHistoryRecList.size());
	}

	@Test
	public void deleteDeviceDropsItsFavourites() {
		Record shop = device("Shop", "10.1.1.1", "4");
		Record home = device("Home", "10.1.1.2", "8");
		StreamData.myHistoryRecList.addAll(Arrays.asList(shop, home));
		// Two favourites point at Shop, on channels 1 and 3, and one points at Home.
		StreamData.myFavoriteRecList.addAll(Arrays.asList(favourite(shop, 1), favourite(home, 2), favourite(shop, 3)));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.edit).performClick();
		ListView rows = list.findViewById(R.id.devicelist);
		rows(rows);
		View row = rows.getChildAt(0);
		View delete = row.findViewById(R.id.itemdelete);
		// A row's delete button stays hidden until that row's own edit button is pressed.
		assertEquals(View.GONE, delete.getVisibility());
		row.findViewById(R.id.itemedit).performClick();
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting Shop leaves Home as the only device and drops both Shop favourites.
		assertEquals(Arrays.asList("Home"), Arrays.asList(ReadRecord.readRecord(StreamData.RecordXmlname).get(0).getSn()));
		List<Record> favourites = ReadRecord.readRecord(StreamData.FavoriteXmlname);
		assertEquals(1, favourites.size());
		assertEquals("Home", favourites.get(0).getSn());
	}

	private static void tapChannel(HistoryActivity history, int group, int channel) {
		// The group is expanded first so that its children have flat positions.
		ExpandableListView list = history.findViewById(R.id.historylist);
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, channel));
		// The child index is passed as the item id.
		list.performItemClick(new View(history), flat, channel);
	}

	@Test
	public void favouritesAddToggleAndRefuseADuplicate() {
		Record shop = device("Shop", "10.1.1.1", "4");
		shop.setChannels(new ArrayList<>(Arrays.asList("Gate", "Yard")));
		// Shop2 shares Shop's address and port but not its name.
		StreamData.myHistoryRecList.addAll(Arrays.asList(shop, device("Shop2", "10.1.1.1", "4")));
		FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		View add = favourites.findViewById(R.id.add);
		assertEquals(View.GONE, add.getVisibility());
		favourites.findViewById(R.id.edit).performClick();
		add.performClick();
		Intent request = shadowOf(favourites).peekNextStartedActivity();
		// A param of 1 opens the history list in picking mode, with an OK button.
		assertEquals(1, request.getIntExtra("param", 0));
		HistoryActivity history = start(favourites, HistoryActivity.class);
		assertEquals(View.VISIBLE, history.findViewById(R.id.ok).getVisibility());
		tapChannel(history, 0, 1);
		// Channel 3 tapped twice is added and then removed, leaving only channel 1.
		tapChannel(history, 0, 3);
		tapChannel(history, 0, 3);
		assertEquals(1, StreamData.myFavoriteRecList.size());
		// the same channel, address and port under another name is refused
		tapChannel(history, 1, 1);
		// In picking mode group 1 is Shop2, and its channel 1 matches Shop's channel 1 on the same
		// address and port, so a toast refuses it.
		assertEquals(history.getString(R.string.existtips), ShadowToast.getTextOfLatestToast());
		assertEquals(1, StreamData.myFavoriteRecList.size());
		history.findViewById(R.id.ok).performClick();
		// OK writes the picked favourites to Favorite.xml.
		assertEquals(1, ReadRecord.readRecord(StreamData.FavoriteXmlname).size());

		// The result makes the favourites screen show the new entry.
		shadowOf(favourites).receiveResult(request, Activity.RESULT_OK, null);
		ListView rows = favourites.findViewById(R.id.devicelist);
		// The row shows the device name with the channel's name, which is "Yard" for channel 1.
		assertEquals(Arrays.asList("Shop - Yard"), rows(rows));
		View row = rows.getChildAt(0);
		row.findViewById(R.id.itemedit).performClick();
		row.findViewById(R.id.itemdelete).performClick();
		assertEquals(0, ReadRecord.readRecord(StreamData.FavoriteXmlname).size());
	}

	@Test
	public void historyPickSetsTheDeviceAndMovesItToTheTop() {
		Record shop = device("Shop", "10.1.1.1", "4");
		Record home = device("Home", "10.1.1.2", "8");
		StreamData.myHistoryRecList.addAll(Arrays.asList(shop, home));
		StreamData.myFavoriteRecList.add(favourite(shop, 2));
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		ExpandableListView list = history.findViewById(R.id.historylist);
		// The favourites group comes first, followed by one group per device.
		assertEquals(3, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Favorite", list.getExpandableListAdapter().getGroup(0));
		// Channel 2 has no name and is shown as "Channel 3", numbered from 1.
		assertEquals("Shop - Channel 3", list.getExpandableListAdapter().getChild(0, 0));
		// Group 2 is Home; picking its child 5 makes it current and closes the list.
		tapChannel(history, 2, 5);
		assertTrue(history.isFinishing());
		assertEquals("Home", StreamData.SHOWNAME);
		assertEquals(5, StreamData.CurrentChannel);
		Robolectric.buildActivity(HistoryActivity.class).get();
		shadowOf(getMainLooper()).idle();
		// Pausing writes the history list, with the picked device moved to the top.
		history.onPause();
		List<Record> saved = ReadRecord.readRecord(StreamData.RecordXmlname);
		assertEquals(Arrays.asList("Home", "Shop"), Arrays.asList(saved.get(0).getSn(), saved.get(1).getSn()));
		// paused and resumed, the pick still has group 0 for the favourites
		ActivityController<HistoryActivity> again = Robolectric.buildActivity(HistoryActivity.class).setup();
		again.pause().resume();
		// Home is now first, so group 2 is Shop.
		tapChannel(again.get(), 2, 1);
		assertEquals("Shop", StreamData.SHOWNAME);
	}

	@Test
	public void expandableGroupsPutFavouritesFirstOrMarkThemPerDevice() {
		Record shop = device("Shop", "10.1.1.1", "3");
		shop.setChannels(new ArrayList<>(Arrays.asList("Gate")));
		// A blank Record sits first in the history list.
		StreamData.myHistoryRecList.addAll(Arrays.asList(new Record(), shop));
		StreamData.myFavoriteRecList.add(favourite(shop, 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyExpandableAdapter normal = new MyExpandableAdapter(activity, 0);
		// The blank record gets no group, leaving one group for favourites and one for Shop.
		assertEquals(2, normal.getGroupCount());
		assertEquals(1, normal.getChildrenCount(0));
		assertEquals("Shop - Gate", normal.getChild(0, 0));
		// The names run out after "Gate", so later channels fall back to "Channel n", numbered
		// from 1.
		assertEquals(Arrays.asList("Gate", "Channel 2", "Channel 3"),
				Arrays.asList(normal.getChild(1, 0), normal.getChild(1, 1), normal.getChild(1, 2)));

		StreamData.myHistoryRecList.remove(0);
		MyExpandableAdapter picking = new MyExpandableAdapter(activity, 1);
		// Mode 1 has no favourites group; instead each channel row shows a mark when it is a
		// favourite, visible for channel 0 and hidden for channel 1.
		assertEquals(1, picking.getGroupCount());
		assertEquals(View.VISIBLE, picking.getChildView(0, 0, false, null, null).findViewById(R.id.cImageView).getVisibility());
		assertEquals(View.GONE, picking.getChildView(0, 1, false, null, null).findViewById(R.id.cImageView).getVisibility());
	}

	@Test
	public void recordsRoundTripThroughXmlWithChannelNames() {
		// The "&" and "<2>" check that names survive XML escaping.
		Record shop = device("Shop & Co", "10.1.1.1", "4");
		shop.setCurrentC("2");
		shop.setChannels(new ArrayList<>(Arrays.asList("Gate", "Yard <2>")));
		Record bare = new Record();
		SaveRecord.saveRecordXml(StreamData.RecordXmlname, Arrays.asList(shop, bare));
		List<Record> read = ReadRecord.readRecord(StreamData.RecordXmlname);
		assertEquals(shop.toString(), read.get(0).toString());
		assertEquals(Arrays.asList("Gate", "Yard <2>"), read.get(0).getChannels());
		assertEquals("pw", read.get(0).getPw());
		// empty elements come back as "" and a record without names has none
		assertEquals("", read.get(1).getAd());
		assertEquals(null, read.get(1).getChannels());
		// a missing file is created and reads as no records
		assertEquals(0, ReadRecord.readRecord(new File(dir, "none.xml").getPath()).size());
		assertTrue(new File(dir, "none.xml").exists());
	}

	@Test
	public void localConfigSavesTheStepAndFallsBackToFive() throws Exception {
		LocalConfigActivity config = Robolectric.buildActivity(LocalConfigActivity.class).setup().get();
		SeekBar bar = config.findViewById(R.id.ptzSeekBar);
		// Progress is the step minus 1, so the default step of 5 shows as 4 and progress 6 means
		// step 7.
		assertEquals(4, bar.getProgress());
		bar.setProgress(6);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("7", ((TextView) config.findViewById(R.id.context)).getText().toString());
		// Back saves the step and closes the screen.
		config.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(config.isFinishing());
		assertEquals(7, ReadRecord.readLocalConfig(StreamData.LocalConfigXmlname));

		File missing = new File(dir, "missing.xml");
		assertEquals(5, ReadRecord.readLocalConfig(missing.getPath()));
		try (FileOutputStream out = new FileOutputStream(missing)) {
			out.write("<LocalConfig><ptzStep>fast</ptzStep></LocalConfig>".getBytes());
		}
		// A value that is not a number also falls back to 5.
		assertEquals(5, ReadRecord.readLocalConfig(missing.getPath()));
	}

	@Test
	public void savedPhotosShowsTheAlbumAndDeletes() throws Exception {
		File album = new File(StreamData.ALBUM_PATH);
		album.mkdirs();
		for (String name : new String[] { "1.jpeg", "2.jpeg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(album, name))) {
				// Real JPEG bytes are written so the screen can decode and show them.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		// The text file must be left out of the gallery.
		new File(album, "notes.txt").createNewFile();
		SavedPhotosActivity photos = Robolectric.buildActivity(SavedPhotosActivity.class).setup().get();
		android.widget.Gallery gallery = photos.findViewById(R.id.picturesTaken);
		assertEquals(2, gallery.getAdapter().getCount());
		shadowOf(getMainLooper()).idle();
		// Once the looper has run, the first picture is shown in the large view.
		assertNotNull(((ImageView) photos.findViewById(R.id.ImageView01)).getDrawable());
		// Menu item 0 deletes the picture on show, 1.jpeg, which comes first by name.
		photos.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
		assertEquals(1, SDcardImageService.getImagesFromSD().size());
		assertFalse(new File(album, "1.jpeg").exists());
		List<Intent> sent = shadowOf(photos).getBroadcastIntents();
		// The last broadcast asks the media scanner to rescan after the deletion.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void aboutShowsAndBackCloses() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The back button finishes the screen.
		about.findViewById(R.id.about_back).performClick();
		assertTrue(about.isFinishing());
	}
}
