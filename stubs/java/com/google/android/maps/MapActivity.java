/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here. */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
