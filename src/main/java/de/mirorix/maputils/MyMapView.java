/*
 * Adds double-tap zoom to the Google map view and tells the hosting GoogleMaps activity when the
 * zoom level changes so it can recompute its scale; the context must be that activity, or the cast
 * in the constructor fails.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.mirorix.alpregio.Ferienland.GoogleMaps;

public class MyMapView extends MapView{
	
	private GoogleMaps parent;
	private long lastTouchTime = 0;
	private int oldZoomLevel = -1;
	private static final int DOUBLETAP_THRESHOLD = 250;
	private MapController mapController;
	
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapController = this.getController();
		parent = (GoogleMaps)context;
	}

	public boolean onTouchEvent (MotionEvent ev){
		if(ev.getAction()==MotionEvent.ACTION_DOWN) {
	        long thisTime = System.currentTimeMillis();
	        // Two downs less than 250 ms apart count as a double tap; resetting lastTouchTime to 0
	        // stops a third quick tap from zooming again.
	        if (thisTime - lastTouchTime < DOUBLETAP_THRESHOLD) {
	        	mapController.zoomInFixing((int)ev.getX(),(int)ev.getY());
	        	// Double tap
	            lastTouchTime = 0;
	        } else {
	            // Too slow
	        	lastTouchTime = thisTime;
	        }
	    }
		return super.onTouchEvent(ev);
	}
	
	public void dispatchDraw (Canvas canvas){
		super.dispatchDraw(canvas);
		// oldZoomLevel starts at -1, so the first draw always computes the scale.
		if(getZoomLevel()!=oldZoomLevel){
			oldZoomLevel = getZoomLevel();
			parent.calculateAndsetMapScale();
		}
	}

	
}
