/*
 * Drives the route planner through the UI and checks the numbers behind it. The first test opens
 * the planner from the main list, ticks the box in the routing manual dialog and taps waypoints
 * onto the map. It then follows the save menu item from disabled to a saved route, which the
 * Merkzettel lists with its length, duration and path. The second test fills RoutingContainer by
 * hand and checks how Routing adds up the legs. Both use the one container that instance()
 * returns, so the map taps and the later assertions see the same waypoints.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.objects.RoutingContainer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The route planner. */
public class RoutePlannerTest extends AppTest {

	/**
	 * Sends a down and an up at one point 50 ms apart, which is a tap with no movement. It then
	 * lets the paused main looper run 500 ms of posted work, so whatever the tap starts on the
	 * main thread is done before the caller checks.
	 */
	static void tap(View map, float x, float y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Menu.FIRST + 4 is the item whose enabled state the test checks. Choosing it opens the save
	 * dialog, and the outcome shows only as a toast, so callers read ShadowToast afterwards.
	 */
	static void saveAs(MapsGroup maps, Menu menu, String title) {
		maps.onOptionsItemSelected(menu.findItem(Menu.FIRST + 4));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.routing_save_dialog_edittext)).setText(title);
		dialog.findViewById(R.id.routing_save_dialog_btn_save).performClick();
	}

	@Test
	public void waypointsLegsAndASavedRouteInTheMerkzettel() throws Exception {
		RoutingContainer route = RoutingContainer.instance();
		MainActivity main = startMain();
		click(main.findViewById(R.id.hauptliste), "Tourenplaner");
		TourPlanningActivity planner = next(main);
		Intent routing = shadowOf(planner).getNextStartedActivity();
		MapsGroup maps = Robolectric.buildActivity(MapsGroup.class, routing).setup().get();
		Dialog manual = ShadowDialog.getLatestDialog();
		((CheckBox) manual.findViewById(R.id.routing_info_dialog_checkbox)).setChecked(true);
		manual.findViewById(R.id.routing_info_dialog_button).performClick();
		idle(0);

		Menu menu = new RoboMenu(maps);
		maps.onCreateOptionsMenu(menu);
		View map = maps.getOpenStreetMapActivity().findViewById(R.id.mapView);
		// One waypoint keeps save disabled; a second one, which makes the first leg, enables it.
		tap(map, 80, 100);
		maps.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(Menu.FIRST + 4).isEnabled());
		tap(map, 240, 300);
		maps.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(Menu.FIRST + 4).isEnabled());
		// Waits until checkResults comes back empty, the same state that is asserted again before
		// the save succeeds.
		waitUntil(() -> route.checkResults().isEmpty());

		// An empty title is refused with a toast.
		saveAs(maps, menu, "");
		assertEquals(app.getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), ShadowToast.getTextOfLatestToast());
		// From here on, AsyncTasks are parked in held instead of running. The leg to the third tap
		// therefore stays open, and the save is refused with the please-wait toast.
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor((Executor) held::add);
		tap(map, 240, 100);
		saveAs(maps, menu, "Meine Runde");
		assertEquals(app.getString(R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_), ShadowToast.getTextOfLatestToast());
		// The normal executor comes back before the parked tasks run, so anything they start goes
		// to the thread pool rather than into held. Running them completes the third waypoint's
		// leg.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		held.forEach(Runnable::run);
		assertEquals(3, route.getItemsSize());
		assertTrue(route.checkResults().isEmpty());
		saveAs(maps, menu, "Meine Runde");
		assertEquals(app.getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_), ShadowToast.getTextOfLatestToast());

		click(main.findViewById(R.id.hauptliste), "Merkzettel");
		DetailListTabActivity merkzettel = next(main);
		waitUntil(() -> merkzettel.getCurrentListElements().size() == 1);
		click(merkzettel.findViewById(R.id.detailList), "Meine Runde");
		DetailsTabActivity details = next(merkzettel);
		waitUntil(() -> details.getCurrentObjectData() != null);
		// The info text is the length line, a newline, then the duration cast to int, so a
		// duration of 52.5 would show as 52.
		assertEquals(app.getString(R.string.Laenge, Routing.getTourDistance(route)) + "\n" + app.getString(R.string.Dauer, (int) Routing.getTourDuration(route)),
				((TextView) details.findViewById(R.id.detailsInfo)).getText().toString());
		details.getTabHost().setCurrentTabByTag("map");
		MyOSMMapView path = ((MapsGroup) details.getLocalActivityManager().getActivity("map")).getOpenStreetMapActivity()
				.findViewById(R.id.mapView);
		// Each of the two legs brings its own two points, as the joined geometry in
		// routingSumsUpTheLegs shows, which gives 4 path points.
		assertEquals(4, ((PathOverlay) path.getOverlays().get(0)).getNumberOfPoints());

		// With the dialog records cleared, opening routing again shows no dialog, because the
		// manual's checkbox was ticked earlier.
		ShadowDialog.reset();
		Robolectric.buildActivity(MapsGroup.class, routing).setup();
		assertEquals("the manual stays away", null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void routingSumsUpTheLegs() {
		RoutingContainer route = RoutingContainer.instance();
		// The first item carries no result, so only the two later legs count: 1.5 + 2.0 = 3.5
		// distance and 22.5 + 30.0 = 52.5 duration.
		route.addItem(47.70, 10.30);
		route.addItem(47.71, 10.30).setResult(1.5, 22.5, "10.30,47.70 10.30,47.71");
		route.addItem(47.71, 10.32).setResult(2.0, 30.0, "10.30,47.71 10.32,47.71");
		assertEquals(3.5, Routing.getTourDistance(route), 1e-9);
		assertEquals(52.5, Routing.getTourDuration(route), 1e-9);
		// The leg geometries are joined with a space, and the shared point 10.30,47.71 appears
		// twice rather than being merged.
		assertEquals("10.30,47.70 10.30,47.71 10.30,47.71 10.32,47.71", Routing.getTourGeometryString(route));
	}
}
