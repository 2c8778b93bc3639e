/*
 * Shows one tour or POI with details, map and AR tabs. onCreate builds the tabs and starts
 * LoadDetailsTask, which fetches the object through OAApi.getDetails off the main thread.
 * onPostExecute stores it in currentObjectData, fills the details views and tells MapsGroup that
 * the object is loaded. Until then, and for good if loading fails, currentObjectData stays null,
 * which onTabChanged and every caller of getCurrentObjectData must allow for.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.objects.DetailedTourOrPoi;

/**
 * One tour or POI ("objectId", "touren") with the tabs details, map and AR.
 */
public class DetailsTabActivity extends TabActivity implements TabHost.OnTabChangeListener {

	private static final String TAB_AR = "ar";

	/**
	 * Null until the task ends, and it stays null when getDetails found nothing.
	 */
	private DetailedTourOrPoi currentObjectData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		((TextView) findViewById(R.id.tabsHeader)).setText(getIntent().getStringExtra("headerText"));
		boolean touren = getIntent().getBooleanExtra("touren", false);

		Intent map = new Intent(this, MapsGroup.class);
		map.putExtra("Overlay", true);
		map.putExtra("tour", touren);
		// A single object never mixes categories, so the map uses one icon.
		map.putExtra("multipleIcons", false);
		map.putExtra("CASE", getIntent().getIntExtra("CASE", 1));
		map.putExtra("topicUrl", getIntent().getStringExtra("topicUrl"));

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("details").setIndicator(getString(R.string.Details))
				.setContent(R.id.detailsView));
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator(getString(R.string.Karte)).setContent(map));
		tabHost.addTab(tabHost.newTabSpec(TAB_AR).setIndicator(getString(R.string.AR))
				.setContent(new Intent(this, MagnitudeActivity.class)));
		tabHost.setOnTabChangedListener(this);

		// objectId and the touren flag arrive in doInBackground as params[0] and params[1]; the
		// flag is boxed to Boolean here and cast back there.
		new LoadDetailsTask().execute(getIntent().getStringExtra("objectId"), touren);
	}

	private class LoadDetailsTask extends AsyncTask<Object, Object, DetailedTourOrPoi> {
		@Override
		protected DetailedTourOrPoi doInBackground(Object... params) {
			return OAApi.instance(DetailsTabActivity.this).getDetails((String) params[0], (Boolean) params[1]);
		}

		@Override
		protected void onPostExecute(DetailedTourOrPoi details) {
			currentObjectData = details;
			// On failure the details views keep their layout text and MapsGroup is never told of
			// an object.
			if (details == null) {
				return;
			}
			((TextView) findViewById(R.id.detailsTitle)).setText(details.getTitle());
			((TextView) findViewById(R.id.detailsDescription)).setText(details.getDescription());
			// Length and duration only apply to tours, so for a POI detailsInfo keeps its layout
			// text.
			if ("tour".equals(details.getType())) {
				((TextView) findViewById(R.id.detailsInfo)).setText(getString(R.string.Laenge, details.getLength()) + "\n"
						+ getString(R.string.Dauer, details.getTime()));
			}
			MapsGroup.showLoadedObjects(DetailsTabActivity.this, false);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		if (TAB_AR.equals(tabId)) {
			MagnitudeActivity ar = (MagnitudeActivity) getLocalActivityManager().getActivity(TAB_AR);
			// Only a loaded object: until then the AR view stays empty.
			if (currentObjectData != null) {
				ar.populateArView(false);
			}
			ar.displayFullscreen();
		}
	}

	public DetailedTourOrPoi getCurrentObjectData() {
		return currentObjectData;
	}

	public TabHost getTabhostDetails() {
		return getTabHost();
	}

	public View getDetailsTabHeader() {
		return findViewById(R.id.tabsHeader);
	}

	public View getTabSeparatorDetails() {
		return findViewById(R.id.tabSeparator);
	}
}
