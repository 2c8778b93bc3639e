/*
 * Covers the start screen: the splash and main list with the region server down, saved top tips,
 * the carrier SIM's promo and exclusive entry, the options menu and its more dialog, the GPS
 * prompt, and nested submenus. MAIN is the full main list in display order. Cases that stop the
 * server restart it in finally, so later cases find it running.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import regionserver.RegionServer;

/** The start screen, with its menus, dialogs and the configured submenus (case 3). */
public class MainActivityTest extends AppTest {

	/**
	 * Eleven entries; the no-server case expects all but Top Tipps.
	 */
	private static final List<String> MAIN = Arrays.asList("Gastgeber & Gastronomie", "Touren", "Top Tipps", "Karte",
			"Tourenplaner", "Merkzettel", "Service", "Bäder", "Rundwege", "App bewerten", "Webseite");

	@Test
	public void splashThenTheMainListAndWithTheServerDownEmptyLists() throws Exception {
		RegionServer.stop();
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity main = controller.get();
			idle(2000);
			// Two seconds of idling are not enough, because the main list waits for window focus.
			assertNull("the splash stays while the window has no focus", main.findViewById(R.id.hauptliste));
			controller.windowFocusChanged(true);
			waitUntil(() -> main.findViewById(R.id.hauptliste) != null);
			idle(300);
			List<String> rows = rows(main.findViewById(R.id.hauptliste));
			// Without server or saved top tips, Top Tipps is missing and ten rows remain.
			assertEquals(MAIN.size() - 1, rows.size());
			assertFalse(rows.contains("Top Tipps"));
			assertFalse("exclusive entry only for Telekom", rows.contains("Telekom Exklusiv"));
			assertNull("no promo dialog without Telekom", ShadowAlertDialog.getLatestAlertDialog());
			click(main.findViewById(R.id.hauptliste), "Touren");
			SubMenuListActivity touren = next(main);
			idle(300);
			// Touren builds its rows from the region tree, which the stopped server never
			// delivers.
			assertEquals("no tree: an empty list", 0, touren.getListView().getCount());
		} finally {
			RegionServer.start();
		}
	}

	@Test
	public void savedTopTippsAreListedAtTheirPlace() throws Exception {
		RegionServer.stop();
		try {
			// A one-id JSON array in the app's private top-tips file is enough, even with the
			// server down, for the main list to show all of MAIN, with Top Tipps in its place.
			FileOutputStream out = app.openFileOutput("oids-toptipps", Context.MODE_PRIVATE);
			out.write("[\"p4\"]".getBytes());
			out.close();
			assertEquals(MAIN, rows(startMain().findViewById(R.id.hauptliste)));
		} finally {
			RegionServer.start();
		}
	}

	@Test
	public void telekomSimGetsThePromoTheExclusiveEntryAndNoAds() throws Exception {
		telekomSim();
		MainActivity main = startMain();
		assertTrue(rows(main.findViewById(R.id.hauptliste)).contains("Telekom Exklusiv"));
		AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.telekom_promo_message), shadowOf(promo).getMessage());
		click(main.findViewById(R.id.hauptliste), "Service");
		SubMenuListActivity service = next(main);
		idle(100);
		// The ad layout is left empty for this SIM; submenusOpenWithTheirEntries shows it visible
		// otherwise.
		assertEquals("no ads", 0, ((ViewGroup) service.findViewById(R.id.submenulistAdViewLayout)).getChildCount());
	}

	@Test
	public void moreMenuListsLegalNoticeAcknowledgementsLinksAndDownload() {
		MainActivity main = startMain();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Offline-Einstellungen", menu.getItem(0).getTitle());
		// Item 0 is the offline settings; item 1 is handled and opens the more dialog with five
		// items, the download last.
		assertTrue(main.onOptionsItemSelected(menu.getItem(1)));
		List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		assertEquals(5, items.size());
		assertTrue(items.containsAll(Arrays.asList("Impressum", "Danksagungen", "Webcams", "Gastgeberverzeichnis")));
		assertEquals("Audioführer herunterladen", items.get(4));
	}

	@Test
	public void gpsOffOffersTheSettingsAndCancelToasts() {
		// Disabled before startup, so the main screen raises the GPS prompt as it starts.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity main = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_disabled_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each button press is followed by idling so posted work runs; the same dialog serves both
		// buttons, positive leading to the location settings and negative to a toast.
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals(app.getString(R.string.gps_notactivated_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void submenusOpenWithTheirEntries() throws Exception {
		MainActivity main = startMain();
		click(main.findViewById(R.id.hauptliste), "Service");
		SubMenuListActivity service = next(main);
		ListView list = service.getListView();
		waitUntil(() -> list.getCount() == 6);
		assertEquals(Arrays.asList("Wetter", "Notruf", "Feedback", "Favoriten", "Mehr Service", "Offline-Karten"), rows(list));
		assertEquals("the ad banner", View.VISIBLE, service.findViewById(R.id.submenulistAdViewLayout).getVisibility());
		click(list, "Mehr Service");
		SubMenuListActivity more = next(service);
		waitUntil(() -> more.getListView().getCount() == 2);
		assertEquals(Arrays.asList("Veranstaltungen", "Über die App"), rows(more.getListView()));
		click(more.getListView(), "Über die App");
		Intent web = shadowOf(more).getNextStartedActivity();
		// The about entry starts a component with the page passed as a url extra, not as intent
		// data.
		assertEquals("file://impressum.html", web.getStringExtra("url"));
		assertNotNull(web.getComponent());

		Menu menu = new RoboMenu(more);
		more.onCreateOptionsMenu(menu);
		// Menu.FIRST is the home item: it starts MainActivity and finishes the submenu.
		more.onOptionsItemSelected(menu.findItem(Menu.FIRST));
		Intent home = shadowOf(more).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(more.isFinishing());
	}
}
