/*
 * A singleton client for the region's data server, plus a small store in the app's private files.
 * Trees and icons follow one path: use the saved file, else download and save it. Lists are always
 * downloaded and parsed with Gson into TourOrPoi, while details prefer the cache written by
 * cacheDetailedGsonToInternalStorage. The trees and the region tree are cached in fields under the
 * instance lock, so background tasks and the region thread can share them. Failures are logged and
 * turned into empty results or null rather than thrown.
 */
package de.mirorix.alpregio.Ferienland;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the region's data server (R.string.api_url) and keeps what the app saves in its files:
 * the category trees, the Top Tipps ids, the Merkzettel, cached details and icons. Network calls
 * block, so they belong in background tasks.
 */
public class OAApi {

	/** The type argument of cacheDetailedGsonToInternalStorage */
	public static final int TYPE_TOUR = 0;
	public static final int TYPE_POI = 1;

	/**
	 * Names of files in the app's private files dir; the tree and Top Tipps files hold the
	 * server's text as it arrived.
	 */
	private static final String FILE_TOPTIPPS = "oids-toptipps";
	private static final String FILE_POI_TREE = "tree-pois";
	private static final String FILE_TOUR_TREE = "tree-touren";
	private static final String FILE_MERKZETTEL = "merkzettel";

	/**
	 * Created by the first instance() call; the contexts passed on later calls are ignored.
	 */
	private static OAApi instance;

	private final Context context;
	private final String apiUrl;
	private final Gson gson = new Gson();
	private JSONObject catTreePOIs;
	private JSONObject catTreeTouren;
	private JSONObject regionTree;
	private JsonObject chMapBounds;

	private OAApi(Context context) {
		// The application context, so the singleton does not keep an activity alive.
		this.context = context.getApplicationContext();
		apiUrl = context.getString(R.string.api_url);
	}

	public static synchronized OAApi instance(Context context) {
		if (instance == null) {
			instance = new OAApi(context);
		}
		return instance;
	}

	// -------------------------------------------------------------------
	// Category trees and Top Tipps
	// -------------------------------------------------------------------

	/** The POI tree, {"category": [...]}; from the saved copy, else the server; empty if neither has it. */
	public synchronized JSONObject getCatTreePOIs() {
		// A failed load leaves the field null, so the next call tries again; meanwhile callers get
		// an empty object, on which getJSONArray throws.
		if (catTreePOIs == null) {
			catTreePOIs = loadTree(FILE_POI_TREE, "tree/poi");
		}
		return catTreePOIs != null ? catTreePOIs : new JSONObject();
	}

	public synchronized void setCatTreePOIs(JSONObject tree) {
		catTreePOIs = tree;
	}

	public synchronized JSONObject getCatTreeTouren() {
		if (catTreeTouren == null) {
			catTreeTouren = loadTree(FILE_TOUR_TREE, "tree/tour");
		}
		return catTreeTouren != null ? catTreeTouren : new JSONObject();
	}

	public synchronized void setCatTreeTouren(JSONObject tree) {
		catTreeTouren = tree;
	}

	/**
	 * The saved copy always wins over the server and is never refreshed here; only
	 * updateAndSavePOITree and updateAndSaveTourTree rewrite the files.
	 */
	private JSONObject loadTree(String file, String path) {
		try {
			String tree = readFile(file);
			if (tree == null) {
				tree = download(apiUrl + path);
				writeFile(file, tree);
			}
			return new JSONObject(tree);
		} catch (Exception e) {
			Log.e(getClass(), "no " + path + ": " + e);
			return null;
		}
	}

	/** @return whether the server sent a Top Tipps list other than the saved one */
	public boolean updateAndSaveTopTippsOids() {
		return updateAndSave(FILE_TOPTIPPS, "toptipps");
	}

	public boolean updateAndSavePOITree() {
		return updateAndSave(FILE_POI_TREE, "tree/poi");
	}

	public boolean updateAndSaveTourTree() {
		return updateAndSave(FILE_TOUR_TREE, "tree/tour");
	}

	/**
	 * Writes only the file; a tree already held in memory stays until setCatTreePOIs or
	 * setCatTreeTouren replaces it.
	 */
	private boolean updateAndSave(String file, String path) {
		try {
			String fresh = download(apiUrl + path);
			// Compares the raw text. With no saved file readFile gives null, so equals is false
			// and the first download is always saved and reported as new.
			if (fresh.equals(readFile(file))) {
				return false;
			}
			writeFile(file, fresh);
			return true;
		} catch (IOException e) {
			Log.e(getClass(), "update of " + path + " failed: " + e);
			return false;
		}
	}

	/**
	 * Finds a category of the tree by its id and its parent's id.
	 * 
	 * @return {child position, parent position}; -1 for what is not found, and the child is only
	 *         looked for under the parent
	 */
	public int[] getPositionInTree(String objectId, String parentId, boolean touren) {
		// E.g. a parent at index 2 with its child at index 0 gives {0, 2}; an unknown parent gives
		// {-1, -1}.
		int[] positions = { -1, -1 };
		try {
			JSONArray parents = (touren ? getCatTreeTouren() : getCatTreePOIs()).getJSONArray("category");
			// Stops once the parent is found; the inner loop runs to its end, so among duplicate
			// child ids the last match wins.
			for (int p = 0; p < parents.length() && positions[1] == -1; p++) {
				if (parents.getJSONObject(p).getString("id").equals(parentId)) {
					positions[1] = p;
					JSONArray children = parents.getJSONObject(p).getJSONArray("category");
					for (int c = 0; c < children.length(); c++) {
						if (children.getJSONObject(c).getString("id").equals(objectId)) {
							positions[0] = c;
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(getClass(), "getPositionInTree: " + e);
		}
		return positions;
	}

	// -------------------------------------------------------------------
	// Lists and details
	// -------------------------------------------------------------------

	/** The objects of the category at {child, parent} of the tree, in one region when regionId is set. */
	public ArrayList<TourOrPoi> getCategoryObjects(int[] positions, boolean touren, String regionId) {
		try {
			// positions is {child, parent}: index 1 picks the top-level category and index 0 one
			// of its children. A -1 or out-of-range position throws, and the result is an empty
			// list.
			JSONObject category = (touren ? getCatTreeTouren() : getCatTreePOIs()).getJSONArray("category")
					.getJSONObject(positions[1]).getJSONArray("category").getJSONObject(positions[0]);
			return loadList("objects?category=" + URLEncoder.encode(category.getString("id"), "UTF-8"), regionId);
		} catch (Exception e) {
			Log.e(getClass(), "getCategoryObjects: " + e);
			return new ArrayList<TourOrPoi>();
		}
	}

	/** The Top Tipps whose ids were saved by updateAndSaveTopTippsOids. */
	public ArrayList<TourOrPoi> getTopTipps() {
		try {
			// With no saved file readFile returns null and the parse throws, so the list stays
			// empty until the ids have been saved.
			JSONArray ids = new JSONArray(readFile(FILE_TOPTIPPS));
			StringBuilder idList = new StringBuilder();
			for (int i = 0; i < ids.length(); i++) {
				// Ids are URL-encoded and joined by commas, e.g. ["a", "b c"] becomes a,b+c.
				idList.append(i > 0 ? "," : "").append(URLEncoder.encode(ids.getString(i), "UTF-8"));
			}
			return loadList("objects?ids=" + idList, null);
		} catch (Exception e) {
			Log.e(getClass(), "getTopTipps: " + e);
			return new ArrayList<TourOrPoi>();
		}
	}

	/** The objects of a theme topic; topicUrl ends with the topic's id, as in menu://full/<id>. */
	public ArrayList<TourOrPoi> getTopicObjects(String topicUrl, String regionId) {
		String topicId = topicUrl.substring(topicUrl.lastIndexOf('/') + 1);
		try {
			return loadList("topic/" + URLEncoder.encode(topicId, "UTF-8"), regionId);
		} catch (IOException e) {
			Log.e(getClass(), "getTopicObjects: " + e);
			return new ArrayList<TourOrPoi>();
		}
	}

	private ArrayList<TourOrPoi> loadList(String query, String regionId) throws IOException {
		if (regionId != null) {
			// Uses & when the query already has parameters: objects?category=x becomes
			// objects?category=x&region=r, and topic/7 becomes topic/7?region=r.
			query += (query.contains("?") ? "&" : "?") + "region=" + URLEncoder.encode(regionId, "UTF-8");
		}
		// The anonymous TypeToken subclass keeps the generic type ArrayList<TourOrPoi>, which
		// erasure would otherwise lose.
		return gson.fromJson(download(apiUrl + query), new TypeToken<ArrayList<TourOrPoi>>() {
		}.getType());
	}

	/** One object with its details: from the details cache first, else from the server; null if neither has it. */
	public DetailedTourOrPoi getDetails(String objectId, boolean touren) {
		try {
			// Cache names match cacheDetailedGsonToInternalStorage: details-0-<id> for tours,
			// details-1-<id> for POIs.
			String details = readFile("details-" + (touren ? TYPE_TOUR : TYPE_POI) + "-" + objectId);
			if (details == null) {
				// A downloaded object is not written to the cache here; only
				// cacheDetailedGsonToInternalStorage fills it.
				details = download(apiUrl + "object/" + URLEncoder.encode(objectId, "UTF-8"));
			}
			return gson.fromJson(details, DetailedTourOrPoi.class);
		} catch (IOException e) {
			Log.e(getClass(), "getDetails: " + e);
			return null;
		}
	}

	public void cacheDetailedGsonToInternalStorage(String objectId, int type, DetailedTourOrPoi details) {
		// type should be TYPE_TOUR or TYPE_POI so that getDetails finds the file; any earlier copy
		// is overwritten.
		writeFile("details-" + type + "-" + objectId, gson.toJson(details));
	}

	// -------------------------------------------------------------------
	// Merkzettel
	// -------------------------------------------------------------------

	public ArrayList<TourOrPoi> getMerkzettel() {
		// No file means nothing has been noted yet, so the result is an empty list.
		String merkzettel = readFile(FILE_MERKZETTEL);
		if (merkzettel == null) {
			return new ArrayList<TourOrPoi>();
		}
		return gson.fromJson(merkzettel, new TypeToken<ArrayList<TourOrPoi>>() {
		}.getType());
	}

	public void addToMerkzettel(TourOrPoi object) {
		// Reads, appends and rewrites the whole list; adding the same object twice keeps both
		// entries.
		ArrayList<TourOrPoi> merkzettel = getMerkzettel();
		merkzettel.add(object);
		writeFile(FILE_MERKZETTEL, gson.toJson(merkzettel));
	}

	// -------------------------------------------------------------------
	// Regions
	// -------------------------------------------------------------------

	/** Loads the region tree in the background, for the region filter. */
	public void preLoadRegionTree() {
		// A plain thread with no result callback: getRegionTree returns an empty object until it
		// finishes, and after a failure until a later call succeeds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject tree = new JSONObject(download(apiUrl + "regions"));
					// Written under the same lock that getRegionTree reads under, so a reader sees
					// the whole parsed tree.
					synchronized (OAApi.this) {
						regionTree = tree;
					}
				} catch (Exception e) {
					Log.e(getClass(), "no region tree: " + e);
				}
			}
		}).start();
	}

	/** The regions preLoadRegionTree loaded, {"region": [{"id", "name"}...]}; empty before that. */
	public synchronized JSONObject getRegionTree() {
		return regionTree != null ? regionTree : new JSONObject();
	}

	// -------------------------------------------------------------------
	// Maps and AR
	// -------------------------------------------------------------------

	/** The Swiss topo tile ranges shipped in assets/chmapbounds.json, in the format MyMapTileProviderArray.isCHTile reads. */
	public synchronized JsonObject getCHMapBounds() {
		// Loaded once from the assets; after a failure it stays null and each call tries again, so
		// callers must handle null.
		if (chMapBounds == null) {
			try {
				InputStream in = context.getAssets().open("chmapbounds.json");
				chMapBounds = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
				in.close();
			} catch (IOException e) {
				Log.e(getClass(), "no CH map bounds: " + e);
			}
		}
		return chMapBounds;
	}

	/** The icon of a category, downloaded once from iconMapUrl and kept; poidefault when there is none. */
	public Bitmap receiveARIcon(String categoryId, boolean touren, String iconMapUrl) {
		// One file per kind and category; once the file exists it is never downloaded again.
		File icon = new File(context.getFilesDir(), "icon-" + (touren ? "tour-" : "poi-") + categoryId);
		try {
			downloadToFile(iconMapUrl, icon);
			// A file that does not decode yields null, and the default icon is returned; the file
			// is kept, so downloadToFile skips it next time too.
			Bitmap bitmap = BitmapFactory.decodeFile(icon.getPath());
			if (bitmap != null) {
				return bitmap;
			}
		} catch (Exception e) {
			Log.e(getClass(), "no icon for " + categoryId + ": " + e);
		}
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.poidefault);
	}

	// -------------------------------------------------------------------
	// Files and network
	// -------------------------------------------------------------------

	private String readFile(String name) {
		// Any IOException, including a missing file, becomes null, which callers take as "not
		// saved".
		try {
			FileInputStream in = context.openFileInput(name);
			String content = new String(readAll(in), "UTF-8");
			in.close();
			return content;
		} catch (IOException e) {
			return null;
		}
	}

	private void writeFile(String name, String content) {
		// MODE_PRIVATE replaces the whole content; failures are only logged, so callers cannot
		// tell whether anything was saved.
		try {
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(getClass(), "could not save " + name + ": " + e);
		}
	}

	static String download(String url) throws IOException {
		// The whole response body, decoded as UTF-8.
		return new String(downloadBytes(url), "UTF-8");
	}

	static byte[] downloadBytes(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 20 s between reads; a timeout reaches the caller as an IOException.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(20000);
		try {
			// For a status of 400 or above getInputStream throws, so error pages are never
			// returned as data.
			InputStream in = connection.getInputStream();
			byte[] bytes = readAll(in);
			in.close();
			return bytes;
		} finally {
			connection.disconnect();
		}
	}

	/** Downloads url into file, making its folders, unless the file is already there. */
	static void downloadToFile(String url, File file) throws IOException {
		// An existing file counts as complete. The bytes are fetched in full before the file is
		// created, so a failed download leaves no file behind.
		if (!file.exists()) {
			byte[] bytes = downloadBytes(url);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		// Stops when read returns -1 at the end of the stream; with a non-empty buffer a blocking
		// read never returns 0.
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}
}
