/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here. */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map that may take taps. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns whether the tap was taken. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
