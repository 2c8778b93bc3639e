/*
 * Lists the region names from OAApi's region tree. It keeps the JSONArray so that a tapped row's
 * position leads back to the same region's id. A tap starts DetailListTabActivity with every extra
 * of the incoming intent copied, plus regionId, so the list keeps the positions and header it was
 * opened with.
 */
package de.mirorix.themenapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.mirorix.alpregio.Ferienland.DetailListTabActivity;
import de.mirorix.alpregio.Ferienland.OAApi;
import de.mirorix.alpregio.Ferienland.R;
import de.mirorix.utils.DefaultListAdapter;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lets the user pick a region before the list: the list is then started with the extras this
 * screen was given, limited to the region ("regionId").
 */
public class RegionFilterActivity extends ListActivity {

    private JSONArray regions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submenu_listactivity);
        ((TextView) findViewById(R.id.submenulistHeader)).setText(getIntent().getStringExtra("headerText"));

        regions = OAApi.instance(this).getRegionTree().optJSONArray("region");
        Vector<String> names = new Vector<String>();
        // A missing region array leaves the list empty, because the null check sits in the loop
        // condition; the rows keep the JSON order, so a row's position equals its index in
        // regions.
        for (int i = 0; regions != null && i < regions.length(); i++) {
            names.add(regions.optJSONObject(i).optString("name"));
        }
        setListAdapter(new DefaultListAdapter(this, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            Intent in = new Intent(this, DetailListTabActivity.class);
            // All incoming extras are copied first, and regionId is added on top of them.
            in.putExtras(getIntent());
            in.putExtra("regionId", regions.getJSONObject(position).getString("id"));
            startActivity(in);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
