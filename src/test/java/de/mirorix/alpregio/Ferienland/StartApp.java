/*
 * Runs the app from its launcher entry against the local RegionServer and reports its first
 * screen. It builds the launcher activity through its lifecycle, then alternates real sleeps with
 * draining the main looper. It does so first until the main list hauptliste appears, then for
 * about two seconds more. Afterwards it prints the list entries, any showing dialog and all posted
 * notifications, and renders the window into a PNG.
 */
package de.mirorix.alpregio.Ferienland;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import regionserver.RegionServer;

/**
 * The start command (not a test; surefire leaves it out unless -Dtest=StartApp): launches the app
 * through its launcher intent as a new user would, waits out the splash, prints what the screen
 * shows and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The server must be up before the activity starts; start() returns at once when it
		// already runs.
		RegionServer.start();
		// Code that asks Environment.getExternalStorageState sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is read from the manifest's launcher entry, so the run follows
		// whatever the manifest marks as launcher; the cast is unchecked.
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher).setup();
		// Window focus is given explicitly, so an onWindowFocusChanged handler runs as it would on
		// a device.
		controller.windowFocusChanged(true);
		Activity activity = controller.get();
		ListView list = null;
		// At most 100 rounds of 100 ms, about 10 s. The sleep lets background threads work in real
		// time, and idle() runs what they posted to the main thread. If hauptliste never appears
		// in this activity, list stays null and no entries are printed.
		for (int i = 0; i < 100 && list == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			list = activity.findViewById(R.id.hauptliste);
		}
		// give the background refresh its time
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("== " + activity.getTitle() + " (" + activity.getLocalClassName() + ")");
		for (int i = 0; list != null && i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
		// The latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			TextView message = dialog.findViewById(android.R.id.message);
			System.out.println("== Dialog: " + (message != null ? message.getText() : ""));
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				// Only visible buttons are printed, since AlertDialog hides the slots it got no
				// button for. A dialog that is not an AlertDialog prints only its message.
				if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(which).getVisibility() == View.VISIBLE) {
					System.out.println("  [" + ((AlertDialog) dialog).getButton(which).getText() + "]");
				}
			}
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("== Notification: " + shadowOf(notification).getContentTitle() + ": "
					+ shadowOf(notification).getContentText());
		}

		View decor = activity.getWindow().getDecorView();
		// The decor view got its size from layout during setup; a zero width or height would make
		// createBitmap throw.
		Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screenshot));
		// The path is relative to the working directory, and the target folder must exist, or
		// FileOutputStream throws.
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality 100 has no effect.
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: " + file.getAbsolutePath());
	}
}
