/*
 * Shows one level of a category menu as a list and, when a row is tapped, opens either the next
 * level or a detail or region screen. onCreate reads the mode ("CASE"), the header and the touren
 * flag from the intent or from saved state. It then starts a PopulateListTask, which takes names
 * from the API's category tree or from a NavigationItem and publishes them one by one into the
 * shared elements vector behind the adapter. In the top-level mode the task also records in
 * rowCats and droppedCats which category each row stands for, and onItemClick depends on those
 * vectors to map a tapped row back into the tree. When ads are enabled, a banner is loaded and the
 * list gets extra bottom padding once the first ad arrives.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.mirorix.themenapp.RegionFilterActivity;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.MyAnimations;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class SubMenuListActivity extends ListActivity implements AdapterView.OnItemClickListener, AdListener {

    /**
     * Id of the only options menu item, which is handled in onOptionsItemSelected.
     */
    private static final int     MENU_HOME         = Menu.FIRST;
    private DefaultListAdapter   defaultListAdapter;
    private OAApi                api;
    private Vector<String>       elements;
    private String               headerText;
    private boolean              touren;
    /**
     * Indices of top-level categories that have exactly one child; for these, the row shows the
     * child's name and a tap skips the sub-submenu level. The list is filled in doInBackground and
     * read in onItemClick.
     */
    private Vector<Integer>      droppedCats;
    /** The category index of each SUBMENULIST row, since categories without children get none. */
    private Vector<Integer>      rowCats;
    private TextView             subMenuHeader;
    private NavigationItem       navigationSubMenu;

    /**
     * Selects one of the three PopulateListTask modes; it is 1 (SUBMENULIST) when the intent has
     * no "CASE" extra.
     */
    private int                  thisCase;
    /**
     * Only set in SUBSUBMENULIST mode: the parent's index in the top-level category array, later
     * passed as the second element of "positions".
     */
    private int                  parentPosition;

    // AdMob
    private AdView               adView;
    private RelativeLayout       adViewLayout;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submenu_listactivity);
        api = OAApi.instance(this);
        droppedCats = new Vector<Integer>();
        rowCats = new Vector<Integer>();
        subMenuHeader = (TextView) findViewById(R.id.submenulistHeader);
        // The adapter wraps this same vector, so rows appended by the task appear after
        // notifyDataSetChanged without a new adapter.
        elements = new Vector<String>();
        defaultListAdapter = new DefaultListAdapter(this, elements);
        setListAdapter(defaultListAdapter);
        getListView().setLayoutAnimation(MyAnimations.getListLayoutAnimController());
        getListView().setOnItemClickListener(this);

        // create AdMobView
        if (AppProperties.includeAdMob() && !AppProperties.isTelekomPremium()) {
            // Create ad
            adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.admob_id));
            adViewLayout = (RelativeLayout) findViewById(R.id.submenulistAdViewLayout);
            adViewLayout.addView(adView);
            adView.setAdListener(this);

            // Create ad request
            AdRequest adRequest = new AdRequest();

            // Begin loading your ad into the AdView
            adView.loadAd(adRequest);
        }

        // On a fresh start the values come from the intent, and on recreation from the bundle
        // written by onSaveInstanceState. parentPosition and navigationSubMenu are read from the
        // intent in both cases, because the bundle does not hold them.
        if (savedInstanceState == null) {
            touren = getIntent().getBooleanExtra("touren", false);
            headerText = getIntent().getStringExtra("headerText");
            thisCase = getIntent().getIntExtra("CASE", 1);
        } else {
            // Puts the saved position back into the shared static only if nothing has set it
            // since. The array holds latitude then longitude.
            if (LocationManagement.CURRENT_LOCATION == null) {
                double[] currentPos = savedInstanceState.getDoubleArray("currentLocation");
                if (currentPos != null) {
                    Location currentPosLoc = new Location("current");
                    currentPosLoc.setLatitude(currentPos[0]);
                    currentPosLoc.setLongitude(currentPos[1]);
                    LocationManagement.CURRENT_LOCATION = currentPosLoc;
                }
            }
            touren = savedInstanceState.getBoolean("touren");
            headerText = savedInstanceState.getString("headerText");
            thisCase = savedInstanceState.getInt("CASE");
        }

        subMenuHeader.setText(headerText);

        // The order of execute arguments must match the casts in doInBackground; for example,
        // SUBSUBMENULIST passes (2, parentPosition, touren), which are read as params[1] Integer
        // and params[2] Boolean. The vectors are new here, so a recreated activity rebuilds its
        // rows from scratch.
        if (thisCase == PopulateListTask.SUBMENULIST) {
            new PopulateListTask().execute(thisCase, touren);
        } else if (thisCase == PopulateListTask.SUBSUBMENULIST) {
            parentPosition = getIntent().getIntExtra("position", 0);
            new PopulateListTask().execute(thisCase, parentPosition, touren);
        } else if (thisCase == PopulateListTask.SUBMENULIST_ADDITIONAL) {
            navigationSubMenu = getIntent().getParcelableExtra("navigationSubMenu");
            new PopulateListTask().execute(thisCase, navigationSubMenu);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes exactly the keys that onCreate reads back when savedInstanceState is non-null.
        outState.putBoolean("touren", touren);
        outState.putString("headerText", headerText);
        outState.putInt("CASE", thisCase);
        if (LocationManagement.CURRENT_LOCATION != null) {
            double[] currentPos = new double[] { LocationManagement.CURRENT_LOCATION.getLatitude(),
                    LocationManagement.CURRENT_LOCATION.getLongitude() };
            outState.putDoubleArray("currentLocation", currentPos);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // adView is non-null only when the ad branch in onCreate ran.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_HOME, 0, getString(R.string.Startseite)).setIcon(R.drawable.ic_menu_home);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_HOME:
            Intent i = new Intent(SubMenuListActivity.this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and drops the activities above it;
            // finish also closes this one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public class PopulateListTask extends AsyncTask<Object, Object, Object> {

        public static final int SUBMENULIST                = 1;
        public static final int SUBSUBMENULIST             = 2;
        public static final int SUBMENULIST_ADDITIONAL     = 3;

        /**
         * Set from params[0] at the start of doInBackground.
         */
        private int             currentCase                = 0;

        @Override
        protected Object doInBackground(Object... params) {
            currentCase = (Integer) params[0];

            switch (currentCase) {
            case SUBMENULIST:
                // touren picks the tour category tree over the POI tree; in both, the top-level
                // categories sit under "category".
                boolean smTouren = (Boolean) params[1];
                try {
                    JSONArray subMenuList;
                    if (smTouren) {
                        subMenuList = api.getCatTreeTouren().getJSONArray("category");
                    } else {
                        subMenuList = api.getCatTreePOIs().getJSONArray("category");
                    }

                    for (int i = 0; i < subMenuList.length(); i++) {
                        String toPublish;
                        JSONArray tempSsmlArray;
                        // A JSONException for one category, such as a missing "category" or "name"
                        // key, skips only that row, and the loop moves on to the next index.
                        try {
                            tempSsmlArray = subMenuList.getJSONObject(i).getJSONArray("category");
                            // Categories with an empty child array get no row and no rowCats
                            // entry, so row positions and category indices can differ. For
                            // example, if category 1 is empty, rows 0 and 1 map to categories 0
                            // and 2.
                            if (tempSsmlArray.length() != 0) {
                                // sometimes the second layer contains only one
                                // item therefore it will be pushed to the first layer
                                if (tempSsmlArray.length() == 1) {
                                    toPublish = tempSsmlArray.getJSONObject(0).getString("name");
                                    // Recorded so that onItemClick opens the single child directly
                                    // instead of a one-row sub-submenu.
                                    droppedCats.add(i);
                                } else {
                                    toPublish = subMenuList.getJSONObject(i).getString("name");
                                }
                                // Added before publishProgress, so when row n exists on screen,
                                // rowCats already holds entry n.
                                rowCats.add(i);
                                publishProgress(toPublish);
                            }
                        } catch (JSONException e) {
                        }
                    }

                } catch (JSONException e) {
                    // If the tree itself lacks "category", no rows are published and the list
                    // stays empty.
                    e.printStackTrace();
                }
                break;
            case SUBSUBMENULIST:
                // Index in the top-level category array, taken from rowCats in the parent
                // SUBMENULIST activity.
                int ssmPos = (Integer) params[1];
                boolean ssmTouren = (Boolean) params[2];
                try {
                    JSONArray subMenuList;
                    if (ssmTouren) {
                        subMenuList = api.getCatTreeTouren().getJSONArray("category");
                    } else {
                        subMenuList = api.getCatTreePOIs().getJSONArray("category");
                    }

                    // ssmPos is the index in the same category array of the category tapped in
                    // the parent SUBMENULIST.
                    JSONArray tmpArray = subMenuList.getJSONObject(ssmPos).getJSONArray("category");

                    for (int i = 0; i < tmpArray.length(); i++) {
                        // Every child gets a row, so a row position equals the child's index in
                        // tmpArray, which onItemClick uses directly.
                        publishProgress(tmpArray.getJSONObject(i).getString("name"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case SUBMENULIST_ADDITIONAL:
                NavigationItem locNavigationSubMenu = (NavigationItem) params[1];

                // Titles are published in item order; onItemClick maps a tapped row back by its
                // title, not by its position.
                for (int i = 0; i < locNavigationSubMenu.size(); i++) {
                    publishProgress(locNavigationSubMenu.getNavigationItem(i).getTitle());
                }

                break;
            }
            // The result is unused; onPostExecute only refreshes the adapter.
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... text) {
            // Runs on the UI thread, so elements is only changed there, one row per published
            // name.
            elements.add((String) text[0]);
            defaultListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Object object) {
            defaultListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {

        // The row text becomes the header of the next screen and, in SUBMENULIST_ADDITIONAL, the
        // key used to find the NavigationItem.
        String oaCatName = (String) av.getAdapter().getItem(position);
        Intent in;

        switch (thisCase) {
        case PopulateListTask.SUBMENULIST:
            // Turns a row into a category index; with rowCats [0, 2], tapping row 1 gives category
            // 2.
            int catPosition = rowCats.get(position);
            if (droppedCats.contains(catPosition)) {
                // Child index 0 (the only child) plus the parent index, the same layout as
                // {position, parentPosition} in SUBSUBMENULIST.
                int[] positions = new int[] { 0, catPosition };
                if (AppProperties.includeRegionFilter()) {
                    in = new Intent(this, RegionFilterActivity.class);
                    in.putExtra("headerText", oaCatName);
                    in.putExtra("touren", touren);
                    in.putExtra("positions", positions);
                    // Both target screens receive CASE SUBMENULIST in this branch and in the
                    // SUBSUBMENULIST branch below.
                    in.putExtra("CASE", PopulateListTask.SUBMENULIST);
                } else {
                    in = new Intent(this, DetailListTabActivity.class);
                    in.putExtra("touren", touren);
                    in.putExtra("CASE", PopulateListTask.SUBMENULIST);
                    in.putExtra("headerText", oaCatName);
                    in.putExtra("positions", positions);
                }
                startActivity(in);
            } else {
                in = new Intent(this, SubMenuListActivity.class);
                in.putExtra("headerText", oaCatName);
                in.putExtra("touren", touren);
                // The next instance reads this as parentPosition and lists this category's
                // children.
                in.putExtra("position", catPosition);
                in.putExtra("CASE", PopulateListTask.SUBSUBMENULIST);
                startActivity(in);
            }
            break;

        case PopulateListTask.SUBSUBMENULIST:
            // position is the child's index, because every child got a row.
            int[] positions = new int[] { position, parentPosition };
            if (AppProperties.includeRegionFilter()) {
                in = new Intent(this, RegionFilterActivity.class);
                in.putExtra("headerText", oaCatName);
                in.putExtra("touren", touren);
                in.putExtra("positions", positions);
                in.putExtra("CASE", PopulateListTask.SUBMENULIST);
            } else {
                in = new Intent(this, DetailListTabActivity.class);
                in.putExtra("touren", touren);
                in.putExtra("CASE", PopulateListTask.SUBMENULIST);
                in.putExtra("headerText", oaCatName);
                in.putExtra("positions", positions);
            }
            startActivity(in);
            break;

        case PopulateListTask.SUBMENULIST_ADDITIONAL:
            // Found by the displayed title, matching how the rows were published.
            NavigationItem theItem = navigationSubMenu.getNavigationItemByTitle(oaCatName);

            if (!theItem.isMenu()) {
                // here we can finally start the appropriate activity with the
                // item's uri
                String uri = theItem.getUri();
                in = NavigationItemsHelper.getIntentFromUri(this, uri, oaCatName);
                // A null intent from the uri means the tap does nothing.
                if (in != null) {
                    // If no activity can handle the intent, a toast is shown instead of letting
                    // the exception escape.
                    try {
                        startActivity(in);
                    } catch (Exception e) {
                        Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            } else {
                // if it is a menu, start a new SubMenuListActivity with a
                // NavigationItem as parameter
                in = new Intent(this, SubMenuListActivity.class);
                in.putExtra("headerText", oaCatName);
                in.putExtra("CASE", PopulateListTask.SUBMENULIST_ADDITIONAL);
                in.putExtra("navigationSubMenu", theItem);
                // The child menu is passed as a parcelable extra, which onCreate reads back in
                // SUBMENULIST_ADDITIONAL mode.
                try {
                    startActivity(in);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * The empty callbacks exist only to satisfy AdListener; onReceiveAd is the only one that acts.
     */
    @Override
    public void onDismissScreen(Ad ad) {

    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {

    }

    @Override
    public void onLeaveApplication(Ad ad) {

    }

    @Override
    public void onPresentScreen(Ad ad) {

    }

    @Override
    public void onReceiveAd(Ad ad) {
        // Padding is added only on the first ad, because the layout is visible afterwards. The new
        // bottom padding is the current padding plus the dimension resource, so the banner does
        // not cover the last rows.
        if (adViewLayout.getVisibility() == View.GONE) {
            // resize the list for the AdBanner height
            int listPaddingBottom = ((LinearLayout) getListView().getParent()).getPaddingBottom()
                    + getResources().getDimensionPixelSize(R.dimen.merkzettel_mode_list_margin_bottom);
            ((LinearLayout) getListView().getParent()).setPadding(0, 0, 0, listPaddingBottom);
            adViewLayout.setVisibility(View.VISIBLE);
        }
    }
}
