/*
 * Sets up an osmdroid map view whose tile source follows the app's map mode: summer, winter or
 * SwissTopo tiles. When Swiss maps are enabled, summer mode lays the summer tiles as a separate
 * tiles overlay above a SwissTopo base. The constructor builds the three XY tile sources, then
 * applies MapsGroup.CURRENT_MAP through setMapMode, which can be called again later to switch
 * modes. Each draw checks the zoom level, asks the hosting OpenStreetMap activity to recompute its
 * scale, and re-lays out any balloon view that the balloon overlay has registered.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Ferienland.AppProperties;
import de.mirorix.alpregio.Ferienland.MapsGroup;
import de.mirorix.alpregio.Ferienland.MyApplication;
import de.mirorix.alpregio.Ferienland.OpenStreetMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class MyOSMMapView extends MapView {
	public static final String OATileSourceName = "OUTDOORACTIVE_SUMMER";
	public static final String OAWinterTileSourceName = "OUTDOORACTIVE_WINTER";
	public static final String SwissTopoTileSourceName = "SWISSTOPO";
	public static final String[] OATileSourceBaseUrl = { "http://s0.maptiles.example/mobile/map/", "http://s1.maptiles.example/mobile/map/",
			"http://s2.maptiles.example/mobile/map/", "http://s3.maptiles.example/mobile/map/" };
	public static final String[] OAWinterTileSourceBaseUrl = { "http://s0.maptiles.example/winter/partner/", "http://s1.maptiles.example/winter/partner/",
			"http://s2.maptiles.example/winter/partner/", "http://s3.maptiles.example/winter/partner/" };
	public static final String[] SwissTopoTileSourceBaseUrl = { "http://s0.maptiles.example/ch/topo/", "http://s1.maptiles.example/ch/topo/",
			"http://s2.maptiles.example/ch/topo/", "http://s3.maptiles.example/ch/topo/" };
	public static final long tileSizeInBytes = 35480;
	private BalloonOverlayView balloonView;
	private int oldZoomLevel = -1;
	private OpenStreetMap parent;
	private XYTileSource OATileSource;
	private XYTileSource OAWinterTileSource;
	private XYTileSource SwissTopoTileSource;
	private TilesOverlay tilesOverlay;

	protected MyOSMMapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase aTileProvider, Handler tileRequestCompleteHandler,
			AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, attrs);
	}

	public MyOSMMapView(Context context, AttributeSet attrs) {
		// The base view gets 256-pixel tiles and a MyMapTileProviderBasic built from the layout's
		// tilesource attribute; the context must be an OpenStreetMap activity for the cast on the
		// next line.
		super(context, 256, new DefaultResourceProxyImpl(context), new MyMapTileProviderBasic(context, getTileSourceFromAttributes(attrs)), null, attrs);
		parent = (OpenStreetMap) context;
		// All three sources use 256-pixel PNG tiles from zoom 10 to 17, except winter, which stops
		// at 16.
		OATileSource = new XYTileSource(OATileSourceName, ResourceProxy.string.online_mode, 10, 17, 256, ".png", OATileSourceBaseUrl);
		OAWinterTileSource = new XYTileSource(OAWinterTileSourceName, ResourceProxy.string.online_mode, 10, 16, 256, ".png", OAWinterTileSourceBaseUrl);
		SwissTopoTileSource = new XYTileSource(SwissTopoTileSourceName, ResourceProxy.string.online_mode, 10, 17, 256, ".png", SwissTopoTileSourceBaseUrl);
		// setMapMode must run after the sources are built, since it hands them to setTileSource.
		setMapMode(MapsGroup.CURRENT_MAP);
	}

	/**
	 * Reads the optional tilesource and style attributes from the layout; an unknown tile source
	 * name is logged and the default source kept, and a style is applied only to styled sources.
	 */
	private static ITileSource getTileSourceFromAttributes(final AttributeSet aAttributeSet) {
		ITileSource tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
		if (aAttributeSet != null) {
			final String tileSourceString = aAttributeSet.getAttributeValue(null, "tilesource");
			if (tileSourceString != null) {
				try {
					tileSource = TileSourceFactory.getTileSource(tileSourceString);
				}
				catch (final IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		if (aAttributeSet != null) {
			if (tileSource instanceof IStyledTileSource<?>) {
				final String style = aAttributeSet.getAttributeValue(null, "style");
				if (style != null) {
					((IStyledTileSource<?>) tileSource).setStyle(style);
				}
			}
		}
		return tileSource;
	}

	public void setBalloonViewPointer(BalloonOverlayView balloonView) {
		this.balloonView = balloonView;
	}

	public void setMapMode(int mapmode) {
		// Mode 0: if Swiss maps are enabled, SwissTopo is the base and the summer tiles are added
		// once as an overlay; otherwise summer tiles only. Modes 1 (winter) and 4 (SwissTopo
		// alone) remove the overlay and detach its tile provider. Any other mode changes nothing.
		if (mapmode == MapsGroup.MAP_OUTDOORACTIVE_SUMMER) {
			if (AppProperties.includeSwissTopoMap()) {
				setTileSource(SwissTopoTileSource);
				// The overlay is created only when the current tilesOverlay is not on the map,
				// which includes the first call when it is still null, so repeated summer calls
				// don't stack overlays.
				if (!getOverlays().contains(tilesOverlay)) {
					addTilesOverlay(OATileSource);
				}
			} else {
				setTileSource(OATileSource);
			}
		} else if (mapmode == MapsGroup.MAP_OUTDOORACTIVE_WINTER) {
			// onDetach runs only while the overlay is on the map; remove with a null or absent
			// overlay leaves the list unchanged.
			if (hasTilesOverlay()) { tilesOverlay.onDetach(this); }
			getOverlays().remove(tilesOverlay);
			setTileSource(OAWinterTileSource);
		}
		else if (mapmode == MapsGroup.MAP_SWISSTOPO) {
			Log.e("TEST", getOverlays().size()+" ");
			if (hasTilesOverlay()) { tilesOverlay.onDetach(this); }
			getOverlays().remove(tilesOverlay);
			Log.e("TEST", getOverlays().size()+" ");
			setTileSource(SwissTopoTileSource);
		}
	}

	public boolean hasTilesOverlay() {
		if (tilesOverlay != null) {
			return getOverlays().contains(tilesOverlay);
		} else {
			return false;
		}
	}

	/**
	 * The overlay gets its own MapTileProviderBasic on the application context, separate from the
	 * view's provider, and index 0 puts it first in the overlay list so later overlays such as
	 * markers draw over it.
	 */
	private void addTilesOverlay(ITileSource tileSource) {
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(MyApplication.getAppContext());
		tileProvider.setTileSource(tileSource);
		tilesOverlay = new TilesOverlay(tileProvider, MyApplication.getAppContext());
		getOverlays().add(0, tilesOverlay);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (getZoomLevel() != oldZoomLevel) {
			oldZoomLevel = getZoomLevel();
			parent.calculateAndsetMapScale();
		}

		/*
		 * reset the balloon's layout params on every draw
		 */
		if (balloonView != null) {
			// Setting the same params again makes the balloon request a new layout, so it is
			// repositioned after the map has moved.
			balloonView.setLayoutParams(balloonView.getLayoutParams());
		}

	}

}
