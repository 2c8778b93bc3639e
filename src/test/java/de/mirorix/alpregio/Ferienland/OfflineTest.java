/*
 * Tests offline use: saving the visible map area at zoom 16, reading its tiles with the region
 * server stopped, deleting the area, and the audio guide download with its notification, prompt,
 * pause and resume. Prompts are answered through the latest dialog. Progress is read from the
 * latest notification and from the DownloadPaused key in the ApplicationPreferences shared
 * preferences.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Menu;

import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.saveoffline.DownloadFileTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.util.Mercator;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import regionserver.RegionServer;

/** Saving map areas and the extra media. */
public class OfflineTest extends AppTest {

	/**
	 * Zoom 16 fixes the tile level that the saved area and the tile checks use.
	 */
	private OpenStreetMap openMap(MainActivity main) throws Exception {
		click(main.findViewById(R.id.hauptliste), "Karte");
		MapsGroup maps = next(main);
		OpenStreetMap osm = maps.getOpenStreetMapActivity();
		((MyOSMMapView) osm.findViewById(R.id.mapView)).getController().setZoom(16);
		return osm;
	}

	@Test
	public void aSavedAreaIsListedShownOfflineAndDeleted() throws Exception {
		MainActivity main = startMain();
		OpenStreetMap osm = openMap(main);
		MyOSMMapView view = osm.findViewById(R.id.mapView);
		String source = view.getTileProvider().getTileSource().name();
		MapsGroup maps = (MapsGroup) osm.getParent();
		Menu menu = new RoboMenu(maps);
		maps.onCreateOptionsMenu(menu);
		maps.onPrepareOptionsMenu(menu);
		// Menu.FIRST + 3 is the save-area item, visible after the options menu is prepared.
		assertTrue(menu.findItem(Menu.FIRST + 3).isVisible());
		maps.onOptionsItemSelected(menu.findItem(Menu.FIRST + 3));

		AlertDialog estimate = ShadowAlertDialog.getLatestAlertDialog();
		// The estimate dialog's message starts with the tile count, read here before confirming.
		int count = Integer.parseInt(shadowOf(estimate).getMessage().toString().split(" ")[0]);
		estimate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> OfflineSettingsActivity.getAreas(app).length() == 1);
		Point centre = Mercator.projectGeoPoint(osm.getCurrentLatitudeE6(), osm.getCurrentLongitudeE6(), 16, null);
		File centreTile = OfflineSettingsActivity.getTileFile(source, new MapTile(16, centre.x, centre.y));
		// Holds only if every saved tile has the centre tile's size: with, say, 20 tiles of 1000
		// bytes, the area records 20000 bytes.
		assertEquals("the estimate counts the tiles saved", count * centreTile.length(),
				OfflineSettingsActivity.getAreas(app).getJSONObject(0).getLong("bytes"));

		// With the server stopped, a fresh map must still get the centre tile, now from the saved
		// files; finally restarts the server.
		RegionServer.stop();
		try {
			MyOSMMapView offline = openMap(startMain()).findViewById(R.id.mapView);
			waitUntil(() -> offline.getTileProvider().getMapTile(new MapTile(16, centre.x, centre.y)) != null);
		} finally {
			RegionServer.start();
		}

		Menu mainMenu = new RoboMenu(main);
		main.onCreateOptionsMenu(mainMenu);
		// Item 0 opens the offline settings, whose row ends with the size in MB; confirming the
		// delete empties the list and removes the tile file.
		main.onOptionsItemSelected(mainMenu.getItem(0));
		OfflineSettingsActivity settings = next(main);
		assertTrue(rows(settings.getListView()).get(0).endsWith(" MB)"));
		settings.getListView().performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0, settings.getListView().getCount());
		assertFalse(centreTile.exists());
	}

	private static Notification latest(Context context) {
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The most recently posted notification.
		return all.get(all.size() - 1);
	}

	private void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs what the button posted, such as a toast or a task.
		idle(0);
	}

	@Test
	public void extraMediaAreOfferedDownloadedPausedAndContinued() throws Exception {
		File audio = app.getExternalFilesDir("audio");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Started the way the launcher would, with window focus, after which the availability
		// notification is posted.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
		waitUntil(() -> first.get().findViewById(R.id.hauptliste) != null);
		assertEquals("Audioführer verfügbar", shadowOf(latest(app)).getContentTitle());
		// Delivering the notification's saved intent to the running activity brings up the
		// download prompt.
		first.newIntent(shadowOf(latest(app).contentIntent).getSavedIntent());
		assertEquals(app.getString(R.string.download_audio_start_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.download_next_chance_hint), ShadowToast.getTextOfLatestToast());

		// next start: asked again; yes, then the screen is left before the download runs
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Tasks are held so the positive answer only queues the download; the screen is paused and
		// stopped before they run on the thread pool, and the download then records itself as
		// paused.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
		waitUntil(() -> second.get().findViewById(R.id.hauptliste) != null);
		answer(AlertDialog.BUTTON_POSITIVE);
		second.pause().stop();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		held.forEach(Runnable::run);
		waitUntil(() -> app.getSharedPreferences("ApplicationPreferences", 0).contains("DownloadPaused"));
		assertEquals(app.getString(R.string.download_paused), shadowOf(latest(app)).getContentText());
		// Nothing of the first file exists after the pause.
		assertFalse(new File(audio, "audioguide-1.mp3").exists());

		// The paused notification's intent resumes the download; the key is cleared and the second
		// part holds its text.
		second.newIntent(shadowOf(latest(app).contentIntent).getSavedIntent());
		waitUntil(() -> !app.getSharedPreferences("ApplicationPreferences", 0).contains("DownloadPaused"));
		assertEquals("Audioführer Teil 2: Die Altstadt.", new String(Files.readAllBytes(new File(audio, "audioguide-2.mp3").toPath()), "UTF-8"));

		// no: never asked again
		startMain();
		// The neutral answer declines for good; resetting dialogs makes the null check mean no
		// prompt on the next start.
		answer(AlertDialog.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCompleteFileIsNotFetchedAgain() throws Exception {
		File audio = app.getExternalFilesDir("audio");
		// A first part already present, with content that isn't audio, must be left untouched; the
		// wait on the second part marks the task as having run.
		Files.write(new File(audio, "audioguide-1.mp3").toPath(), "schon da".getBytes());
		new DownloadFileTask(app, false).execute("audio", "http://localhost/media/audioguide-1.mp3", "http://localhost/media/audioguide-2.mp3");
		waitUntil(() -> new File(audio, "audioguide-2.mp3").exists());
		assertEquals("schon da", new String(Files.readAllBytes(new File(audio, "audioguide-1.mp3").toPath())));
	}
}
