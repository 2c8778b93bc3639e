package de.mirorix.alpregio.Ferienland;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;

import de.mirorix.maputils.MyMapView;
import de.mirorix.objects.TourOrPoi;

/**
 * The Google Maps child of MapsGroup: map and satellite. With "Overlay" it centres on the objects
 * of its tab activity; else it follows the own position.
 */
public class GoogleMaps extends MapActivity implements LocationListener {

	private MyMapView mapView;
	private TextView mapScale;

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
		mapView.getController().setZoom(intent.getIntExtra("zoomLevel", getResources().getInteger(R.integer.map_zoom)));
		mapView.getController().setCenter(new GeoPoint(intent.getIntExtra("latitude", getResources().getInteger(R.integer.map_latitude_e6)),
				intent.getIntExtra("longitude", getResources().getInteger(R.integer.map_longitude_e6))));

		if (intent.getBooleanExtra("Overlay", false)) {
			populateOverlays(false, intent.getBooleanExtra("multipleIcons", true));
		} else if (!intent.getBooleanExtra("ROUTING_MODE", false)) {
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
		return false;
	}

	public void setMapMode(int mapMode) {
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
		mapScale.setText(MapsGroup.getScaleText(getCurrentLatitudeE6() / 1E6, getCurrentZoomLevel(), mapScale.getWidth()));
	}

	/**
	 * Centres the map on the first object of the tab activity that has coordinates, unless the map
	 * came with a position of its own.
	 */
	public void populateOverlays(boolean reset, boolean multipleIcons) {
		if (getIntent().hasExtra("latitude")) {
			return;
		}
		for (TourOrPoi item : ((MapsGroup) getParent()).getTabObjects()) {
			if (item.getLatitude() != 0 && item.getLongitude() != 0) {
				mapView.getController().setCenter(new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6)));
				break;
			}
		}
	}

	/** Keeps the map centred on the own position. */
	public void startTracking() {
		getIntent().putExtra("tracking", true);
		if (LocationManagement.CURRENT_LOCATION != null) {
			onLocationChanged(LocationManagement.CURRENT_LOCATION);
		}
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			locationManager.requestLocationUpdates(provider, 2000, 5, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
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
}
