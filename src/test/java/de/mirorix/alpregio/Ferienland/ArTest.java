/*
 * Tests the augmented-reality view. POIs must appear or vanish by compass bearing. The AR tab must
 * hide the tab bar and go fullscreen until back is pressed. An object without coordinates must
 * leave no loading dialog, and disabled GPS must show a message. Laid-out POIs must land where
 * their bearing puts them. The AR tab is reached through the tab tag and the TabActivity's local
 * activity manager, and POIs come either from the region server's data or straight through
 * addARView.
 */
package de.mirorix.alpregio.Ferienland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import de.mirorix.magnitude.ARLayout;
import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.magnitude.MagnitudePOI;
import de.mirorix.magnitude.PoiAttributes;
import de.mirorix.utils.NavigationItemsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The AR tab. */
public class ArTest extends AppTest {

	static MagnitudeActivity arTab(TabActivity tabs) {
		// Selecting the tab creates its activity, so the lookup under the same tag finds it.
		tabs.getTabHost().setCurrentTabByTag("ar");
		return (MagnitudeActivity) tabs.getLocalActivityManager().getActivity("ar");
	}

	private static int visible(ARLayout ar) {
		int visible = 0;
		for (int i = 0; i < ar.getChildCount(); i++) {
			// Only VISIBLE children are counted, so GONE and INVISIBLE ones are left out.
			visible += ar.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return visible;
	}

	@Test
	public void arTabsShowThePoisByTheirBearingAndBackReturnsToTheFirstTab() throws Exception {
		Intent museen = NavigationItemsHelper.getIntentFromUri(startMain(), "shortcut://poi/c3/c31", "Museen");
		DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, museen).setup().get();
		// The list holds three museums, and the AR view is then expected to hold two of them.
		waitUntil(() -> list.getCurrentListElements().size() == 3);
		MagnitudeActivity magnitude = arTab(list);
		ARLayout ar = magnitude.getAr();
		waitUntil(() -> ar.getChildCount() == 2);
		assertEquals(View.GONE, list.getTabWidget().getVisibility());
		assertTrue((list.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// between the Heimatmuseum (47.722, 10.316) to the north and the Alpinmuseum (47.509, 10.279) to the south
		ar.updateLayouts(0, 0, at(47.6, 10.3));
		// Facing 0, from 47.6, 10.3, only one museum is visible; that view is kept to check that
		// it disappears when facing 180.
		assertEquals(1, visible(ar));
		View heimatmuseum = ar.getChildAt(0).getVisibility() == View.VISIBLE ? ar.getChildAt(0) : ar.getChildAt(1);
		ar.updateLayouts(180, 0, at(47.6, 10.3));
		assertEquals(View.GONE, heimatmuseum.getVisibility());
		assertEquals(1, visible(ar));

		// The option with id Menu.FIRST is expected to raise the AR children from two to four.
		magnitude.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		assertEquals(4, ar.getChildCount());

		// Back must return to the first tab and show the tab bar again.
		magnitude.onBackPressed();
		assertEquals(0, list.getTabHost().getCurrentTab());
		assertEquals(View.VISIBLE, list.getTabWidget().getVisibility());

		// The detail screen of tour t101 is expected to give exactly one AR child.
		Intent tour = new Intent(app, DetailsTabActivity.class).putExtra("objectId", "t101").putExtra("touren", true);
		DetailsTabActivity details = Robolectric.buildActivity(DetailsTabActivity.class, tour).setup().get();
		waitUntil(() -> details.getCurrentObjectData() != null);
		MagnitudeActivity detailAr = arTab(details);
		waitUntil(() -> detailAr.getAr().getChildCount() == 1);
		detailAr.onBackPressed();
		assertEquals(0, details.getTabHost().getCurrentTab());

		// p7 is an object without coordinates, so its AR tab must not leave a loading dialog open.
		Intent kunsthalle = new Intent(app, DetailsTabActivity.class).putExtra("objectId", "p7");
		DetailsTabActivity noCoordinates = Robolectric.buildActivity(DetailsTabActivity.class, kunsthalle).setup().get();
		waitUntil(() -> noCoordinates.getCurrentObjectData() != null);
		arTab(noCoordinates);
		// One second of sleeping and draining gives any loading time to start and end.
		idle(1000);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue("no POI with coordinates: no loading dialog left", loading == null || !loading.isShowing());
	}

	@Test
	public void gpsOffGivesTheArDialog() {
		// With the GPS provider switched off, creating MagnitudeActivity must raise an alert with
		// this exact message.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(MagnitudeActivity.class).setup();
		assertEquals(app.getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_um_Augmented_Reality_nutzen_zu_koennen_),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aPoiStraightAheadIsCentredOneToTheRightRightOfItAndOneBehindNotShown() {
		MagnitudeActivity magnitude = Robolectric.buildActivity(MagnitudeActivity.class).setup().get();
		ARLayout ar = magnitude.getAr();
		MagnitudePOI[] pois = new MagnitudePOI[3];
		// The viewer stands at 47.7, 10.3 facing 0: POI 0 lies due north, POI 1 to the north and
		// east of it, and POI 2 due south, behind the viewer.
		double[][] at = { { 47.8, 10.3 }, { 47.8, 10.35 }, { 47.6, 10.3 } };
		for (int i = 0; i < 3; i++) {
			pois[i] = new MagnitudePOI(app, magnitude, new PoiAttributes("POI " + i, "", at[i][0], at[i][1], 0, R.drawable.poidefault, false));
			ar.addARView(pois[i]);
		}
		ar.updateLayouts(0, 0, at(47.7, 10.3));
		// Measured and laid out at the screen size the layout reports, so the POI positions can be
		// compared with its centre.
		ar.measure(View.MeasureSpec.makeMeasureSpec((int) ar.getScreenWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) ar.getScreenHeight(), View.MeasureSpec.EXACTLY));
		ar.layout(0, 0, (int) ar.getScreenWidth(), (int) ar.getScreenHeight());
		// POI 0 must sit at the screen centre, within one pixel on both axes.
		assertEquals(ar.getScreenWidth() / 2, pois[0].getLeft() + pois[0].getWidth() / 2f, 1);
		assertEquals(ar.getScreenHeight() / 2, pois[0].getTop() + pois[0].getHeight() / 2f, 1);
		// POI 1 must start to the right of POI 0's centre.
		assertTrue(pois[1].getLeft() > pois[0].getLeft() + pois[0].getWidth() / 2);
		assertEquals(View.GONE, pois[2].getVisibility());
	}
}
