/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here. */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoomLevel;
	}

	public void setCenter(GeoPoint center) {
		mapView.center = center;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/** Zooms in one level; the stand-in keeps the centre where it is. */
	public boolean zoomInFixing(int x, int y) {
		int before = mapView.zoomLevel;
		return setZoom(before + 1) > before;
	}
}
