/*
 * Base class for the Robolectric tests. Before each test it starts the RegionServer, marks
 * external storage as mounted and resets the app's static state. Subclasses drive the screens
 * through startMain, next and click. waitUntil lets asynchronous loading finish by sleeping and
 * draining the main looper in turn. A test can call newProcess again to wipe the app's memory
 * while keeping the files written so far, which is how a second start is tested.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import de.mirorix.objects.RoutingContainer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import regionserver.RegionServer;

/** Starts the stand-in server and the app as a new user would; helpers to use its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void freshApp() throws Exception {
		RegionServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		newProcess();
	}

	/** Forgets what the app keeps in memory, as a new process would, and reads its settings; its files stay. */
	protected void newProcess() {
		// Settings are read first; then the singletons are dropped, so the next instance() call
		// builds each of them again.
		AppProperties.init();
		for (Class<?> c : new Class<?>[] { OAApi.class, LocationManagement.class, RoutingContainer.class }) {
			// Each of these classes must have a static field named instance, or the reflection
			// call fails.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		LocationManagement.CURRENT_LOCATION = null;
		// These fields are static, so they are reset by hand to the values a fresh start would
		// have.
		MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
	}

	protected void telekomSim() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadowed TelephonyManager then reports this operator code and name to the app.
		shadowOf(telephony).setSimOperator("26201");
		shadowOf(telephony).setSimOperatorName("Telekom");
	}

	/** Launches the app through its launcher intent and waits out the splash. */
	protected MainActivity startMain() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs the activity through create, start, resume and visible; the focus change is
		// then delivered, and the wait lasts until the main list view exists.
		MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup()
				.windowFocusChanged(true).get();
		waitUntil(() -> main.findViewById(R.id.hauptliste) != null);
		return main;
	}

	/** Lets background work and the main looper run until the condition holds (10 s at most). */
	protected void waitUntil(BooleanSupplier condition) {
		// At most 200 rounds of 50 ms; example: a condition that turns true after 120 ms is met
		// after the third pause.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle(50);
		}
		// Tested once more after the loop, so the test fails only if the condition still does not
		// hold then.
		assertTrue("waited 10 s in vain", condition.getAsBoolean());
	}

	protected void idle(long millis) {
		try {
			// The sleep gives background threads time to work, and the idle then runs whatever
			// they posted to the main looper.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the view as a frame on the screen would. */
	protected static void draw(View view) {
		// The bitmap takes the view's current size, so the view must already be laid out with a
		// non-zero width and height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	protected static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	protected static ArrayList<String> rows(ListView list) {
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// For a string adapter, each item's toString is the row text.
			rows.add(list.getItemAtPosition(i).toString());
		}
		return rows;
	}

	protected static void click(ListView list, String row) {
		int position = rows(list).indexOf(row);
		assertTrue(row + " not in " + rows(list), position >= 0);
		// The position also serves as the id; the view argument is null, so listeners that read
		// the view cannot be tested this way.
		list.performItemClick(null, position, position);
	}

	/** The activity the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		// Takes the recorded start out of the shadow's list, so the same intent is not returned
		// twice.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, so this works only for explicit intents.
		Class<T> target = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(target, intent).setup().get();
	}
}
