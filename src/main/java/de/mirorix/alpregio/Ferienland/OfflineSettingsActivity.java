/*
 * Keeps the map areas saved for offline use as one JSON array string in private shared
 * preferences, and lists each area's name and size in megabytes. A tap asks for confirmation, then
 * deletes the cached tile files of that area over its whole zoom range, removes the record and
 * writes the array back before the list is rebuilt. OpenStreetMap uses the static helpers:
 * getTiles to count the tiles of a visible area, getTileFile to place each download, and addArea
 * to record the area afterwards.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.mirorix.utils.DefaultListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.util.Mercator;

/**
 * Lists the map areas saved for offline use with their size; a tap offers to delete one with its
 * tiles.
 */
public class OfflineSettingsActivity extends ListActivity {

	private static final String PREFERENCES = "OfflineAreas";
	private static final String AREAS = "areas";

	/**
	 * The array the rows were built from, so a row position is also an index into it; every
	 * showAreas call reloads it.
	 */
	private JSONArray areas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.offline_settings);
		showAreas();
	}

	private void showAreas() {
		areas = getAreas(this);
		Vector<String> rows = new Vector<String>();
		for (int i = 0; i < areas.length(); i++) {
			JSONObject area = areas.optJSONObject(i);
			// Bytes divided by 1048576 give megabytes, e.g. 3145728 bytes shows as 3.0; a missing
			// field gives an empty name or 0.
			rows.add(getString(R.string.Gebiet, area.optString("name"), area.optLong("bytes") / 1048576.0));
		}
		setListAdapter(new DefaultListAdapter(this, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		new AlertDialog.Builder(this).setTitle((String) l.getItemAtPosition(position)).setMessage(R.string.Loeschen)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// deleteArea needs position to still match areas, which holds because
						// showAreas rebuilds the rows and the array together right after.
						deleteArea(position);
						showAreas();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	private void deleteArea(int position) {
		JSONObject area = areas.optJSONObject(position);
		// BoundingBoxE6 takes north, east, south, west in that order; the corners are stored as
		// microdegree ints.
		BoundingBoxE6 box = new BoundingBoxE6(area.optInt("north"), area.optInt("east"), area.optInt("south"),
				area.optInt("west"));
		for (MapTile tile : getTiles(box, area.optInt("minZoom"), area.optInt("maxZoom"))) {
			// The result of delete is ignored, so an already missing tile does not stop the loop.
			getTileFile(area.optString("source"), tile).delete();
		}
		areas.remove(position);
		// commit writes synchronously, so the record is gone before showAreas reads the
		// preferences again.
		getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putString(AREAS, areas.toString()).commit();
	}

	static JSONArray getAreas(Context context) {
		try {
			// An unset preference reads as "[]" and unparsable text also yields an empty array, so
			// callers always get a non-null array.
			return new JSONArray(context.getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(AREAS, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	static void addArea(Context context, JSONObject area) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Reads the whole stored array, appends the area and writes it all back; an identical area
		// becomes a second entry.
		prefs.edit().putString(AREAS, getAreas(context).put(area).toString()).commit();
	}

	/** The tiles that cover an area at each zoom level from minZoom to maxZoom. */
	static ArrayList<MapTile> getTiles(BoundingBoxE6 area, int minZoom, int maxZoom) {
		ArrayList<MapTile> tiles = new ArrayList<MapTile>();
		for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
			// The north-west and south-east corners projected at this zoom give the first and last
			// tile column and row; both ranges are inclusive, so columns 10 to 11 and row 20 add 2
			// tiles for that zoom.
			Point northWest = Mercator.projectGeoPoint(area.getLatNorthE6(), area.getLonWestE6(), zoom, null);
			Point southEast = Mercator.projectGeoPoint(area.getLatSouthE6(), area.getLonEastE6(), zoom, null);
			for (int x = northWest.x; x <= southEast.x; x++) {
				for (int y = northWest.y; y <= southEast.y; y++) {
					tiles.add(new MapTile(zoom, x, y));
				}
			}
		}
		return tiles;
	}

	/** Where osmdroid's file cache keeps a tile of the tile source sourceName (a ".png" source). */
	static File getTileFile(String sourceName, MapTile tile) {
		// For example zoom 12, x 2176, y 1438 gives sourceName/12/2176/1438.png followed by the
		// cache extension, under the cache base directory.
		return new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, sourceName + "/" + tile.getZoomLevel() + "/"
				+ tile.getX() + "/" + tile.getY() + ".png" + OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
	}
}
