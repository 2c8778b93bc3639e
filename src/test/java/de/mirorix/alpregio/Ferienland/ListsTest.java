/*
 * Exercises the list screens under Robolectric: every main-list entry, category lists before and
 * after a location is known, details, the Merkzettel, a theme list, the region filter, and the
 * distance comparator on its own. Cases build list intents from shortcut or menu URIs and compare
 * the rows shown. LocationManagement.CURRENT_LOCATION and the AppProperties flags are static, so
 * setting one changes every screen built after it in the same case.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.mirorix.objects.TourOrPoi;
import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.NavigationItemsHelper;
import de.mirorix.utils.TourOrPoiDistanceComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lists, details, the region filter and every entry's screen. */
public class ListsTest extends AppTest {

	/**
	 * Returns only after the wait for exactly rows loaded elements, so callers read the titles of
	 * a finished load.
	 */
	private DetailListTabActivity list(Intent intent, int rows) {
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, intent).setup().get();
		waitUntil(() -> list.getCurrentListElements().size() == rows);
		return list;
	}

	private static List<String> titles(DetailListTabActivity list) {
		return rows((ListView) list.findViewById(R.id.detailList));
	}

	@Test
	public void everyEntryOpensItsScreen() throws Exception {
		MainActivity main = startMain();
		ListView mainList = main.findViewById(R.id.hauptliste);
		waitUntil(() -> mainList.getCount() == 11);
		for (String row : rows(mainList)) {
			click(mainList, row);
			// Peeked rather than taken, so next(main) below still finds the same intent; only its
			// target class is needed here.
			Intent intent = shadowOf(main).peekNextStartedActivity();
			if (row.equals("App bewerten")) {
				assertEquals("http://details?id=de.mirorix.alpregio.Ferienland", shadowOf(main).getNextStartedActivity().getDataString());
			} else {
				Activity screen = next(main);
				// TourPlanningActivity may finish at once, since it hands over to the map group it
				// starts (see MapsTest); every other screen must stay open.
				assertTrue(row, !screen.isFinishing() || intent.getComponent().getClassName().endsWith("TourPlanningActivity"));
			}
		}
		click(mainList, "Service");
		SubMenuListActivity service = next(main);
		// The six service rows as listed in MainActivityTest; Feedback and Notruf are picked by
		// label, so their positions don't matter.
		waitUntil(() -> service.getListView().getCount() == 6);
		click(service.getListView(), "Feedback");
		Intent mail = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@ferienland.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback für Ferienland", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(service.getListView(), "Notruf");
		EmergencyCallActivity emergency = next(service);
		// Position 1 is the second emergency row.
		emergency.getListView().performItemClick(null, 1, 1);
		assertEquals("tel:110", shadowOf(emergency).getNextStartedActivity().getDataString());

		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Item 1 opens the more dialog; its items are found by label, as only the last one has a
		// fixed position.
		main.onOptionsItemSelected(menu.getItem(1));
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(more).getItems());
		shadowOf(more).clickOnItem(items.indexOf("Impressum"));
		WebViewActivity impressum = next(main);
		assertEquals("file:///android_asset/impressum.html", shadowOf((WebView) impressum.findViewById(R.id.webView)).getLastLoadedUrl());
		shadowOf(more).clickOnItem(items.indexOf("Webcams"));
		WebViewActivity webcams = next(main);
		assertEquals("http://www.ferienland.example/webcams", shadowOf((WebView) webcams.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void categoryListInDistanceOrderOnceALocationIsKnownAndItsRowsOpenTheDetails() throws Exception {
		Intent museen = NavigationItemsHelper.getIntentFromUri(startMain(), "shortcut://poi/c3/c31", "Museen");
		assertEquals(Arrays.asList("Heimatmuseum", "Kunsthalle", "Alpinmuseum"), titles(list(museen, 3)));

		// Set before the second list is built, so only that one sorts by distance: Alpinmuseum
		// near 47.509/10.279 is closest to 47.50/10.28, then Heimatmuseum near 47.722/10.316, and
		// Kunsthalle, which has no coordinates, last.
		LocationManagement.CURRENT_LOCATION = at(47.50, 10.28);
		DetailListTabActivity sorted = list(museen, 3);
		assertEquals(Arrays.asList("Alpinmuseum", "Heimatmuseum", "Kunsthalle"), titles(sorted));
		click(sorted.findViewById(R.id.detailList), "Heimatmuseum");
		DetailsTabActivity details = next(sorted);
		waitUntil(() -> details.getCurrentObjectData() != null);
		assertEquals("Geschichte der Region.", ((TextView) details.findViewById(R.id.detailsDescription)).getText().toString());
	}

	@Test
	public void topTippsMerkzettelAndThemeTopic() throws Exception {
		MainActivity main = startMain();
		ListView mainList = main.findViewById(R.id.hauptliste);
		waitUntil(() -> rows(mainList).contains("Top Tipps"));
		click(mainList, "Top Tipps");
		assertEquals(Arrays.asList("Erlebnisbad", "Mariaberg Rundweg", "Heimatmuseum"), titles(list(shadowOf(main).getNextStartedActivity(), 3)));

		// Row 1 of the top tips is Mariaberg Rundweg; added through the API, it makes the
		// Merkzettel list exactly one row long.
		OAApi.instance(app).addToMerkzettel(list(NavigationItemsHelper.getIntentFromUri(main, "menu://toptips", "Top Tipps"), 3)
				.getCurrentListElements().get(1));
		click(mainList, "Merkzettel");
		DetailListTabActivity merkzettel = list(shadowOf(main).getNextStartedActivity(), 1);
		click(merkzettel.findViewById(R.id.detailList), "Mariaberg Rundweg");
		DetailsTabActivity tour = next(merkzettel);
		waitUntil(() -> tour.getCurrentObjectData() != null);
		assertTrue(((TextView) tour.findViewById(R.id.detailsInfo)).getText().toString().contains("120 min"));

		AppProperties.themeApp = true;
		Intent almen = NavigationItemsHelper.getIntentFromUri(main, "menu://full/almen", "Almen");
		assertEquals(Arrays.asList("Staufner Haus", "Grünten Gipfeltour", "Alpenblick Stüble"), titles(list(almen, 3)));
	}

	@Test
	public void regionFilterLimitsTheListToTheChosenRegion() throws Exception {
		MainActivity main = startMain();
		// Set before the Museen shortcut is resolved, so that shortcut opens the region chooser
		// instead of the list.
		AppProperties.regionFilter = true;
		OAApi.instance(app).preLoadRegionTree();
		waitUntil(() -> OAApi.instance(app).getRegionTree().has("region"));
		RegionFilterActivity filter = next(startActivity(NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/c3/c31", "Museen")));
		assertEquals(Arrays.asList("Kempten und Umgebung", "Oberallgäu"), rows(filter.getListView()));
		// Row 1, Oberallgäu, starts the list limited to that region.
		filter.getListView().performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("Alpinmuseum"), titles(list(shadowOf(filter).getNextStartedActivity(), 1)));
	}

	/**
	 * A plain started activity to launch from, so next can read what it started.
	 */
	private Activity startActivity(Intent intent) {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		from.startActivity(intent);
		return from;
	}

	@Test
	public void objectsWithoutCoordinatesSortLast() {
		LocationManagement.CURRENT_LOCATION = at(47.7, 10.3);
		ArrayList<TourOrPoi> objects = new ArrayList<TourOrPoi>();
		// Reference 47.7/10.3; the three real points lie 0.2, 0.01 and 0.1 degrees north in input
		// order, and titles print doubles, so 0 reads 0.0.
		double[][] coordinates = { { 0, 10.3 }, { 47.9, 10.3 }, { 47.71, 10.3 }, { 47.7, 0 }, { 47.8, 10.3 } };
		for (double[] c : coordinates) {
			TourOrPoi object = new TourOrPoi();
			object.setTitle(c[0] + "/" + c[1]);
			object.setLatitude(c[0]);
			object.setLongitude(c[1]);
			objects.add(object);
		}
		Collections.sort(objects, new TourOrPoiDistanceComparator());
		List<String> order = new ArrayList<String>();
		for (TourOrPoi object : objects) {
			order.add(object.getTitle());
		}
		// As real distances 47.7/0.0 (10.3 degrees off) would come before 0.0/10.3 (47.7 degrees
		// off); the expected order puts both last in input order instead, so a zero coordinate
		// counts as missing and the stable Collections.sort keeps their order.
		assertEquals(Arrays.asList("47.71/10.3", "47.8/10.3", "47.9/10.3", "0.0/10.3", "47.7/0.0"), order);
	}
}
