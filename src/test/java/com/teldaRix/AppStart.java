/*
 * Launches the app under Robolectric as a phone would. It builds the welcome screen, then idles
 * the main looper until that screen records a started activity, and builds MainActivity from the
 * recorded intent. Each screen reached is logged and drawn to a PNG.
 */
package com.teldaRix;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: WelcomeActivity, then the MainActivity it opens. Prints each
 * activity it reaches and saves each window under target/screens/. Not part of the test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		reached(welcome, "1-welcome");
		Intent next = null;
		// Polls up to 200 times, 20 ms apart (about 4 s). Each pass idles the main looper so the
		// welcome screen's posted work can run. The loop stops as soon as an activity start has
		// been recorded.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			// After 31 sleeps, about 620 ms in, a second picture catches the welcome screen part
			// way through.
			if (i == 30)
				screen(welcome, "2-welcome");
			next = shadowOf(welcome).getNextStartedActivity();
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Thread.sleep(200);
		shadowOf(getMainLooper()).idle();
		reached(main, "3-main");
	}

	private static void reached(Activity activity, String name) throws Exception {
		System.out.println("Reached " + activity.getClass().getSimpleName());
		screen(activity, name);
	}

	private static void screen(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result of mkdirs is ignored, since the folder may already exist from an earlier run.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
