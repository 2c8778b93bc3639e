/*
 * Shows a Google map inside the MapsGroup tab container and does one of three jobs, picked in
 * onCreate from the intent. It draws the markers, and for a tour the path, of the objects the tab
 * activity loaded; or it builds a route from tapped waypoints; or it keeps the map centred on the
 * own position. The inner MarkersOverlay draws markers and finds the tapped one to open a shared
 * balloon, while PathOverlay draws lines. MapsGroup does the shared work of reading objects,
 * building markers, parsing geometries and keeping the route, and route parts reach this map
 * through RouteMap's showMarker and showLeg.
 */
package de.mirorix.alpregio.Ferienland;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.OSMBalloonItemizedOverlay;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The Google Maps child of MapsGroup: map and satellite. Like OpenStreetMap it shows the markers of
 * its tab activity's list or object ("Overlay"), follows the own position ("tracking") or, in
 * ROUTING_MODE, takes the waypoints of a route.
 */
public class GoogleMaps extends MapActivity implements LocationListener, MapsGroup.RouteMap {

	private MyMapView mapView;
	private TextView mapScale;
	/**
	 * Replaced on each populateOverlays call; the previous one is only removed from the map when
	 * reset is true.
	 */
	private MarkersOverlay markersOverlay;
	/**
	 * The red tour path last drawn, or null when none was; populateOverlays(true, ...) removes it
	 * before drawing anew.
	 */
	private PathOverlay tourPath;
	/**
	 * Only set in routing mode; showMarker adds waypoints to its list.
	 */
	private MarkersOverlay routingMarkers;
	/**
	 * One balloon for the whole map, created on the first tap and then moved to each tapped
	 * marker.
	 */
	private BalloonOverlayView balloonView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_map);
		mapView = (MyMapView) findViewById(R.id.mapView);
		mapScale = (TextView) findViewById(R.id.mapScale);
		findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapsGroup) getParent()).showMapModes();
			}
		});

		// A map switched from OpenStreetMap keeps its centre and zoom.
		Intent intent = getIntent();
		// Latitude and longitude are microdegrees (E6 integers), as GeoPoint takes them; missing
		// extras fall back to the integer resources.
		mapView.getController().setZoom(intent.getIntExtra("zoomLevel", getResources().getInteger(R.integer.map_zoom)));
		mapView.getController().setCenter(new GeoPoint(intent.getIntExtra("latitude", getResources().getInteger(R.integer.map_latitude_e6)),
				intent.getIntExtra("longitude", getResources().getInteger(R.integer.map_longitude_e6))));

		// Exactly one of the three jobs runs, and Overlay wins if ROUTING_MODE is also set.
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

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer; this map never shows driving directions.
		return false;
	}

	public void setMapMode(int mapMode) {
		// Any mode other than MAP_GOOGLE_SATELLITE shows the plain map.
		mapView.setSatellite(mapMode == MapsGroup.MAP_GOOGLE_SATELLITE);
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
		// The centre latitude in degrees, e.g. 47123456 E6 gives 47.123456; the width is the
		// TextView's, which is 0 before layout.
		mapScale.setText(MapsGroup.getScaleText(getCurrentLatitudeE6() / 1E6, getCurrentZoomLevel(), mapScale.getWidth()));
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
	public void populateOverlays(final boolean reset, boolean multipleIcons) {
		if (reset) {
			// Only the path goes now; the old markers stay until the new ones are ready in
			// onPostExecute, so the map is never left without markers in between.
			mapView.getOverlays().remove(tourPath);
		}
		final ArrayList<TourOrPoi> items = ((MapsGroup) getParent()).getTabObjects();
		// Null when the objects give no tour geometry; then no path is drawn.
		String geometry = MapsGroup.getTourGeometry(getIntent(), items);
		if (geometry != null) {
			tourPath = showPath(geometry, Color.RED);
		}
		new AsyncTask<Boolean, Object, ArrayList<OverlayItem>>() {
			@Override
			protected ArrayList<OverlayItem> doInBackground(Boolean... multipleIcons) {
				// Built off the main thread and handed to onPostExecute; the fresh Vector goes to
				// createMarkers and is not read here afterwards.
				return MapsGroup.createMarkers(GoogleMaps.this, items, multipleIcons[0], new Vector<Integer>());
			}

			@Override
			protected void onPostExecute(ArrayList<OverlayItem> markers) {
				if (reset) {
					mapView.getOverlays().remove(markersOverlay);
				}
				// items is kept with the markers because onTap finds a marker's object by using
				// the marker's uid as an index into this list.
				markersOverlay = new MarkersOverlay(markers, items);
				mapView.getOverlays().add(markersOverlay);
				// An intent with a latitude extra already set the centre in onCreate; otherwise
				// the first marker becomes the centre.
				if (!markers.isEmpty() && !getIntent().hasExtra("latitude")) {
					mapView.getController().setCenter(toGeoPoint(markers.get(0).getPoint()));
				}
				mapView.invalidate();
			}
		}.execute(multipleIcons);
	}

	private static GeoPoint toGeoPoint(IGeoPoint point) {
		// osmdroid and Google Maps each have their own point type; both hold E6 integers, so the
		// values carry over unchanged.
		return new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
	}

	/** Markers standing on their points; with the objects they show, a tap on one opens its balloon. */
	private class MarkersOverlay extends Overlay {
		private final ArrayList<OverlayItem> markers;
		private final ArrayList<TourOrPoi> items;
		/**
		 * Used for every marker that carries no drawable of its own.
		 */
		private final Drawable defaultMarker = getResources().getDrawable(R.drawable.poidefault);

		MarkersOverlay(ArrayList<OverlayItem> markers, ArrayList<TourOrPoi> items) {
			this.markers = markers;
			this.items = items;
		}

		/** The marker's icon, or the default one, with its bottom centre on the marker's point. */
		private Drawable placeIcon(OverlayItem marker) {
			// Bounds are set on every call because pan and zoom move the pixels; a 20 by 30 icon
			// at pixel (100, 200) spans x 90 to 110 and y 170 to 200.
			Drawable icon = marker.getDrawable() != null ? marker.getDrawable() : defaultMarker;
			Point point = mapView.getProjection().toPixels(toGeoPoint(marker.getPoint()), null);
			int left = point.x - icon.getIntrinsicWidth() / 2;
			icon.setBounds(left, point.y - icon.getIntrinsicHeight(), left + icon.getIntrinsicWidth(), point.y);
			return icon;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Drawn in list order, so later markers lie on top of earlier ones.
			for (OverlayItem marker : markers) {
				placeIcon(marker).draw(canvas);
			}
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			Point tap = mapView.getProjection().toPixels(point, null);
			// Walks from the end so that the topmost of overlapping markers wins; with items null,
			// as for route markers, no tap is handled.
			for (int i = markers.size() - 1; i >= 0 && items != null; i--) {
				if (placeIcon(markers.get(i)).getBounds().contains(tap.x, tap.y)) {
					// The marker's uid must be its object's index in items, written as a decimal
					// string.
					showBalloon(markers.get(i), items.get(Integer.parseInt(markers.get(i).getUid())));
					return true;
				}
			}
			return false;
		}
	}

	/** Shows the marker's balloon; a tap on the balloon opens the object's details. */
	private void showBalloon(OverlayItem marker, final TourOrPoi item) {
		// BOTTOM_CENTER puts the balloon's lower middle on the marker's point.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, toGeoPoint(marker.getPoint()), MapView.LayoutParams.BOTTOM_CENTER);
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(this, 0, false);
			mapView.addView(balloonView, params);
		} else {
			balloonView.setLayoutParams(params);
		}
		balloonView.setData(marker);
		// The listener is set again on each call, so a tap on the balloon opens the object shown
		// last.
		balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OSMBalloonItemizedOverlay.openDetails(GoogleMaps.this, item);
			}
		});
	}

	/** A line through the points of a geometry. */
	private class PathOverlay extends Overlay {
		private final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		PathOverlay(String geometry, int color) {
			for (IGeoPoint point : MapsGroup.readGeometry(geometry)) {
				points.add(toGeoPoint(point));
			}
			paint.setColor(color);
			paint.setStrokeWidth(4);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Path path = new Path();
			// Projected anew at every draw, since pan and zoom move the pixels; the first point
			// starts the line and each next point extends it.
			for (GeoPoint point : points) {
				Point pixel = mapView.getProjection().toPixels(point, null);
				if (path.isEmpty()) {
					path.moveTo(pixel.x, pixel.y);
				} else {
					path.lineTo(pixel.x, pixel.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	private PathOverlay showPath(String geometry, int color) {
		PathOverlay path = new PathOverlay(geometry, color);
		mapView.getOverlays().add(path);
		mapView.invalidate();
		return path;
	}

	// -------------------------------------------------------------------
	// Own position
	// -------------------------------------------------------------------

	/** Keeps the map centred on the own position. */
	public void startTracking() {
		getIntent().putExtra("tracking", true);
		// Centres at once on the last known fix instead of waiting for the first update.
		if (LocationManagement.CURRENT_LOCATION != null) {
			onLocationChanged(LocationManagement.CURRENT_LOCATION);
		}
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			// Every provider, with at least 2000 ms and 5 m between updates; this activity is the
			// listener, which is why onDestroy removes it.
			locationManager.requestLocationUpdates(provider, 2000, 5, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Degrees to microdegrees, e.g. 47.123456 gives 47123456; the int cast cuts off rather
		// than rounds.
		mapView.getController().setCenter(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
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
		// Waypoint markers have no objects behind them, so items is null and tapping one never
		// opens a balloon.
		routingMarkers = new MarkersOverlay(new ArrayList<OverlayItem>(), null);
		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint point, MapView mapView) {
				// Every tap is consumed and handed to MapsGroup in degrees; the waypoint only
				// appears once it comes back through showMarker.
				MapsGroup.addWaypoint(GoogleMaps.this, point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
				return true;
			}
		});
		mapView.getOverlays().add(routingMarkers);
		// Called after both overlays are in place, because the stored route is drawn back through
		// showMarker and showLeg.
		MapsGroup.showRoute(this);
	}

	@Override
	public void showMarker(OverlayItem marker) {
		// Needs enableRoutingMode to have run; in the other modes routingMarkers is null.
		routingMarkers.markers.add(marker);
		mapView.invalidate();
	}

	@Override
	public void showLeg(String geometry) {
		// Each leg gets an overlay of its own, and none is removed here.
		showPath(geometry, Color.BLUE);
	}
}
