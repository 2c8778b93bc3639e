/*
 * Runs a series of downloads on a background thread. The first parameter names a folder under the
 * app's external files directory, and every further parameter is a URL. Each URL is stored under
 * its last path segment, first as a .part file that is renamed once the copy ends, so an existing
 * final file marks a finished download. Progress and the end state reach the UI thread through
 * onProgressUpdate and onPostExecute, which post notifications when enabled and set or clear the
 * DownloadPaused preference.
 */
package de.mirorix.saveoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.mirorix.alpregio.Ferienland.MainActivity;
import de.mirorix.alpregio.Ferienland.R;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads files into the app's folder on external storage: execute({type, url...}) puts each
 * file into the folder named by type. Files already there are complete and not fetched again.
 * pause() stops after the current file; an unfinished download leaves the preference
 * DownloadPaused and a notification that continues it through MainActivity.
 */
public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {

	/**
	 * Serves as both the notification id and the PendingIntent request code, so each new
	 * notification replaces the one before.
	 */
	private static final int NOTIFICATION_ID = 100;

	private final Context context;
	private final boolean showNotifications;
	/**
	 * volatile because pause() runs on the UI thread while doInBackground reads the flag on the
	 * worker thread.
	 */
	private volatile boolean paused = false;

	public DownloadFileTask(Context context, boolean showNotifications) {
		// The application context outlives whichever activity started the task.
		this.context = context.getApplicationContext();
		this.showNotifications = showNotifications;
	}

	public void pause() {
		paused = true;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File folder = context.getExternalFilesDir(params[0]);
		for (int i = 1; i < params.length; i++) {
			// Checked only between files, so the file being copied when pause() is called is
			// finished first.
			if (paused) {
				return false;
			}
			// Counts from 1 over the params.length - 1 URLs; example: with {type, a, b, c}, file b
			// reports (2, 3).
			publishProgress(i, params.length - 1);
			File file = new File(folder, params[i].substring(params[i].lastIndexOf('/') + 1));
			// Only a finished copy carries the final name, so a rerun goes straight to the first
			// file not yet complete.
			if (file.exists()) {
				continue;
			}
			// The file gets its name only when it is complete.
			File part = new File(folder, file.getName() + ".part");
			try {
				InputStream in = new URL(params[i]).openStream();
				FileOutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				out.close();
				in.close();
				// The rename is the last step, so a copy broken off midway leaves only the .part
				// file behind.
				part.renameTo(file);
			} catch (IOException e) {
				Log.e(getClass(), "download of " + params[i] + " failed: " + e);
				// Any I/O failure ends the task the same way as a pause, so onPostExecute sets
				// DownloadPaused and posts the notification to continue.
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread with the two values from publishProgress, shown as current/total.
		notify(context.getString(R.string.download_running) + " (" + progress[0] + "/" + progress[1] + ")", new Intent());
	}

	@Override
	protected void onPostExecute(Boolean finished) {
		if (finished) {
			// commit writes synchronously, so the preference is updated before the notification is
			// posted.
			context.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().remove("DownloadPaused").commit();
			notify(context.getString(R.string.download_finished), new Intent());
		} else {
			context.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE).edit().putBoolean("DownloadPaused", true).commit();
			// Carries DownloadPaused to MainActivity; CLEAR_TOP with SINGLE_TOP reuses a running
			// MainActivity instead of stacking another one.
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("DownloadPaused", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notify(context.getString(R.string.download_paused), intent);
		}
	}

	private void notify(String text, Intent intent) {
		if (showNotifications) {
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), text,
					PendingIntent.getActivity(context, NOTIFICATION_ID, intent, 0));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		}
	}
}
