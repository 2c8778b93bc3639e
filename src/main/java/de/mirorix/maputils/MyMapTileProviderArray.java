package de.mirorix.maputils;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.mirorix.alpregio.Ferienland.AppProperties;
import de.mirorix.alpregio.Ferienland.MapsGroup;
import de.mirorix.alpregio.Ferienland.MyApplication;
import de.mirorix.alpregio.Ferienland.OAApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile provider that asks its module providers in list order until one delivers the tile. mWorking
 * holds each request in flight, so a tile is asked for only once at a time. When Swiss bounds are
 * loaded and the current map is 0, tiles outside the bounds are never requested.
 */
public class MyMapTileProviderArray extends MapTileProviderBase {

	/**
	 * Stays null unless includeSwissTopoMap() is on; while it is null, no tile is filtered by
	 * bounds.
	 */
	private JsonObject chMapBounds = null;

	/**
	 * Tile requests currently in progress, mapped to their tile
	 */

	private final ConcurrentHashMap<MapTileRequestState, MapTile> mWorking = new ConcurrentHashMap<MapTileRequestState, MapTile>();

	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();

	public MyMapTileProviderArray(ITileSource pTileSource, IRegisterReceiver aRegisterReceiver, MapTileModuleProviderBase[] pTileProviderArray) {
		super(pTileSource);

		// The order of the array is the order in which providers are tried for each tile.
		Collections.addAll(mTileProviderList, pTileProviderArray);

		if (AppProperties.includeSwissTopoMap()) {
			chMapBounds = OAApi.instance(MyApplication.getAppContext()).getCHMapBounds();
		}
		else {
			chMapBounds = null;
		}
	}

	protected MyMapTileProviderArray(ITileSource pTileSource, IRegisterReceiver pRegisterReceiver) {
		this(pTileSource, pRegisterReceiver, new MapTileModuleProviderBase[0]);
	}

	@Override
	public void detach() {
		synchronized (mTileProviderList) {
			for (MapTileModuleProviderBase tileProvider : mTileProviderList) {
				tileProvider.detach();
			}
		}
	}

	/**
	 * Gets a Drawable for a map tile. Immediately will return any cached versions of the Tile, if not it will return null and queue up a request to
	 * find the Drawable later. finds a Drawable for the MapTile in the MapTileCache, if not found
	 */
	@Override
	public Drawable getMapTile(final MapTile pTile) {

		// Tiles outside the bounds return null at once, without a cache lookup or a queued
		// request.
		if (chMapBounds != null && MapsGroup.CURRENT_MAP == MapsGroup.MAP_OUTDOORACTIVE_SUMMER) {
			if (!isCHTile(chMapBounds, pTile)) return null;
		}

		// see if it in the tile cache
		final Drawable drawable = mTileCache.getMapTile(pTile);
		// An expired drawable is still returned to the caller, but a fresh request is queued for
		// it.
		if ((drawable == null) || ExpirableBitmapDrawable.isDrawableExpired(drawable)) {
			// tell the tile providers to get this tile
			// check if this tile is already on the working list
			boolean alreadyInProgress;
			synchronized (mWorking) {
				alreadyInProgress = mWorking.containsValue(pTile);
			}
			// Returns whatever the cache had, expired or null, without starting a second request.
			if (alreadyInProgress) { return drawable; }

			// synchronize so only one tile provider manipulates the working
			// stack
			// list at a time.
			MapTileRequestState state;
			// The request state takes a snapshot of the provider order. Providers removed later
			// are skipped by getProviderExists, not by the snapshot.
			synchronized (mTileProviderList) {
				final MapTileModuleProviderBase[] providerArray = new MapTileModuleProviderBase[mTileProviderList.size()];
				state = new MapTileRequestState(pTile, mTileProviderList.toArray(providerArray), this);
			}
			synchronized (mWorking) {
				// Checked again under the lock because another thread may have queued the same
				// tile since the first check.
				if (mWorking.containsValue(pTile)) { return drawable; }
				mWorking.put(state, pTile);
			}

			final MapTileModuleProviderBase provider = findNextAppropriateProvider(state);
			if (provider != null) {
				provider.loadMapTileAsync(state);
			}
			else {
				// With no usable provider, the failure path removes the state from mWorking again.
				mapTileRequestFailed(state);
			}
		}

		return drawable;
	}

	/**
	 * Bounds format: an object keyed by zoom as a decimal string. Each value is either an object
	 * keyed by y holding [minX, maxX] pairs (inclusive), or a number naming another zoom whose
	 * ranges are checked with the same x and y. Example: {"12": {"1400": [[2130, 2140]]}} gives
	 * true for z12, y1400, x2135. A missing zoom or row gives false.
	 */
	public static boolean isCHTile(JsonObject chMapBounds, MapTile tile) {
		if (chMapBounds != null) {
			JsonElement jsonElement = chMapBounds.get(Integer.toString(tile.getZoomLevel()));
			if (jsonElement != null) {
				if (jsonElement.isJsonObject()) {
					JsonObject jsonObject = jsonElement.getAsJsonObject();
					jsonElement = jsonObject.get(Integer.toString(tile.getY()));

					if (jsonElement != null && jsonElement.isJsonArray()) {
						JsonArray jsonArray = jsonElement.getAsJsonArray();
						int x = tile.getX();
						for (int i = 0; i < jsonArray.size(); i++) {
							JsonElement xTilesElement = jsonArray.get(i);
							if (xTilesElement.isJsonArray()) {
								JsonArray yTilesArray = xTilesElement.getAsJsonArray();
								// Each pair needs at least two elements; a shorter array throws
								// from get.
								int minX = yTilesArray.get(0).getAsInt();
								int maxX = yTilesArray.get(1).getAsInt();
								if (x >= minX && x <= maxX) {
									return true;
								}
							}
						}
					}
				} else {
					if (jsonElement.isJsonPrimitive()) {
						Log.w("isCHTILE", "was a JsonPrimitive");
						// An alias keeps x and y unchanged; a chain of aliases must end at an
						// object entry and never loop back.
						int newZoom = jsonElement.getAsInt();
						MapTile newTile = new MapTile(newZoom, tile.getX(), tile.getY());
						return isCHTile(chMapBounds, newTile);
					}
				}

			}
		}
		return false;
	}
	/**
	 * A tile request has completed.
	 */
	@Override
	public void mapTileRequestCompleted(final MapTileRequestState aState, final Drawable aDrawable) {
		synchronized (mWorking) {
			// Removed before super so the same tile can be requested again once it is delivered.
			mWorking.remove(aState);
		}
		super.mapTileRequestCompleted(aState, aDrawable);
	}

	/**
	 * Try to get the tile from the next provider.
	 */
	@Override
	public void mapTileRequestFailed(final MapTileRequestState aState) {
		// On failure the next provider is tried; the state stays in mWorking until none is left.
		final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(aState);
		if (nextProvider != null) {
			nextProvider.loadMapTileAsync(aState);
		}
		else {
			synchronized (mWorking) {
				mWorking.remove(aState);
			}
			super.mapTileRequestFailed(aState);
		}
	}

	/**
	 * Gets the next tile provider.
	 * 
	 * @return the next tile provider or null if no more providers are available
	 */
	protected MapTileModuleProviderBase findNextAppropriateProvider(final MapTileRequestState aState) {
		MapTileModuleProviderBase provider = null;
		// get the next one from the state object
		do {
			provider = aState.getNextProvider();
		}
		while ((provider != null) && (!getProviderExists(provider) || (!useDataConnection() && provider.getUsesDataConnection())));

		return provider;
	}

	/**
	 * Does this TileProvider exist.
	 */
	public boolean getProviderExists(final MapTileModuleProviderBase provider) {
		synchronized (mTileProviderList) {
			return mTileProviderList.contains(provider);
		}
	}

	@Override
	public int getMinimumZoomLevel() {
		// With no providers this returns 22 while getMaximumZoomLevel returns 0.
		int result = 22;
		synchronized (mTileProviderList) {
			for (MapTileModuleProviderBase tileProvider : mTileProviderList) {
				if (tileProvider.getMinimumZoomLevel() < result) {
					result = tileProvider.getMinimumZoomLevel();
				}
			}
		}
		return result;
	}

	@Override
	public int getMaximumZoomLevel() {
		int result = 0;
		synchronized (mTileProviderList) {
			for (MapTileModuleProviderBase tileProvider : mTileProviderList) {
				if (tileProvider.getMaximumZoomLevel() > result) {
					result = tileProvider.getMaximumZoomLevel();
				}
			}
		}
		return result;
	}

	@Override
	public void setTileSource(ITileSource aTileSource) {
		super.setTileSource(aTileSource);
		for (MapTileModuleProviderBase tileProvider : mTileProviderList) {
			// Every module provider gets the new source, and the cache is cleared so tiles from
			// the old source are not shown.
			tileProvider.setTileSource(aTileSource);
			clearTileCache();
		}
	}

}
