/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that is not rebuilt here:
 * a plain view that keeps centre, zoom and satellite state and draws no map; it draws its overlays,
 * passes taps on to them and places its child views at their points. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Shows its state as text on a plain background: beige for the map, dark green for satellite. */
public class MapView extends ViewGroup {
	int zoomLevel = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private boolean satellite;
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private float downX, downY;

	/** Web Mercator: the world is 256 pixels wide at zoom 0, and the centre is in the middle of the view. */
	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			out = out == null ? new Point() : out;
			out.set((int) Math.round(x(in) - x(center) + getWidth() / 2.0), (int) Math.round(y(in) - y(center) + getHeight() / 2.0));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double longitude = (x - getWidth() / 2.0 + x(center)) / worldSize() * 360 - 180;
			double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y - getHeight() / 2.0 + y(center)) / worldSize()))));
			return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
		}

		private double worldSize() {
			return 256 * Math.pow(2, zoomLevel);
		}

		private double x(GeoPoint point) {
			return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
		}

		private double y(GeoPoint point) {
			double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
			return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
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

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(240, 234, 214));
		paint.setColor(satellite ? Color.WHITE : Color.BLACK);
		canvas.drawText((satellite ? "Google Maps Satellit" : "Google Maps") + " (Platzhalter)", 20, getHeight() / 2f, paint);
		canvas.drawText(center.getLatitudeE6() / 1E6 + ", " + center.getLongitudeE6() / 1E6 + "  Zoom " + zoomLevel,
				20, getHeight() / 2f + paint.getFontSpacing(), paint);
		for (Overlay overlay : overlays) {
			// Each overlay is drawn once with shadow false, whereas Google Maps called draw twice
			// per frame, first with shadow true.
			overlay.draw(canvas, this, false);
		}
	}

	/** A touch that ends where it began is a tap: the overlays get it, the last added first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		// Every event is consumed, but drags never move the centre, whereas the Google Maps
		// MapView panned on a drag.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Each child stands with its bottom centre on its point, the one alignment the app uses. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Point point = projection.toPixels(((LayoutParams) child.getLayoutParams()).point, null);
			int x = point.x - child.getMeasuredWidth() / 2;
			child.layout(x, point.y - child.getMeasuredHeight(), x + child.getMeasuredWidth(), point.y);
		}
	}

	/** Places a child view at a point of the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;
		public GeoPoint point;
		/**
		 * alignment is stored but never read: onLayout always puts the bottom centre on the point,
		 * whereas Google Maps honoured each alignment.
		 */
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
