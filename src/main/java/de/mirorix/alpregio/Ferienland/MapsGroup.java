/*
 * Hosts one map child activity at a time inside an ActivityGroup and swaps between them when the
 * user picks a map mode. The GoogleMaps child serves MAP_GOOGLE and MAP_GOOGLE_SATELLITE, and the
 * OpenStreetMap child serves every other mode. onCreate builds both child intents and the list of
 * offered modes. onStart starts the child chosen by the static CURRENT_MAP and onStop removes it,
 * so a child exists only while the group is started. Static helpers shared with the children build
 * markers and scale texts, parse route geometries, and drive route planning through the
 * RoutingContainer singleton and the RouteMap interface.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class MapsGroup extends ActivityGroup {
	/** Menu item ids */
	private static final int MENU_HOME = Menu.FIRST;
	/**
	 * Both ids are offsets from Menu.FIRST, and MENU_HOME is Menu.FIRST itself, so the three ids
	 * stay distinct.
	 */
	private static final int MENU_SAVEOFFLINE = Menu.FIRST + 3;
	private static final int MENU_SAVEROUTE = Menu.FIRST + 4;

	public static final String MAP_PREFERENCES = "MAP_PREFERENCES";
	public static final String PREFERENCE_HIDE_MANUAL = "PREFERENCE_HIDE_MANUAL";

	/** The currently shown map mode */
	static public int CURRENT_MAP;

	// /////////////////////////////////////////
	// Map mode constants!
	// /////////////////////////////////////////
	public static final int MAP_OUTDOORACTIVE_SUMMER = 0;
	public static final int MAP_OUTDOORACTIVE_WINTER = 1;
	/**
	 * MAP_GOOGLE and MAP_GOOGLE_SATELLITE are the only modes served by the GoogleMaps child; the
	 * other values, 0, 1 and 4, go to the OpenStreetMap child.
	 */
	public static final int MAP_GOOGLE = 2;
	public static final int MAP_GOOGLE_SATELLITE = 3;
	public static final int MAP_SWISSTOPO = 4;

	// Hashmap containing the mapping between static final map modes and the dynamically filled ones listed below!
	static public HashMap<Integer, Integer> mapModesMap;

	// /////////////////////////////////////////
	// Map mode names
	// /////////////////////////////////////////
	static public CharSequence[] mapModes = { "outdooractive.com", "Google Maps", MyApplication.getAppContext().getString(R.string.Satellit) };

	// /////////////////////////////////////////
	// Intents for maps...
	// /////////////////////////////////////////
	private Intent googleMapsIntent;
	/**
	 * Both intents outlive their children. Extras written into them, such as zoom and position in
	 * toggleMapActivities, are what the next start of that child receives, including the restart
	 * in onStart.
	 */
	private Intent openStreetMapIntent;
	/**
	 * These are the tags under which the children are registered in the local activity manager,
	 * and the getters look the children up by them.
	 */
	private static final String GOOGLEMAPS_ACTIVITY = "googleMaps";
	private static final String OSM_ACTIVITY = "openStreetMap";

	// Offline functionality
	private boolean offlineFunctionality;

	/**
	 * thisCase and topicUrl come from the launching intent, or from the saved state after a
	 * restart, and are passed on to both children; a missing CASE becomes 1.
	 */
	private int thisCase;
	private String topicUrl;
	/**
	 * Read only from the launching intent, never from saved state. It makes the save-route menu
	 * item win over the offline one and triggers the routing manual.
	 */
	private  boolean routingMode;

	/**
	 * Sets up the intents for both map activities, fills the available map modes and restores the saved state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		googleMapsIntent = new Intent(this, GoogleMaps.class);
		googleMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		openStreetMapIntent = new Intent(this, OpenStreetMap.class);
		openStreetMapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// mapModesMap turns a position in mapModes, as picked in showMapModes, into a mode
		// constant, because positions shift when optional modes are left out. For example, with
		// only includeSwissTopoMapStandalone() true, position 3 maps to MAP_SWISSTOPO (4) and
		// position 1 to MAP_GOOGLE (2).
		mapModesMap = new HashMap<Integer, Integer>();
		// Dynamically get the map modes
		if (AppProperties.includeOAWinterMap() && AppProperties.includeSwissTopoMapStandalone()) {
			mapModes = new CharSequence[5];
			mapModes[0] = MyApplication.getAppContext().getString(R.string.outdooractive_Sommer);
			mapModesMap.put(0, MAP_OUTDOORACTIVE_SUMMER);
			mapModes[1] = MyApplication.getAppContext().getString(R.string.outdooractive_Winter);
			mapModesMap.put(1, MAP_OUTDOORACTIVE_WINTER);
			mapModes[2] = "Google Maps";
			mapModesMap.put(2, MAP_GOOGLE);
			mapModes[3] = MyApplication.getAppContext().getString(R.string.Satellit);
			mapModesMap.put(3, MAP_GOOGLE_SATELLITE);
			mapModes[4] = "Swiss Topo";
			mapModesMap.put(4, MAP_SWISSTOPO);
		} else if (AppProperties.includeSwissTopoMapStandalone()) {
			mapModes = new CharSequence[4];
			mapModes[0] = MyApplication.getAppContext().getString(R.string.outdooractive_Sommer);
			mapModesMap.put(0, MAP_OUTDOORACTIVE_SUMMER);
			mapModes[1] = "Google Maps";
			mapModesMap.put(1, MAP_GOOGLE);
			mapModes[2] = MyApplication.getAppContext().getString(R.string.Satellit);
			mapModesMap.put(2, MAP_GOOGLE_SATELLITE);
			mapModes[3] = "Swiss Topo";
			mapModesMap.put(3, MAP_SWISSTOPO);
		} else if (AppProperties.includeOAWinterMap()) {
			mapModes = new CharSequence[4];
			mapModes[0] = MyApplication.getAppContext().getString(R.string.outdooractive_Sommer);
			mapModesMap.put(0, MAP_OUTDOORACTIVE_SUMMER);
			mapModes[1] = MyApplication.getAppContext().getString(R.string.outdooractive_Winter);
			mapModesMap.put(1, MAP_OUTDOORACTIVE_WINTER);
			mapModes[2] = "Google Maps";
			mapModesMap.put(2, MAP_GOOGLE);
			mapModes[3] = MyApplication.getAppContext().getString(R.string.Satellit);
			mapModesMap.put(3, MAP_GOOGLE_SATELLITE);
		} else {
			mapModes = new CharSequence[3];
			mapModes[0] = MyApplication.getAppContext().getString(R.string.outdooractive_Sommer);
			mapModesMap.put(0, MAP_OUTDOORACTIVE_SUMMER);
			mapModes[1] = "Google Maps";
			mapModesMap.put(1, MAP_GOOGLE);
			mapModes[2] = MyApplication.getAppContext().getString(R.string.Satellit);
			mapModesMap.put(2, MAP_GOOGLE_SATELLITE);
		}

		this.offlineFunctionality = AppProperties.includeOfflineFunctionality();

		// Without saved state CURRENT_MAP is left as it is. Being static, it keeps the mode of an
		// earlier group in the same process, or 0, MAP_OUTDOORACTIVE_SUMMER, on first use.
		if (savedInstanceState != null) {
			CURRENT_MAP = savedInstanceState.getInt("CURRENT_MAP", MAP_OUTDOORACTIVE_SUMMER);
			thisCase = savedInstanceState.getInt("CASE", 1);
			topicUrl = savedInstanceState.getString("topicUrl");
		} else {
			thisCase = getIntent().getIntExtra("CASE", 1);
			topicUrl = getIntent().getStringExtra("topicUrl");
		}

		// All extras of the launching intent are copied first, and CASE and topicUrl are
		// overwritten afterwards, so restored values win over those of the original intent.
		googleMapsIntent.putExtras(getIntent());
		openStreetMapIntent.putExtras(getIntent());
		googleMapsIntent.putExtra("CASE", thisCase);
		googleMapsIntent.putExtra("topicUrl", topicUrl);
		openStreetMapIntent.putExtra("CASE", thisCase);
		openStreetMapIntent.putExtra("topicUrl", topicUrl);

		routingMode = getIntent().getBooleanExtra("ROUTING_MODE", false);

		if(routingMode) {
			googleMapsIntent.putExtra("ROUTING_MODE",routingMode);
			openStreetMapIntent.putExtra("ROUTING_MODE", routingMode);

			// In routing mode the manual is shown until the user confirms it once with the
			// checkbox ticked in displayRoutingInfoDialog.
			boolean hideManual = getSharedPreferences(MapsGroup.MAP_PREFERENCES, MODE_PRIVATE).getBoolean(MapsGroup.PREFERENCE_HIDE_MANUAL, false);
			if(!hideManual)
				displayRoutingInfoDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Only show menu if the activity is the parent! otherwise many menu items!
		if (this.getParent() == null) {
			// When embedded in a parent, the group adds no items, so the parent's menu is not
			// filled with duplicates. At top level, routing mode adds only the save-route item;
			// otherwise the offline item is added when offline functionality is on, and home is
			// added in both cases.
			MenuItem menuItem;
			if (routingMode) {
				menuItem = menu.add(0, MENU_SAVEROUTE, 0, MyApplication.getAppContext().getString(R.string.Route_speichern));
				menuItem.setIcon(android.R.drawable.ic_menu_save);
			} else if (offlineFunctionality) {
				menuItem = menu.add(0, MENU_SAVEOFFLINE, 0, MyApplication.getAppContext().getString(R.string.Karte_offline_speichern));
				menuItem.setIcon(android.R.drawable.ic_menu_save);
			}
			menu.add(0, MENU_HOME, 0, MyApplication.getAppContext().getString(R.string.Startseite)).setIcon(R.drawable.ic_menu_home);
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the map which was used (outdooractive or google maps)
		outState.putInt("CURRENT_MAP", CURRENT_MAP);
		// ROUTING_MODE is not saved, because onCreate reads it from the intent again.
		outState.putInt("CASE", thisCase);
		outState.putString("topicUrl", topicUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The offline item is shown only for the two MAP_OUTDOORACTIVE modes and only at top
		// level. The save-route item is enabled only with at least two waypoints, so at least one
		// leg exists and getItem(0) in the save dialog has an item.
		MenuItem item = menu.findItem(MENU_SAVEOFFLINE);
		if (item != null)
			if ((CURRENT_MAP == MAP_OUTDOORACTIVE_SUMMER || CURRENT_MAP == MAP_OUTDOORACTIVE_WINTER) && getParent() == null) {
				item.setVisible(true);
			} else {
				item.setVisible(false);
			}

		item = menu.findItem(MENU_SAVEROUTE);
		if (item != null)
			if(RoutingContainer.instance().getItemsSize() > 1)
				item.setEnabled(true);
			else
				item.setEnabled(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home returns true directly. The other ids are handled here and then still passed to the
		// superclass, whose result is returned.
		boolean retval = true;

		// noinspection SimplifiableIfStatement
		if (item.getItemId() == MENU_HOME) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			if (item.getItemId() == MENU_SAVEOFFLINE) {
				// This item is visible only in the MAP_OUTDOORACTIVE modes, which the
				// OpenStreetMap child serves, so that child is the one registered at this point.
				OpenStreetMap osmActivity = getOpenStreetMapActivity();
				osmActivity.enableSavingMode();
			}

			if (item.getItemId() == MENU_SAVEROUTE) {
				showSaveRouteDialog();
			}

			retval = super.onOptionsItemSelected(item);

		}

		return retval;
	}

	/**
	 * Asks for a title and stores the planned route as a tour in the Merkzettel and in the
	 * internal cache. An empty title keeps the dialog open with a hint; otherwise the dialog
	 * closes whether or not the route was stored.
	 */
	private void showSaveRouteDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(MyApplication.getAppContext().getString(R.string.Tourname));
		dialog.setContentView(R.layout.routing_save_dialog);

		final EditText editText = (EditText)dialog.findViewById(R.id.routing_save_dialog_edittext);

		Button b = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		b = (Button)dialog.findViewById(R.id.routing_save_dialog_btn_save);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(editText.length() == 0){
					Toast.makeText(MapsGroup.this, MyApplication.getAppContext().getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT).show();
				} else {
					RoutingContainer container = RoutingContainer.instance();

					// A non-empty result from checkResults means the route is not ready yet: the
					// user is told to wait and nothing is stored.
					ArrayList<Integer> missingRoutes = container.checkResults();
					if(missingRoutes.size() == 0){
						DetailedTourOrPoi tour = new DetailedTourOrPoi();
						tour.setRoutingTour(true);
						// The current time in milliseconds serves as the id and is also the key
						// under which the tour is cached below.
						tour.setId(Long.toString(System.currentTimeMillis()));
						tour.setTitle(editText.getText().toString());
						tour.setType("tour");
						// The tour is positioned at the first waypoint.
						tour.setLatitude(container.getItem(0).getLatitude());
						tour.setLongitude(container.getItem(0).getLongitude());

						double distance = Routing.getTourDistance(container);
						double time = Routing.getTourDuration(container);
						String geometry = Routing.getTourGeometryString(container);

						tour.setLength(distance);
						// The int cast truncates the duration, so 95.9 becomes 95.
						tour.setTime((int)time);
						tour.setGeometry(geometry);

						OAApi api = OAApi.instance(MapsGroup.this);
						api.addToMerkzettel(tour);
						api.cacheDetailedGsonToInternalStorage(tour.getId(), 0, tour);
						Toast.makeText(MapsGroup.this, MyApplication.getAppContext().getString(R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MapsGroup.this, MyApplication.getAppContext().getString(R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_), Toast.LENGTH_LONG).show();
					}

					dialog.dismiss();
				}
			}
		});

		dialog.show();
	}

	@Override
	public boolean onSearchRequested() {
		// Inside a tab activity, search is delegated to the parent so the outer activity handles
		// it.
		if (getParent() != null)
			return getParent().onSearchRequested();
		else
			return super.onSearchRequested();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Because every child is removed on stop and the current one started on start, the child
		// is built anew from its intent each time the group becomes visible. Between onStop and
		// onStart both getters find no child.
		removeMapActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		addMapActivity();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public GoogleMaps getGoogleMapsActivity() {
		// Null when no GoogleMaps child is registered, for example while the OpenStreetMap child
		// is shown.
		return (GoogleMaps) getLocalActivityManager().getActivity(GOOGLEMAPS_ACTIVITY);
	}

	public OpenStreetMap getOpenStreetMapActivity() {
		return (OpenStreetMap) getLocalActivityManager().getActivity(OSM_ACTIVITY);
	}

	/**
	 * Add current map activity
	 */
	private void addMapActivity() {
		// CURRENT_MAP picks the child family. The started child's window becomes this group's
		// content before the child is told the exact mode.
		if (CURRENT_MAP == MAP_GOOGLE || CURRENT_MAP == MAP_GOOGLE_SATELLITE) {
			Window window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);
			setContentView(window.getDecorView());
			getGoogleMapsActivity().setMapMode(CURRENT_MAP);
		} else {
			Window window = getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);
			setContentView(window.getDecorView());
			getOpenStreetMapActivity().setMapMode(CURRENT_MAP);
		}
	}

	private void removeMapActivity() {
		getLocalActivityManager().removeAllActivities();
	}

	/**
	 * When pressing the mapbutton, switch between google maps and osm
	 */
	@SuppressWarnings("ConstantConditions")
	public void toggleMapActivities(int mapMode) {
		// The direction is decided by CURRENT_MAP, the mode being left, not by mapMode, so callers
		// pass a mapMode of the other family. The current child's zoom and centre go into the
		// other child's intent so the new map opens at the same view, and they must be read before
		// that child is destroyed.
		if (CURRENT_MAP == MAP_GOOGLE || CURRENT_MAP == MAP_GOOGLE_SATELLITE) {

			// Switch to OSM
			GoogleMaps currentMap = getGoogleMapsActivity();
			openStreetMapIntent.putExtra("zoomLevel", currentMap.getCurrentZoomLevel());
			openStreetMapIntent.putExtra("latitude", currentMap.getCurrentLatitudeE6());
			openStreetMapIntent.putExtra("longitude", currentMap.getCurrentLongitudeE6());
			// The tour, multipleIcons and tracking flags of the old intent are read before the
			// switch, with defaults false, true and false.
			boolean tour = googleMapsIntent.getBooleanExtra("tour", false);
			boolean multipleIcons = googleMapsIntent.getBooleanExtra("multipleIcons", true);
			boolean gpsTracing = googleMapsIntent.getBooleanExtra("tracking", false);

			Window window = getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);
			setContentView(window.getDecorView());
			// The new child is started and shown before the old one is destroyed, so the content
			// view moves straight to the new child.
			getLocalActivityManager().destroyActivity(GOOGLEMAPS_ACTIVITY, true);

			// CURRENT_MAP is updated only after the switch, because until then it names the family
			// being left.
			CURRENT_MAP = mapMode;
			// Overlays are rebuilt only when the old intent carried Overlay true. The flags are
			// also stored in the new intent so a later restart in onStart keeps them.
			if (googleMapsIntent.getBooleanExtra("Overlay", false)) {
				openStreetMapIntent.putExtra("Overlay", true);
				openStreetMapIntent.putExtra("tour", tour);
				openStreetMapIntent.putExtra("multipleIcons", multipleIcons);
				getOpenStreetMapActivity().populateOverlays(true, multipleIcons);
			}

			getOpenStreetMapActivity().setMapMode(mapMode);

			// Start tracking
			if (gpsTracing) {
				getOpenStreetMapActivity().startTracking();
			}
		} else {

			// Switch to google maps
			OpenStreetMap currentMap = getOpenStreetMapActivity();
			// This branch mirrors the one above, going from the OpenStreetMap child to the
			// GoogleMaps child.
			googleMapsIntent.putExtra("zoomLevel", currentMap.getCurrentZoomLevel());
			googleMapsIntent.putExtra("latitude", currentMap.getCurrentLatitudeE6());
			googleMapsIntent.putExtra("longitude", currentMap.getCurrentLongitudeE6());
			// Parameter for populate route overlay
			boolean tour = openStreetMapIntent.getBooleanExtra("tour", false);
			boolean multipleIcons = openStreetMapIntent.getBooleanExtra("multipleIcons", true);
			boolean gpsTracing = openStreetMapIntent.getBooleanExtra("tracking", false);

			Window window = getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);
			setContentView(window.getDecorView());
			getLocalActivityManager().destroyActivity(OSM_ACTIVITY, true);

			CURRENT_MAP = mapMode;
			if (openStreetMapIntent.getBooleanExtra("Overlay", false)) {
				googleMapsIntent.putExtra("Overlay", true);
				googleMapsIntent.putExtra("tour", tour);
				googleMapsIntent.putExtra("multipleIcons", multipleIcons);
				getGoogleMapsActivity().populateOverlays(true, multipleIcons);
			}

			getGoogleMapsActivity().setMapMode(mapMode);

			// Start tracking
			if (gpsTracing) {
				getGoogleMapsActivity().startTracking();
			}
		}
	}

	/** The objects of the tab activity holding this group: its list, or its one object; none elsewhere. */
	public ArrayList<TourOrPoi> getTabObjects() {
		ArrayList<TourOrPoi> objects = new ArrayList<TourOrPoi>();
		// Each call returns a new list, so changing it does not touch the parent's list. With any
		// other parent, or none, the list is empty.
		if (getParent() instanceof DetailListTabActivity) {
			objects.addAll(((DetailListTabActivity) getParent()).getCurrentListElements());
		} else if (getParent() instanceof DetailsTabActivity && ((DetailsTabActivity) getParent()).getCurrentObjectData() != null) {
			objects.add(((DetailsTabActivity) getParent()).getCurrentObjectData());
		}
		return objects;
	}

	/**
	 * A map or AR tab chosen before its tab activity's objects arrived shows them once they have; a
	 * map child started later reads them itself.
	 */
	public static void showLoadedObjects(TabActivity tabs, boolean multipleIcons) {
		// Only the activity of the currently selected tab is updated; any other activity type is
		// ignored.
		Activity tab = tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
		if (tab instanceof MagnitudeActivity) {
			((MagnitudeActivity) tab).populateArView(multipleIcons);
		} else if (tab instanceof MapsGroup) {
			((MapsGroup) tab).populateOverlays(multipleIcons);
		}
	}

	/** The child showing the map, while the group is started, shows the tab's objects anew. */
	private void populateOverlays(boolean multipleIcons) {
		// The GoogleMaps child is asked first. When neither child is running, as between onStop
		// and onStart, nothing happens.
		if (getGoogleMapsActivity() != null) {
			getGoogleMapsActivity().populateOverlays(true, multipleIcons);
		} else if (getOpenStreetMapActivity() != null) {
			getOpenStreetMapActivity().populateOverlays(true, multipleIcons);
		}
	}

	/** The path of the tab's tour, or null: "tour" comes only from DetailsTabActivity, whose one object has its details. */
	public static String getTourGeometry(Intent intent, ArrayList<TourOrPoi> items) {
		// This needs a non-empty list and a tour flag of true, and returns null otherwise. The
		// first object is cast to DetailedTourOrPoi, so it must be one.
		return intent.getBooleanExtra("tour", false) && !items.isEmpty() ? ((DetailedTourOrPoi) items.get(0)).getGeometry() : null;
	}

	/**
	 * The markers of the objects that have coordinates, with the object's position as uid and, when
	 * multipleIcons, its category's icon; the positions of the others go to missingIndexes. Blocks:
	 * call it in the background.
	 */
	public static ArrayList<OverlayItem> createMarkers(Context context, ArrayList<TourOrPoi> items, boolean multipleIcons,
			Vector<Integer> missingIndexes) {
		OAApi api = OAApi.instance(context);
		ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
		for (int i = 0; i < items.size(); i++) {
			TourOrPoi item = items.get(i);
			// An item counts as lacking coordinates when either value is exactly 0.
			if (item.getLatitude() == 0 || item.getLongitude() == 0) {
				missingIndexes.add(i);
				continue;
			}
			// The uid is the index in items, not in markers. For items A, B without coordinates,
			// and C, the markers carry uids 0 and 2 and missingIndexes gets 1. missingIndexes is
			// appended to, never cleared, and without multipleIcons a marker keeps its default
			// drawable.
			OverlayItem marker = new OverlayItem(Integer.toString(i), item.getTitle(), "", new GeoPoint(item.getLatitude(), item.getLongitude()));
			if (multipleIcons) {
				marker.setMarker(new BitmapDrawable(context.getResources(), api.receiveARIcon(item.getCategoryid(),
						"tour".equals(item.getType()), item.getIconMapUrl())));
			}
			markers.add(marker);
		}
		return markers;
	}

	/** The points of a geometry of "longitude,latitude" pairs separated by spaces. */
	public static ArrayList<GeoPoint> readGeometry(String geometry) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		// Leading and trailing spaces are trimmed, and a run of spaces splits as one. Each pair
		// gives longitude first, so "11.5,47.2 11.6,47.3" yields latitude 47.2, longitude 11.5 and
		// latitude 47.3, longitude 11.6. An empty string, or a pair without a comma, throws.
		for (String point : geometry.trim().split(" +")) {
			String[] lonLat = point.split(",");
			points.add(new GeoPoint(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])));
		}
		return points;
	}

	/** A map child that shows the route being planned. */
	public interface RouteMap {
		void showMarker(OverlayItem marker);

		void showLeg(String geometry);
	}

	/** Shows the waypoints planned so far on the map. */
	public static void showRoute(RouteMap map) {
		// Only legs already stored on the waypoints are drawn; nothing is requested here.
		for (int i = 0; i < RoutingContainer.instance().getItemsSize(); i++) {
			showWaypoint(map, i);
		}
	}

	/** The numbered marker of waypoint i and, once known, the leg that leads to it. */
	private static void showWaypoint(RouteMap map, int i) {
		RoutingContainer.RoutingItem item = RoutingContainer.instance().getItem(i);
		// Markers are numbered from 1, so waypoint 0 is labelled "1". The leg stored on waypoint i
		// is the one from waypoint i-1, as addWaypoint requests it, so the first waypoint has
		// none.
		OverlayItem marker = new OverlayItem(Integer.toString(i + 1), "", new GeoPoint(item.getLatitude(), item.getLongitude()));
		marker.setMarker(createRoutingMarker(R.drawable.routing_marker, Integer.toString(i + 1)));
		map.showMarker(marker);
		if (item.getGeometry() != null) {
			map.showLeg(item.getGeometry());
		}
	}

	/**
	 * Adds a waypoint to the route and shows it; from the second on, the leg to it is asked of the
	 * routing server in the background, then shown too.
	 */
	public static void addWaypoint(final RouteMap map, double latitude, double longitude) {
		final RoutingContainer container = RoutingContainer.instance();
		container.addItem(latitude, longitude);
		// i is the index of the new waypoint and is captured as final, so the task works on this
		// waypoint even if more are added meanwhile.
		final int i = container.getItemsSize() - 1;
		showWaypoint(map, i);
		if (i > 0) {
			new AsyncTask<Object, Object, String>() {
				@Override
				protected String doInBackground(Object... params) {
					try {
						// The leg between the previous and the new waypoint is requested, then
						// read back from the new waypoint.
						Routing.requestLeg(container.getItem(i - 1), container.getItem(i));
						return container.getItem(i).getGeometry();
					} catch (Exception e) {
						// On any failure the error is logged and null is returned, so no leg is
						// drawn for this waypoint.
						Log.e(MapsGroup.class, "no route: " + e);
						return null;
					}
				}

				@Override
				protected void onPostExecute(String geometry) {
					// onPostExecute runs on the main thread, where the map can be drawn on.
					if (geometry != null) {
						map.showLeg(geometry);
					}
				}
			}.execute();
		}
	}

	/**
	 * The map button: offers mapModes. The child showing the map takes a mode it shows itself; for
	 * another one the children are toggled.
	 */
	public void showMapModes() {
		// The dialog is built on the outermost activity of the parent chain, because this group
		// may be embedded in a tab activity whose window is the one shown on screen.
		Activity top = this;
		while (top.getParent() != null) {
			top = top.getParent();
		}
		new AlertDialog.Builder(top).setItems(mapModes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a position in mapModes, and mapModesMap turns it into a mode constant.
				// A pick in the other family toggles the children. A pick in the same family, such
				// as the second MAP_OUTDOORACTIVE mode while the OpenStreetMap child is shown,
				// only sets CURRENT_MAP and the child's mode.
				int mapMode = mapModesMap.get(which);
				boolean google = mapMode == MAP_GOOGLE || mapMode == MAP_GOOGLE_SATELLITE;
				if (google != (CURRENT_MAP == MAP_GOOGLE || CURRENT_MAP == MAP_GOOGLE_SATELLITE)) {
					toggleMapActivities(mapMode);
					return;
				}
				CURRENT_MAP = mapMode;
				if (google) {
					getGoogleMapsActivity().setMapMode(mapMode);
				} else {
					getOpenStreetMapActivity().setMapMode(mapMode);
				}
			}
		}).show();
	}

	/** The ground distance that width pixels of a 256 pixel tile map show at a latitude and zoom level. */
	public static String getScaleText(double latitude, int zoomLevel, int width) {
		// 156543.034 is the ground width in metres of one pixel at zoom 0 on the equator for 256
		// pixel tiles. It halves with each zoom level and shrinks with the cosine of the latitude.
		// At latitude 0, zoom 10 and 100 pixels, 156543.034 / 1024 * 100 ≈ 15287 m, shown as "15.3
		// km"; at zoom 15 it is about 478 m.
		double meters = 156543.034 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoomLevel) * width;
		// Below 1000 m whole metres are shown. From 1000 m on, kilometres are shown with one
		// decimal in the default locale, so the separator may be a comma.
		return meters >= 1000 ? String.format("%.1f km", meters / 1000) : Math.round(meters) + " m";
	}

	/**
	 * Shows the routing manual. OK stores the checkbox as PREFERENCE_HIDE_MANUAL, which onCreate
	 * reads, so a ticked box keeps the manual from showing again; closing the dialog another way
	 * stores nothing.
	 */
	public void displayRoutingInfoDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.routing_info_dialog);
		dialog.setTitle(MyApplication.getAppContext().getString(R.string.Anleitung));

		final CheckBox checkBox = (CheckBox)dialog.findViewById(R.id.routing_info_dialog_checkbox);
		Button okButton = (Button)dialog.findViewById(R.id.routing_info_dialog_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes the preference synchronously before the dialog closes.
				getSharedPreferences(MapsGroup.MAP_PREFERENCES, MODE_PRIVATE).edit().putBoolean(MapsGroup.PREFERENCE_HIDE_MANUAL, checkBox.isChecked()).commit();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Draws text in white onto a copy of the given drawable and returns it set to the display's
	 * density.
	 */
	public static BitmapDrawable createRoutingMarker(int drawableId, String text){
		// The decoded bitmap is copied as a mutable ARGB_8888 bitmap, because a Canvas can only
		// draw into a mutable bitmap.
		Bitmap bp = BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		int density = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
		int fontSize;
		// The text size in pixels is 22 at low density, 30 at medium density, and 42 at any other
		// density.
		if(density == DisplayMetrics.DENSITY_LOW)
			fontSize = 22;
		else if(density  == DisplayMetrics.DENSITY_MEDIUM)
			fontSize = 30;
		else
			fontSize = 42;
		paint.setTextSize(fontSize);

		Canvas canvas	= new Canvas(bp);
		// Integer division happens before the float factor. For a 50 by 60 pixel bitmap the text
		// starts at x = 12 * 1.2 = 14.4, with its baseline at y = 20 * 2.1 = 42.
		canvas.drawText(text, bp.getWidth() / 4 * 1.2f, bp.getHeight() / 3 * 2.1f, paint);

		BitmapDrawable bpd = new BitmapDrawable(bp);
		// setTargetDensity makes the drawable scale by the display's density.
		bpd.setTargetDensity(MyApplication.getAppContext().getResources().getDisplayMetrics());
		return bpd;
	}
}
