/*
 * Tests the region data served by the RegionServer. A refresh must add Top Tipps and save trees
 * that a later start without the server can still read. Category rows must open either a deeper
 * list or the detail list with a positions pair, or the region filter when that is on. Shortcut
 * uris must map to the list, the parent menu or the object, and the Swiss bounds must decide which
 * tiles count as Swiss.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.widget.ListView;

import com.google.gson.JsonObject;

import de.mirorix.maputils.MyMapTileProviderArray;
import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.NavigationItemsHelper;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.util.Mercator;
import org.robolectric.Robolectric;

import regionserver.RegionServer;

/** The region's data: refresh, category browsing (cases 1 and 2) and shortcuts. */
public class DataTest extends AppTest {

	@Test
	public void refreshAddsTopTippsAndSavesTheTreesForTheNextStart() throws Exception {
		ListView list = startMain().findViewById(R.id.hauptliste);
		waitUntil(() -> rows(list).contains("Top Tipps"));
		// Top Tipps is expected as the third row of the main list.
		assertEquals("Top Tipps", rows(list).get(2));
		assertTrue(new File(app.getFilesDir(), "oids-toptipps").exists());
		// The tree files are written in the background, so the test waits for this file instead of
		// checking it at once.
		waitUntil(() -> new File(app.getFilesDir(), "tree-touren").exists());

		// With the server stopped, the second start can only use the saved files; the finally
		// block restarts the server for the tests that follow.
		RegionServer.stop();
		try {
			// Wipes the in-memory data but keeps the files from the first start.
			newProcess();
			MainActivity main = startMain();
			click(main.findViewById(R.id.hauptliste), "Touren");
			SubMenuListActivity touren = next(main);
			waitUntil(() -> touren.getListView().getCount() == 2);
			assertEquals(Arrays.asList("Wandern", "Mountainbike"), rows(touren.getListView()));
		} finally {
			RegionServer.start();
		}
	}

	@Test
	public void categoriesOpenTheirChildrenOrTheListAndTheRegionFilter() throws Exception {
		MainActivity main = startMain();
		click(main.findViewById(R.id.hauptliste), "Gastgeber & Gastronomie");
		SubMenuListActivity categories = next(main);
		ListView list = categories.getListView();
		waitUntil(() -> list.getCount() == 3);
		assertEquals(Arrays.asList("Gastronomie", "Bäder", "Kultur"), rows(list));

		click(list, "Bäder");
		Intent bäder = shadowOf(categories).getNextStartedActivity();
		assertEquals(DetailListTabActivity.class.getName(), bäder.getComponent().getClassName());
		// positions is {child index, parent index} in the server's tree; Bäder gives {0, 1}.
		assertArrayEquals(new int[] { 0, 1 }, bäder.getIntArrayExtra("positions"));

		click(list, "Gastronomie");
		SubMenuListActivity gastronomie = next(categories);
		waitUntil(() -> gastronomie.getListView().getCount() == 2);
		assertEquals(Arrays.asList("Restaurants", "Berghütten"), rows(gastronomie.getListView()));
		click(gastronomie.getListView(), "Berghütten");
		// Berghütten is child 1 of Gastronomie, which is entry 0, hence {1, 0}.
		assertArrayEquals(new int[] { 1, 0 }, shadowOf(gastronomie).getNextStartedActivity().getIntArrayExtra("positions"));

		// With the static region filter on, a leaf opens RegionFilterActivity instead, carrying
		// the same positions.
		AppProperties.regionFilter = true;
		click(gastronomie.getListView(), "Restaurants");
		Intent filter = shadowOf(gastronomie).getNextStartedActivity();
		assertEquals(RegionFilterActivity.class.getName(), filter.getComponent().getClassName());
		assertArrayEquals(new int[] { 0, 0 }, filter.getIntArrayExtra("positions"));
	}

	@Test
	public void categoriesWithoutChildrenGetNoRowAndTheRowsAfterThemKeepTheirCategory() throws Exception {
		// Sets the POI tree in memory before the screen opens, so the screen builds its rows from
		// this JSON.
		OAApi.instance(app).setCatTreePOIs(new JSONObject("{category:[{name:'Leer',category:[]},{name:'Freizeit',category:[{name:'Bäder'}]},"
				+ "{name:'Kultur',category:[{name:'Museen'},{name:'Kirchen'}]}]}"));
		Intent intent = new Intent(app, SubMenuListActivity.class).putExtra("CASE", 1);
		SubMenuListActivity categories = Robolectric.buildActivity(SubMenuListActivity.class, intent).setup().get();
		ListView list = categories.getListView();
		// Leer has no children and gets no row, so only two rows remain.
		waitUntil(() -> list.getCount() == 2);
		click(list, "Bäder");
		// Bäder is child 0 of Freizeit, which is entry 1 of the tree, so the result is {0, 1}
		// although Bäder is the first row.
		assertArrayEquals(new int[] { 0, 1 }, shadowOf(categories).getNextStartedActivity().getIntArrayExtra("positions"));
		click(list, "Kultur");
		SubMenuListActivity kultur = next(categories);
		waitUntil(() -> kultur.getListView().getCount() == 2);
		click(kultur.getListView(), "Kirchen");
		// Kirchen is child 1 of Kultur, which is entry 2; Leer's missing row does not shift that
		// index, hence {1, 2}.
		assertArrayEquals(new int[] { 1, 2 }, shadowOf(kultur).getNextStartedActivity().getIntArrayExtra("positions"));
	}

	@Test
	public void shortcutsOpenTheListTheParentOrTheObject() throws Exception {
		MainActivity main = startMain();
		// c21 under c2 opens the detail list with positions {0, 1}.
		Intent list = NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/c2/c21", "Bäder");
		assertEquals(DetailListTabActivity.class.getName(), list.getComponent().getClassName());
		assertArrayEquals(new int[] { 0, 1 }, list.getIntArrayExtra("positions"));

		// This shortcut opens the parent t2 as a submenu, with CASE 2 and row position 1.
		Intent parent = NavigationItemsHelper.getIntentFromUri(main, "shortcut://tour/t2/t99", "Radfahren");
		assertEquals(SubMenuListActivity.class.getName(), parent.getComponent().getClassName());
		assertEquals(2, parent.getIntExtra("CASE", 0));
		assertEquals(1, parent.getIntExtra("position", -1));

		// p4 opens its detail screen directly; the expected intent holds only the object id.
		Intent object = NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/zz/p4", "Erlebnisbad");
		assertEquals(DetailsTabActivity.class.getName(), object.getComponent().getClassName());
		assertEquals("p4", object.getStringExtra("objectId"));
	}

	@Test
	public void swissTilesOnlyInsideTheShippedBounds() {
		JsonObject bounds = OAApi.instance(app).getCHMapBounds();
		// Bern and Munich projected at zoom 10 give one tile inside the Swiss bounds and one
		// outside them.
		Point bern = Mercator.projectGeoPoint(46.95, 7.45, 10, null);
		Point munich = Mercator.projectGeoPoint(48.14, 11.58, 10, null);
		assertTrue(MyMapTileProviderArray.isCHTile(bounds, new MapTile(10, bern.x, bern.y)));
		assertFalse(MyMapTileProviderArray.isCHTile(bounds, new MapTile(10, munich.x, munich.y)));
		// zoom 9 stands for zoom 10, with the same x and y
		assertTrue(MyMapTileProviderArray.isCHTile(bounds, new MapTile(9, bern.x, bern.y)));
		assertFalse(MyMapTileProviderArray.isCHTile(bounds, new MapTile(9, munich.x, munich.y)));
		assertFalse("no zoom 16 in the bounds", MyMapTileProviderArray.isCHTile(bounds, new MapTile(16, bern.x, bern.y)));
	}
}
