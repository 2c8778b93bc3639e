/*
 * Tests the map screens: the OpenStreetMap view from the main menu, switching between OSM, Google
 * and Swiss Topo modes from the map button, tapping markers and their balloons to open details,
 * the Swiss tile bounds, the route planner on Google Maps, and tabs whose data arrives after they
 * are shown. Map activities live in a MapsGroup reached through the map tab of a list or details
 * screen. MapsGroup.CURRENT_MAP is static, so the last mode chosen carries into later screens.
 * Markers are hit by centring the map on their point and tapping the middle of the view.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.mirorix.maputils.MyMapTileProviderBasic;
import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.NavigationItemsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.util.Mercator;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The map screen. */
public class MapsTest extends AppTest {

	/**
	 * The map button opens a mode dialog; the mode is picked by its label, and idling lets the
	 * group swap the map activity before the caller inspects it.
	 */
	private void chooseMapMode(View mapButton, String mode) {
		mapButton.performClick();
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(modes).clickOnItem(Arrays.asList(shadowOf(modes).getItems()).indexOf(mode));
		idle(0);
	}

	/**
	 * Tab content backed by an activity is started by the local activity manager when the tab is
	 * shown, so the map tab is selected before the lookup by the same tag.
	 */
	private static OpenStreetMap osmOfTab(android.app.TabActivity tabs) {
		tabs.getTabHost().setCurrentTabByTag("map");
		return ((MapsGroup) tabs.getLocalActivityManager().getActivity("map")).getOpenStreetMapActivity();
	}

	/** Taps the marker at a point, as drawn on the screen, then its balloon; returns the balloon's title. */
	private String tapMarkerAndBalloon(OpenStreetMap osm, double latitude, double longitude) {
		MyOSMMapView view = osm.findViewById(R.id.mapView);
		// Waits for the balloon overlay before centring, so the taps have a marker to hit; the
		// given point then sits in the middle of the view.
		waitUntil(() -> view.getOverlays().stream().anyMatch(o -> o.getClass().getName().contains("OSMBalloon")));
		view.getController().setCenter(new GeoPoint(latitude, longitude));
		return tapMarkerAndBalloon(view);
	}

	/** Taps the marker in the middle of the map, then its balloon; returns the balloon's title. */
	private String tapMarkerAndBalloon(View view) {
		// A draw pass before the touches, so the markers are drawn where they will be hit; the
		// down/up pair 50 ms apart is a tap 5 pixels above the centre, then a second tap at (1,1)
		// inside the balloon opens the details.
		draw(view);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f - 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f - 5, 0));
		ViewGroup balloon = view.findViewById(R.id.balloon_inner_layout);
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
		balloon.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
		// The balloon's first child holds the title; callers check the details intent the balloon
		// tap started separately.
		return ((TextView) balloon.getChildAt(0)).getText().toString();
	}

	@Test
	public void mapFromTheMenuShowsServerTilesFollowsTheOwnPositionAndShowsItsScale() throws Exception {
		MainActivity main = startMain();
		click(main.findViewById(R.id.hauptliste), "Karte");
		OpenStreetMap osm = ((MapsGroup) next(main)).getOpenStreetMapActivity();
		MyOSMMapView view = osm.findViewById(R.id.mapView);
		// The expected online source depends on the static mode: the winter mode uses the winter
		// tile source, any other mode the standard one.
		assertEquals(MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_WINTER ? MyOSMMapView.OAWinterTileSourceName : MyOSMMapView.OATileSourceName,
				view.getTileProvider().getTileSource().name());
		// The tile coordinates of the start centre 47.72/10.31 at zoom 12; the wait ends once the
		// provider returns that tile.
		Point centre = Mercator.projectGeoPoint(47.72, 10.31, 12, null);
		waitUntil(() -> view.getTileProvider().getMapTile(new MapTile(12, centre.x, centre.y)) != null);

		// A simulated fix at 47.6/10.2 moves the map to the own position; E6 values are degrees
		// times a million, so 47600000 reads 47.6.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(47.6, 10.2));
		idle(0);
		assertEquals(47.6, osm.getCurrentLatitudeE6() / 1E6, 0.001);

		TextView scale = osm.findViewById(R.id.mapScale);
		draw(view);
		String scaleAt12 = scale.getText().toString();
		view.getController().setZoom(14);
		draw(view);
		// Zooming from 12 to 14 and redrawing must change the scale text.
		assertTrue(scaleAt12 + " then " + scale.getText(), !scaleAt12.equals(scale.getText().toString()));
	}

	@Test
	public void mapButtonSwitchesModesKeepingCentreZoomAndMarkers() throws Exception {
		Intent museen = NavigationItemsHelper.getIntentFromUri(startMain(), "shortcut://poi/c3/c31", "Museen");
		// Set before the list is built, so its map button offers the Swiss Topo mode.
		AppProperties.swissTopoMapStandalone = true;
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, museen).setup().get();
		waitUntil(() -> list.getCurrentListElements().size() == 3);
		OpenStreetMap osm = osmOfTab(list);
		MapsGroup maps = (MapsGroup) osm.getParent();
		((MyOSMMapView) osm.findViewById(R.id.mapView)).getController().setZoom(14);
		int latitude = osm.getCurrentLatitudeE6(), longitude = osm.getCurrentLongitudeE6();

		chooseMapMode(osm.findViewById(R.id.mapButton), "Google Maps");
		GoogleMaps google = maps.getGoogleMapsActivity();
		// Google mode replaces the OpenStreetMap activity, so the group holds none; zoom 14 and
		// the centre latitude carry over.
		assertNull(maps.getOpenStreetMapActivity());
		assertEquals(14, google.getCurrentZoomLevel());
		assertEquals(latitude, google.getCurrentLatitudeE6());
		chooseMapMode(google.findViewById(R.id.mapButton), "Satellit");
		assertEquals(MapsGroup.MAP_GOOGLE_SATELLITE, MapsGroup.CURRENT_MAP);
		// Satellite changes the static mode but keeps the same Google activity.
		assertEquals(google, maps.getGoogleMapsActivity());

		chooseMapMode(google.findViewById(R.id.mapButton), "Swiss Topo");
		// Swiss Topo creates a new OpenStreetMap activity with the Swiss source, the same zoom and
		// a longitude within 0.0001 degrees after the E6 round trip; its markers still work, with
		// Heimatmuseum at 47.7220/10.3160.
		OpenStreetMap swiss = maps.getOpenStreetMapActivity();
		assertEquals(MyOSMMapView.SwissTopoTileSourceName, ((MyOSMMapView) swiss.findViewById(R.id.mapView)).getTileProvider().getTileSource().name());
		assertEquals(14, swiss.getCurrentZoomLevel());
		assertEquals(longitude / 1E6, swiss.getCurrentLongitudeE6() / 1E6, 0.0001);
		assertEquals("Heimatmuseum", tapMarkerAndBalloon(swiss, 47.7220, 10.3160));
	}

	@Test
	public void markersOfListsAndDetailsShowBalloonsThatOpenTheDetails() throws Exception {
		Intent museen = NavigationItemsHelper.getIntentFromUri(startMain(), "shortcut://poi/c3/c31", "Museen");
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, museen).setup().get();
		waitUntil(() -> list.getCurrentListElements().size() == 3);
		// the Kunsthalle before it has no coordinates and no marker
		assertEquals("Alpinmuseum", tapMarkerAndBalloon(osmOfTab(list), 47.5090, 10.2790));
		// The balloon tap starts the details of p8, recorded on the application.
		assertEquals("p8", shadowOf(app).getNextStartedActivity().getStringExtra("objectId"));

		Intent tour = new Intent(app, DetailsTabActivity.class).putExtra("objectId", "t101").putExtra("touren", true);
		DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class, tour).setup().get();
		waitUntil(() -> details.getCurrentObjectData() != null);
		OpenStreetMap osm = osmOfTab(details);
		// A tour's details map draws its route as the first overlay, under its marker.
		assertTrue(((MyOSMMapView) osm.findViewById(R.id.mapView)).getOverlays().get(0) instanceof PathOverlay);
		assertEquals("Mariaberg Rundweg", tapMarkerAndBalloon(osm, 47.7300, 10.3300));
		assertEquals("t101", shadowOf(app).getNextStartedActivity().getStringExtra("objectId"));
	}

	@Test
	public void swissTilesOutsideTheBoundsAreNotRequested() {
		AppProperties.swissTopoMap = true;
		// A provider for the Swiss source at zooms 10 to 17 with 256-pixel tiles, built directly
		// without a map view.
		MyMapTileProviderBasic provider = new MyMapTileProviderBasic(app, new XYTileSource(MyOSMMapView.SwissTopoTileSourceName,
				ResourceProxy.string.online_mode, 10, 17, 256, ".png", MyOSMMapView.SwissTopoTileSourceBaseUrl));
		// Tile coordinates at zoom 11 for a point inside the Swiss bounds and one outside; the
		// inside tile loads, while the outside one stays absent even after 500 ms.
		Point bern = Mercator.projectGeoPoint(46.95, 7.45, 11, null);
		Point munich = Mercator.projectGeoPoint(48.14, 11.58, 11, null);
		waitUntil(() -> provider.getMapTile(new MapTile(11, bern.x, bern.y)) != null);
		provider.getMapTile(new MapTile(11, munich.x, munich.y));
		idle(500);
		assertNull(provider.getMapTile(new MapTile(11, munich.x, munich.y)));
	}

	@Test
	public void googleMapsShowsTheMarkersWithBalloonsAndTakesTheRoute() throws Exception {
		MainActivity main = startMain();
		Intent museen = NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/c3/c31", "Museen");
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, museen).setup().get();
		waitUntil(() -> list.getCurrentListElements().size() == 3);
		OpenStreetMap osm = osmOfTab(list);
		chooseMapMode(osm.findViewById(R.id.mapButton), "Google Maps");
		MyMapView view = ((MapsGroup) osm.getParent()).getGoogleMapsActivity().findViewById(R.id.mapView);
		// A single overlay holds the markers in Google mode.
		waitUntil(() -> view.getOverlays().size() == 1);
		// the Kunsthalle has no coordinates and no marker
		String[][] museums = { { "Heimatmuseum", "p6", "47722000", "10316000" }, { "Alpinmuseum", "p8", "47509000", "10279000" } };
		for (String[] museum : museums) {
			// Google GeoPoints take integer E6 degrees, so 47722000 is 47.722.
			view.getController().setCenter(new com.google.android.maps.GeoPoint(Integer.parseInt(museum[2]), Integer.parseInt(museum[3])));
			assertEquals(museum[0], tapMarkerAndBalloon(view));
			assertEquals(museum[1], shadowOf(app).getNextStartedActivity().getStringExtra("objectId"));
		}

		// the Tourenplaner keeps the map mode chosen last
		click(main.findViewById(R.id.hauptliste), "Tourenplaner");
		// TourPlanningActivity forwards to a map group, which is built here from the intent it
		// started.
		MapsGroup maps = Robolectric.buildActivity(MapsGroup.class, shadowOf((TourPlanningActivity) next(main)).getNextStartedActivity()).setup().get();
		View map = maps.getGoogleMapsActivity().findViewById(R.id.mapView);
		RoutePlannerTest.tap(map, 80, 100);
		RoutePlannerTest.tap(map, 240, 300);
		// Two taps add two route points; the map then shows three overlays and the container
		// counts both points.
		waitUntil(() -> ((MyMapView) map).getOverlays().size() == 3);
		assertEquals(2, RoutingContainer.instance().getItemsSize());
		Menu menu = new RoboMenu(maps);
		maps.onCreateOptionsMenu(menu);
		// Saving under a name ends in the toast that points to the Merkzettel.
		RoutePlannerTest.saveAs(maps, menu, "Runde");
		assertEquals(app.getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsChosenBeforeTheirDataShowItOnceItArrives() throws Exception {
		Intent museen = NavigationItemsHelper.getIntentFromUri(startMain(), "shortcut://poi/c3/c31", "Museen");
		// each background task runs at once, so one that fails fails the test
		ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
		Intent unknown = new Intent(app, DetailsTabActivity.class).putExtra("objectId", "p404");
		// With tasks run inline, the unknown object p404 leaves the AR tab without children.
		assertEquals(0, ArTest.arTab(Robolectric.buildActivity(DetailsTabActivity.class, unknown).setup().get()).getAr().getChildCount());

		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Tasks are now held, so the list and its map tab are built and shown before any data
		// loads; running them afterwards, inline again, must still put the markers on the already
		// open map.
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, museen).setup().get();
		OpenStreetMap osm = osmOfTab(list);
		ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
		held.forEach(Runnable::run);
		assertEquals("Alpinmuseum", tapMarkerAndBalloon(osm, 47.5090, 10.2790));
	}
}
