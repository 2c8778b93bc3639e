/*
 * Manages map markers for a list of tours or points of interest and shows a single shared balloon
 * when one is tapped. It owns an ItemizedIconOverlay that calls back into this listener. A single
 * tap fills the balloon with the item, anchors it at the item's point, adds it to the map view the
 * first time and reuses it afterwards, and pans the map there. Touches on the balloon's inner
 * region can then open a details tab activity for the matching item, with missingIndexes mapping
 * marker positions back to the item list.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Ferienland.DetailsTabActivity;
import de.mirorix.alpregio.Ferienland.R;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMBalloonItemizedOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

	private MapView mapView;

	private BalloonOverlayView balloonView;

	private View clickRegion;
	
	private int viewOffset;
	
	final MapController mc;
	
	private Drawable defaultMarker;
	
	private Activity activity;
	
	private ArrayList<OverlayItem> overlays;

	private ArrayList<TourOrPoi> items;
	
	private Vector<Integer> missingIndexes;
	
	private ItemizedIconOverlay<OverlayItem> iconsOverlay;

	/**
	 * rect is reused by every boundToHotspot call rather than allocated per marker.
	 */
	private final Rect rect;
	
	private boolean balloonClickable;
	
	public ItemizedIconOverlay<OverlayItem> getIconsOverlay(){
		return iconsOverlay;
	}
	
	public void setMissingIndexes(Vector<Integer> v){
		this.missingIndexes = v;
	}
	
	public OSMBalloonItemizedOverlay(Drawable defaultMarker, Activity context, MapView mapView,
			ArrayList<TourOrPoi> items, boolean balloonClickable) {
		this.activity = context;
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
		this.items = items;
		this.balloonClickable = balloonClickable;
		this.mc = mapView.getController();
		this.rect = new Rect();
		this.overlays = new ArrayList<OverlayItem>();
		this.viewOffset = 0;

		iconsOverlay = new ItemizedIconOverlay<OverlayItem>(context, overlays, this) {
			@Override
			protected synchronized Drawable boundToHotspot(final Drawable marker, final OverlayItem.HotspotPlace hotspot) {
				// no call to super
				final int markerWidth = marker.getIntrinsicWidth();
				final int markerHeight = marker.getIntrinsicHeight();
				// Bounds are the marker's intrinsic size, shifted so the hotspot sits at the
				// drawing point; a null hotspot means bottom center. Example: a 20x30 marker at
				// BOTTOM_CENTER gets bounds (-10,-30) to (10,0).
				rect.set(0, 0, 0 + markerWidth, 0 + markerHeight);

				final OverlayItem.HotspotPlace aHotspot;
				if (hotspot == null) {
					aHotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;
				} else {
					aHotspot = hotspot;
				}

				switch (aHotspot) {
				case CENTER:
					rect.offset(-markerWidth / 2, -markerHeight / 2);
					break;
				case BOTTOM_CENTER:
					rect.offset(-markerWidth / 2, -markerHeight);
					break;
				case TOP_CENTER:
					rect.offset(-markerWidth / 2, 0);
					break;
				case RIGHT_CENTER:
					rect.offset(-markerWidth, -markerHeight / 2);
					break;
				case LEFT_CENTER:
					rect.offset(0, -markerHeight / 2);
					break;
				case UPPER_RIGHT_CORNER:
					rect.offset(-markerWidth, 0);
					break;
				case LOWER_RIGHT_CORNER:
					rect.offset(-markerWidth, -markerHeight);
					break;
				case UPPER_LEFT_CORNER:
					rect.offset(0, 0);
					break;
				case LOWER_LEFT_CORNER:
					rect.offset(0, -markerHeight);
					break;
				default:
					break;
				}

				marker.setBounds(rect);
				return marker;
			}
		};
	}

	public boolean addItem(OverlayItem item) {
		// Items without their own drawable get the shared default marker before being added.
		if (item.getDrawable() == null) {
			item.setMarker(defaultMarker);
		}
		return iconsOverlay.addItem(item);
	}

	public void setBalloonBottomOffset(int offset) {
		viewOffset = offset;
	}

	@Override
	public boolean onItemLongPress(int index, OverlayItem item) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(int index, OverlayItem item) {
		final GeoPoint point = item.getPoint();

		boolean isRecycled = false;
		if (balloonView == null) {
			// The balloon is built once and registered with the map view, which must be a
			// MyOSMMapView for the cast, so that each draw re-lays it out; its background alpha is
			// set to 220 of 255.
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset, false);
			((MyOSMMapView) mapView).setBalloonViewPointer(balloonView);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
			((LinearLayout)clickRegion.getParent()).getBackground().setAlpha(220);
		} else {
			isRecycled = true;
		}
		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// Other balloons are checked only if the map holds more than one overlay.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}

		balloonView.setData(iconsOverlay.getItem(index));

		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
		    MapView.LayoutParams.WRAP_CONTENT,
		    point,
		    MapView.LayoutParams.BOTTOM_CENTER,
		    0,
		    0);

		setBalloonTouchListener(index);

		balloonView.setVisibility(View.VISIBLE);

		// A reused balloon is already a child of the map view, so only its params change; adding
		// it again would fail, since a view can have only one parent.
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}

		mc.animateTo(point);

		return true;
	}
	
	public void hideBalloon(){
		if(balloonView != null){
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides this overlay's own balloon once for each other ItemizedIconOverlay found in the list.
	 */
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay o : overlays) {
			if (o instanceof ItemizedIconOverlay) {
				if (o != iconsOverlay) {
					this.hideBalloon();
				}
			}
		}

	}
	
	private void setBalloonTouchListener(final int thisIndex) {
		// Because getClass() is the runtime class, a subclass that does not redeclare onBalloonTap
		// makes the lookup throw NoSuchMethodException, and the balloon then gets no touch
		// listener.
		try {
			// only attach the listener if onBalloonTap is declared by this class
			this.getClass().getDeclaredMethod("onBalloonTap", int.class);

			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					View l = (View) v.getParent();
					View main = l.findViewById(R.id.balloon_main_layout);
					Drawable imageButtonBackground = main.getBackground();
					boolean handled;
					// Down shows the pressed state on the main layout's background, up clears it
					// and opens the item; other actions such as move return false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = { android.R.attr.state_pressed };
						if (imageButtonBackground.setState(states)) {
							imageButtonBackground.invalidateSelf();
						}
						handled = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int[] states = new int[] {};
						if (imageButtonBackground.setState(states)) {
							imageButtonBackground.invalidateSelf();
						}
						OSMBalloonItemizedOverlay.this.onBalloonTap(thisIndex);
						handled = true;
					} else {
						handled = false;
					}
					return handled;
				}
			});
		} catch (SecurityException e) {
			Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
			return;
		} catch (NoSuchMethodException e) {

		}
	}

	// opens the details of the tapped item
	protected boolean onBalloonTap(int index) {
		
		if(balloonClickable){
			// Maps the overlay index back to an index into items. missingIndexes must hold, in
			// ascending order, the item positions that have no marker. Example: missing [1,
			// 3], index 2 gives itemIndex 2 + 2 = 4.
			int itemIndex = 0;
			if (missingIndexes != null) {
				for (int i = 0; i < missingIndexes.size(); i++) {
					if (missingIndexes.elementAt(i) > index + itemIndex){
						break;
					}
					itemIndex++;
				}
				itemIndex += index;
			} else {
				itemIndex = index;
			}
	
			TourOrPoi details = items.get(itemIndex);
			openDetails(activity, details);
		}

		return true;
	}

	/** Opens the details of an object on the map of a MapsGroup in a tab activity, as a balloon tap does. */
	public static void openDetails(Activity activity, TourOrPoi details) {
		// Reads the tour flag from the calling activity's intent; a details activity is started
		// unless the activity sits two levels under a DetailsTabActivity and the flag is false.
		// getParent().getParent() needs the activity nested two levels deep, else a
		// NullPointerException follows.
		boolean tour = activity.getIntent().getBooleanExtra("tour",false);
		Activity parent = activity.getParent().getParent();

		if (!(parent instanceof DetailsTabActivity) || tour) {
			String type = details.getType();
			String objectId = details.getId();
			boolean tourFlag = false;
			// Only the type "tour" sets the touren extra to true.
			if (type.equals("tour")){
				tourFlag = true;
			}
			String headerText = details.getTitle();
			
			Intent intent = new Intent(activity, DetailsTabActivity.class);
			intent.putExtra("headerText", headerText);
			intent.putExtra("touren", tourFlag);
			intent.putExtra("objectId", objectId);
			// CASE defaults to 1 when absent and is passed through; only case 4 also forwards
			// topicUrl.
			int thisCase = activity.getIntent().getIntExtra("CASE", 1);
			intent.putExtra("CASE", thisCase);
			if(thisCase == 4){
				intent.putExtra("topicUrl", activity.getIntent().getStringExtra("topicUrl"));
				
			}
			activity.startActivity(intent);
		}
	}

}
