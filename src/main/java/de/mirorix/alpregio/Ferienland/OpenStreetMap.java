/*
 * Hosts an osmdroid map inside MapsGroup and picks its mode from intent extras at creation:
 * markers of the tab's objects, route planning, or following the device position. Markers are
 * built in a background task and then replace the previous overlay; tour paths and route legs go
 * through showPath. In routing mode, taps become waypoints via MapsGroup, which draws the route
 * back through the RouteMap methods showMarker and showLeg. enableSavingMode downloads every tile
 * of the visible area into the file cache and records the area with OfflineSettingsActivity.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMBalloonItemizedOverlay;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * The OpenStreetMap child of MapsGroup: outdooractive summer and winter maps and Swiss topo. It
 * shows the markers of its tab activity's list or object ("Overlay"), follows the own position
 * ("tracking") or, in ROUTING_MODE, takes the waypoints of a route.
 */
public class OpenStreetMap extends Activity implements LocationListener, MapsGroup.RouteMap {

	/**
	 * Custom map view; its setMapMode is the hook MapsGroup uses to switch the tile source.
	 */
	private MyOSMMapView mapView;
	private TextView mapScale;
	/**
	 * The last marker overlay, kept so a reset can remove its icons; null until the first
	 * PopulateOverlaysTask finishes.
	 */
	private OSMBalloonItemizedOverlay balloonOverlay;
	/**
	 * The red tour path, kept so a reset can take it off the map.
	 */
	private PathOverlay tourPath;
	/**
	 * Set only by enableRoutingMode, so showMarker needs routing mode to have been entered first.
	 */
	private ItemizedIconOverlay<OverlayItem> routingMarkers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.osm_map);
		mapView = (MyOSMMapView) findViewById(R.id.mapView);
		mapScale = (TextView) findViewById(R.id.mapScale);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapsGroup) getParent()).showMapModes();
			}
		});

		// A map switched from Google Maps keeps its centre and zoom.
		Intent intent = getIntent();
		// Resource defaults apply when the intent carries no position; the latitude and longitude
		// extras are microdegree ints.
		mapView.getController().setZoom(intent.getIntExtra("zoomLevel", getResources().getInteger(R.integer.map_zoom)));
		mapView.getController().setCenter(new GeoPoint(intent.getIntExtra("latitude", getResources().getInteger(R.integer.map_latitude_e6)),
				intent.getIntExtra("longitude", getResources().getInteger(R.integer.map_longitude_e6))));

		// Overlay wins over ROUTING_MODE, and tracking runs only when neither extra is set.
		if (intent.getBooleanExtra("Overlay", false)) {
			populateOverlays(false, intent.getBooleanExtra("multipleIcons", true));
		} else if (intent.getBooleanExtra("ROUTING_MODE", false)) {
			enableRoutingMode();
		} else {
			startTracking();
		}
	}

	@Override
	public void onDestroy() {
		((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	public void setMapMode(int mapMode) {
		mapView.setMapMode(mapMode);
	}

	public int getCurrentZoomLevel() {
		return mapView.getZoomLevel();
	}

	public int getCurrentLatitudeE6() {
		return mapView.getMapCenter().getLatitudeE6();
	}

	public int getCurrentLongitudeE6() {
		return mapView.getMapCenter().getLongitudeE6();
	}

	public void calculateAndsetMapScale() {
		// The latitude is converted to degrees because the ground size of a pixel depends on it,
		// as well as on the zoom and the label width.
		mapScale.setText(MapsGroup.getScaleText(getCurrentLatitudeE6() / 1E6, getCurrentZoomLevel(), mapScale.getWidth()));
	}

	// -------------------------------------------------------------------
	// Offline
	// -------------------------------------------------------------------

	/**
	 * Offers to keep the shown area for offline use: its tiles of every zoom level of the tile
	 * source, after the user has seen the estimated size.
	 */
	public void enableSavingMode() {
		final BoundingBoxE6 area = mapView.getBoundingBox();
		final ITileSource source = mapView.getTileProvider().getTileSource();
		// The tiles span every zoom level of the source, so each extra level adds about four times
		// the tiles of the one before.
		final ArrayList<MapTile> tiles = OfflineSettingsActivity.getTiles(area, source.getMinimumZoomLevel(),
				source.getMaximumZoomLevel());
		// The dialog is built on the parent because this activity runs inside MapsGroup. The
		// estimate is count times tileSizeInBytes over 1048576, e.g. 2000 tiles at 20000 bytes
		// show about 38.1 MB.
		new AlertDialog.Builder(getParent()).setTitle(R.string.Karte_offline_speichern)
				.setMessage(getString(R.string.Kartenausschnitt_speichern, tiles.size(),
						tiles.size() * MyOSMMapView.tileSizeInBytes / 1048576.0))
				.setPositiveButton(R.string.Speichern, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SaveTilesTask(area, source, tiles).execute();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Downloads the tiles into osmdroid's file cache, then records the area. */
	private class SaveTilesTask extends AsyncTask<Object, Object, Long> {
		private final BoundingBoxE6 area;
		private final ITileSource source;
		private final ArrayList<MapTile> tiles;

		SaveTilesTask(BoundingBoxE6 area, ITileSource source, ArrayList<MapTile> tiles) {
			this.area = area;
			this.source = source;
			this.tiles = tiles;
		}

		@Override
		protected Long doInBackground(Object... params) {
			long bytes = 0;
			for (MapTile tile : tiles) {
				// The file is named by source.name(), the same name the record stores, so
				// OfflineSettingsActivity finds the same files to delete.
				File file = OfflineSettingsActivity.getTileFile(source.name(), tile);
				try {
					OAApi.downloadToFile(((OnlineTileSourceBase) source).getTileURLString(tile), file);
					// The real file size is summed, so the record holds downloaded bytes rather
					// than the estimate; a failed tile adds nothing and the loop goes on.
					bytes += file.length();
				} catch (IOException e) {
					Log.e(getClass(), "tile " + tile + " not saved: " + e);
				}
			}
			// The area is recorded even if some or all tiles failed.
			return bytes;
		}

		@Override
		protected void onPostExecute(Long bytes) {
			try {
				JSONObject record = new JSONObject();
				// The current date and time in the default locale format become the name shown in
				// the offline list.
				record.put("name", DateFormat.getDateTimeInstance().format(new Date()));
				record.put("source", source.name());
				record.put("north", area.getLatNorthE6());
				record.put("east", area.getLonEastE6());
				record.put("south", area.getLatSouthE6());
				record.put("west", area.getLonWestE6());
				// The zoom range is stored so a deletion recomputes exactly the tiles that
				// getTiles produced here.
				record.put("minZoom", source.getMinimumZoomLevel());
				record.put("maxZoom", source.getMaximumZoomLevel());
				record.put("bytes", bytes);
				// onPostExecute runs on the main thread, so the activity serves as the context for
				// the preferences.
				OfflineSettingsActivity.addArea(OpenStreetMap.this, record);
				Toast.makeText(OpenStreetMap.this, R.string.Gespeichert, Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				Log.e(getClass(), "area not recorded: " + e);
			}
		}
	}

	// -------------------------------------------------------------------
	// Markers
	// -------------------------------------------------------------------

	/**
	 * Shows the objects of the tab activity that holds the MapsGroup: markers with balloons, and for
	 * a tour ("tour") its path.
	 * 
	 * @param reset
	 *            replace the markers and path shown before
	 * @param multipleIcons
	 *            each object with its category's icon, else the default marker
	 */
	public void populateOverlays(boolean reset, boolean multipleIcons) {
		// Only the path is removed here; the old markers stay until the task's onPostExecute has
		// new ones ready.
		if (reset) {
			mapView.getOverlays().remove(tourPath);
		}
		ArrayList<TourOrPoi> items = ((MapsGroup) getParent()).getTabObjects();
		// Null means no tour geometry, in which case no path is drawn.
		String geometry = MapsGroup.getTourGeometry(getIntent(), items);
		if (geometry != null) {
			tourPath = showPath(geometry, Color.RED);
		}
		// Marker creation runs in the background because it can load icons for every object.
		new PopulateOverlaysTask(items, reset, multipleIcons).execute();
	}

	private class PopulateOverlaysTask extends AsyncTask<Object, Object, ArrayList<OverlayItem>> {
		private final ArrayList<TourOrPoi> items;
		private final boolean reset;
		private final boolean multipleIcons;
		/**
		 * Filled by createMarkers in the background and handed to the balloon overlay in
		 * onPostExecute.
		 */
		private final Vector<Integer> missingIndexes = new Vector<Integer>();

		/** The tasks run one after another, so a reset replaces the markers of any task before it. */
		PopulateOverlaysTask(ArrayList<TourOrPoi> items, boolean reset, boolean multipleIcons) {
			this.items = items;
			this.reset = reset;
			this.multipleIcons = multipleIcons;
		}

		@Override
		protected ArrayList<OverlayItem> doInBackground(Object... params) {
			return MapsGroup.createMarkers(OpenStreetMap.this, items, multipleIcons, missingIndexes);
		}

		@Override
		protected void onPostExecute(ArrayList<OverlayItem> markers) {
			// balloonOverlay is null before the first task, so there is nothing to remove then.
			if (reset && balloonOverlay != null) {
				mapView.getOverlays().remove(balloonOverlay.getIconsOverlay());
			}
			balloonOverlay = new OSMBalloonItemizedOverlay(getResources().getDrawable(R.drawable.poidefault),
					OpenStreetMap.this, mapView, items, true);
			balloonOverlay.setMissingIndexes(missingIndexes);
			for (OverlayItem marker : markers) {
				balloonOverlay.addItem(marker);
			}
			mapView.getOverlays().add(balloonOverlay.getIconsOverlay());
			// Centres on the first marker only when the intent gave no position, so a map switched
			// from Google Maps keeps its view.
			if (!markers.isEmpty() && !getIntent().hasExtra("latitude")) {
				mapView.getController().setCenter(markers.get(0).getPoint());
			}
			mapView.invalidate();
		}
	}

	/** Draws a geometry of "longitude,latitude" points separated by spaces. */
	private PathOverlay showPath(String geometry, int color) {
		PathOverlay path = new PathOverlay(color, this);
		// A 4 px stroke, the same for tour paths and route legs.
		path.getPaint().setStrokeWidth(4);
		for (GeoPoint point : MapsGroup.readGeometry(geometry)) {
			path.addPoint(point);
		}
		mapView.getOverlays().add(path);
		mapView.invalidate();
		return path;
	}

	// -------------------------------------------------------------------
	// Own position
	// -------------------------------------------------------------------

	/** Keeps the map centred on the own position. */
	public void startTracking() {
		// Records the mode in this activity's intent extras, where any reader of the intent can
		// see it.
		getIntent().putExtra("tracking", true);
		if (LocationManagement.CURRENT_LOCATION != null) {
			// The last known position centres the map at once instead of waiting for the first
			// update.
			onLocationChanged(LocationManagement.CURRENT_LOCATION);
		}
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			// Every provider is asked for updates at most every 2000 ms and every 5 m, and each
			// update recentres the map.
			locationManager.requestLocationUpdates(provider, 2000, 5, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix recentres the map, so a pan by the user lasts only until the next update.
		mapView.getController().setCenter(new GeoPoint(location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	// -------------------------------------------------------------------
	// Route planner
	// -------------------------------------------------------------------

	/** A tap on the map adds a waypoint; the waypoints and legs planned so far are shown again. */
	private void enableRoutingMode() {
		// Both gesture callbacks return false, so taps on waypoint markers are not consumed by
		// this overlay.
		routingMarkers = new ItemizedIconOverlay<OverlayItem>(this, new ArrayList<OverlayItem>(),
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				});
		// An overlay that draws nothing and only turns single taps into waypoints.
		mapView.getOverlays().add(new Overlay(this) {
			@Override
			protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
				// Screen pixels become a GeoPoint; microdegrees over 1E6 give degrees, e.g.
				// 47123456 becomes 47.123456.
				GeoPoint point = (GeoPoint) mapView.getProjection().fromPixels(e.getX(), e.getY());
				MapsGroup.addWaypoint(OpenStreetMap.this, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
				// Returning true consumes the tap so it is not handled again.
				return true;
			}
		});
		mapView.getOverlays().add(routingMarkers);
		// The route planned so far comes back through showMarker and showLeg below.
		MapsGroup.showRoute(this);
	}

	@Override
	public void showMarker(OverlayItem marker) {
		// routingMarkers exists only in routing mode; invalidate redraws the map with the new
		// marker.
		routingMarkers.addItem(marker);
		mapView.invalidate();
	}

	@Override
	public void showLeg(String geometry) {
		// Legs are blue to tell them from the red tour path.
		showPath(geometry, Color.BLUE);
	}
}
