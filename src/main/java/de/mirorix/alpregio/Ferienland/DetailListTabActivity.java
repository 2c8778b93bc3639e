/*
 * Shows tours or POIs picked by the launching intent's CASE, with list, map and AR tabs over one
 * set of objects. onCreate builds the tabs and starts LoadListTask, which fetches the objects
 * through OAApi off the main thread and sorts them. On the main thread the task then fills the
 * titles the adapter shows and tells MapsGroup that the objects are loaded. The AR tab is filled
 * each time it is selected, and a tapped row opens DetailsTabActivity for that object with the
 * case passed on.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.TourOrPoiDistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

/**
 * A list of tours and POIs with the tabs list, map and AR. CASE 1: the objects of the category at
 * "positions" {child, parent} of the POI or tour tree ("touren"); 2: the Top Tipps; 3: the
 * Merkzettel; 4: the objects of the theme topic "topicUrl". "regionId" limits cases 1 and 4 to a
 * region.
 */
public class DetailListTabActivity extends TabActivity implements AdapterView.OnItemClickListener,
		TabHost.OnTabChangeListener {

	private static final String TAB_AR = "ar";

	/**
	 * Replaced, not filled, by onPostExecute; its indices match titles and so the list rows, which
	 * onItemClick relies on.
	 */
	private ArrayList<TourOrPoi> currentListElements = new ArrayList<TourOrPoi>();
	/**
	 * The adapter shows this same Vector, so it is changed only on the main thread and followed by
	 * notifyDataSetChanged.
	 */
	private Vector<String> titles = new Vector<String>();
	private DefaultListAdapter adapter;
	private TextView tabsHeader;
	private int thisCase;
	/** Only the objects of one category share one icon. */
	private boolean multipleIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		thisCase = getIntent().getIntExtra("CASE", 1);
		// Case 1 is a single category whose objects share one icon; the Top Tipps, Merkzettel and
		// topic lists mix categories, so each object gets its own icon.
		multipleIcons = thisCase != 1;

		tabsHeader = (TextView) findViewById(R.id.tabsHeader);
		tabsHeader.setText(getIntent().getStringExtra("headerText"));
		adapter = new DefaultListAdapter(this, titles);
		ListView list = (ListView) findViewById(R.id.detailList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// With Overlay set, the map draws this list's markers instead of following the own
		// position or planning a route.
		Intent map = new Intent(this, MapsGroup.class);
		map.putExtra("Overlay", true);
		map.putExtra("tour", false);
		map.putExtra("multipleIcons", multipleIcons);
		map.putExtra("CASE", thisCase);
		map.putExtra("topicUrl", getIntent().getStringExtra("topicUrl"));

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("list").setIndicator(getString(R.string.Liste)).setContent(R.id.detailList));
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator(getString(R.string.Karte)).setContent(map));
		tabHost.addTab(tabHost.newTabSpec(TAB_AR).setIndicator(getString(R.string.AR))
				.setContent(new Intent(this, MagnitudeActivity.class)));
		tabHost.setOnTabChangedListener(this);

		// Started only after the tabs and adapter exist, because onPostExecute notifies both the
		// adapter and MapsGroup.
		new LoadListTask().execute();
	}

	private class LoadListTask extends AsyncTask<Object, Object, ArrayList<TourOrPoi>> {
		@Override
		protected ArrayList<TourOrPoi> doInBackground(Object... params) {
			OAApi api = OAApi.instance(DetailListTabActivity.this);
			Intent intent = getIntent();
			String regionId = intent.getStringExtra("regionId");
			ArrayList<TourOrPoi> elements;
			// Any CASE other than 2, 3 or 4, including the default 1, loads a category from
			// positions and touren.
			switch (thisCase) {
			case 2:
				elements = api.getTopTipps();
				break;
			case 3:
				elements = api.getMerkzettel();
				break;
			case 4:
				elements = api.getTopicObjects(intent.getStringExtra("topicUrl"), regionId);
				break;
			default:
				elements = api.getCategoryObjects(intent.getIntArrayExtra("positions"),
						intent.getBooleanExtra("touren", false), regionId);
			}
			// Sorted here, off the main thread; the row order, and with it the positions
			// onItemClick receives, follows this order.
			Collections.sort(elements, new TourOrPoiDistanceComparator());
			return elements;
		}

		@Override
		protected void onPostExecute(ArrayList<TourOrPoi> elements) {
			currentListElements = elements;
			titles.clear();
			for (TourOrPoi element : elements) {
				titles.add(element.getTitle());
			}
			adapter.notifyDataSetChanged();
			MapsGroup.showLoadedObjects(DetailListTabActivity.this, multipleIcons);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TourOrPoi element = currentListElements.get(position);
		Intent intent = new Intent(this, DetailsTabActivity.class);
		intent.putExtra("headerText", element.getTitle());
		// The object's own type decides between tour and POI, not the list's touren extra, since
		// mixed lists hold both.
		intent.putExtra("touren", "tour".equals(element.getType()));
		intent.putExtra("objectId", element.getId());
		intent.putExtra("CASE", thisCase);
		// Only the topic case received topicUrl; the details screen hands it on to its map tab.
		if (thisCase == 4) {
			intent.putExtra("topicUrl", getIntent().getStringExtra("topicUrl"));
		}
		startActivity(intent);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (TAB_AR.equals(tabId)) {
			// Filled anew on every switch to the AR tab, so it shows the list as loaded at that
			// moment, which before loading is the empty starting list.
			MagnitudeActivity ar = (MagnitudeActivity) getLocalActivityManager().getActivity(TAB_AR);
			ar.populateArView(multipleIcons);
			ar.displayFullscreen();
		}
	}

	public ArrayList<TourOrPoi> getCurrentListElements() {
		return currentListElements;
	}

	public TabHost getTabhostDetailList() {
		return getTabHost();
	}

	public TextView getTabsHeader() {
		return tabsHeader;
	}

	public View getTabSeparatorDetailList() {
		return findViewById(R.id.tabSeparator);
	}
}
