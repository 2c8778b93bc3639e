/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here:
 * a plain view that keeps centre, zoom and satellite state and draws no map. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows its state as text on a plain background: beige for the map, dark green for satellite. */
public class MapView extends View {
	int zoomLevel = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private boolean satellite;
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
	}

	public MapController getController() {
		return controller;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(240, 234, 214));
		paint.setColor(satellite ? Color.WHITE : Color.BLACK);
		canvas.drawText((satellite ? "Google Maps Satellit" : "Google Maps") + " (Platzhalter)", 20, getHeight() / 2f, paint);
		canvas.drawText(center.getLatitudeE6() / 1E6 + ", " + center.getLongitudeE6() / 1E6 + "  Zoom " + zoomLevel,
				20, getHeight() / 2f + paint.getFontSpacing(), paint);
	}
}
