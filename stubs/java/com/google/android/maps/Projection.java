/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here. */
package com.google.android.maps;

import android.graphics.Point;

/** Turns points of the map into pixels of the view and back. */
public interface Projection {
	/**
	 * Lacks metersToEquatorPixels, which the Google Maps interface also declares.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
