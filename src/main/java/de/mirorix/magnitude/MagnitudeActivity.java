/*
 * Stacks a live camera preview and an AR overlay in one frame layout, feeds GPS fixes into the
 * overlay, and fills the overlay with POI views built from the list held by the parent tab
 * activity. onCreate sets the window flags, creates the components, adds the layers and checks the
 * GPS provider, while onStart and onStop start and stop GPS through the overlay. populateArView
 * reads the elements from the parent, clears the overlay when the element count changes, and runs
 * a background task that builds one view for each element with coordinates and hands it to the UI
 * thread. A progress dialog appears only if no view has been published within 400 ms.
 * displayFullscreen and closeFullscreen hide and restore the parent's tab controls and call
 * onStart and onStop directly, guarded by STARTED.
 */
package de.mirorix.magnitude;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.mirorix.alpregio.Ferienland.DetailListTabActivity;
import de.mirorix.alpregio.Ferienland.DetailsTabActivity;
import de.mirorix.alpregio.Ferienland.LocationManagement;
import de.mirorix.alpregio.Ferienland.OAApi;
import de.mirorix.alpregio.Ferienland.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 
 * @description the MagnitudeActivity includes all the logic for displaying and
 *              working with the AR - basically it gives the possibility to
 *              display a camera preview and add POI locations. For further
 *              details take a look at the Magnitude Framework.
 * 
 */

public class MagnitudeActivity extends Activity implements LocationListener {

    /**
     * Size of the last list that was populated; populateArView repopulates only when the new size
     * differs, so a list with other contents but the same count is not redrawn, and an empty first
     * list is skipped because this starts at 0.
     */
    private int listSize;
    private static final int MENU_TEST = Menu.FIRST;
    protected ARLayout ar; // TODO make private
    private FrameLayout fl;
    private ARKitCameraView cv;
    private OAApi api;
    private ProgressDialog MyDialog;
    /**
     * Set to true when population starts and false at the first published POI or when it ends. The
     * delayed progress dialog appears only if it is still true.
     */
    private boolean ON_PROGRESS = false;
    private boolean STARTED = false;
    /**
     * Application context set in initComponents; it is static and volatile because the background
     * task also reads it to construct POI views.
     */
    public static volatile Context ctx;
    /**
     * Reference to this activity, set in initComponents and passed to every MagnitudePOI,
     * including those built on the background thread.
     */
    private MagnitudeActivity me;
    private LocationManager locMan;

    public FrameLayout getFl() {
        return fl;
    }

    // -------------------------------------------------------------------
    // ------------------------- LifeCycle Methods -----------------------
    // -------------------------------------------------------------------

    @Override
    public void onLocationChanged(Location location) {
        // The overlay's location is replaced first, so the GPS icon is given the accuracy read
        // back from the overlay together with the accuracy of the new fix.
        ar.setCurLocation(location);
        ar.getGpsIcon()
                .update(ar.getCurLocation().getAccuracy(),
                        location.getAccuracy());
        // The fix is also kept in the shared static field, so that initLocationManagement of a
        // later instance can seed its overlay without waiting for a new fix.
        LocationManagement.CURRENT_LOCATION = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // TODO you can exit here and say gps needed

    }

    @Override
    public void onProviderEnabled(String provider) {
        // TODO do you wanna listen again?

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // TODO check if GPS changed to appear to the user a gauge

    }

    @Override
    public void onStart() {
        super.onStart();
        getAr().startGPS();
        // Marks GPS as running, so displayFullscreen does not call onStart a second time and
        // closeFullscreen knows it must call onStop.
        STARTED = true;
        Log.v("MAGNITUDE", "ONSTART");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API instance is needed later by the populate task to fetch AR icons.
        api = OAApi.instance(this);
        // Must run before initLayers, because requestWindowFeature has to be called before
        // setContentView.
        initWindowParameters();
        // loads all the components the activity needs
        initComponents();
        // sets up the layer frame for camera and AR views
        initLayers();
        // sets up the location manager
        initLocationManagement();
        Log.v("MAGNITUDE", "ONCREATE");
    }

    @Override
    public void onStop() {
        cv.closeCamera();
        if (getAr() != null) {
            getAr().stopGPS();
        }
        // Unregisters this activity as a location listener so no fixes arrive while it is stopped;
        // this method is also reached through closeFullscreen.
        locMan.removeUpdates(this);
        STARTED = false;
        Log.e("MAGNITUDE", "ONSTOP");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        cv.closeCamera();
        if (getAr() != null) {
            // On destroy the overlay is closed entirely, not only told to stop GPS.
            getAr().close();
        }
        locMan.removeUpdates(this);
        super.onDestroy();
        Log.v("MAGNITUDE", "ONDESTROY");

    }

    // -------------------------------------------------------------------
    // -------------------------- Init Methods ---------------------------
    // -------------------------------------------------------------------

    public void initWindowParameters() {
        // The AR view works only in landscape, with no title bar and in fullscreen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void initComponents() {
        ctx = getApplication().getApplicationContext();
        // The overlay is created before the layers are built because initLayers reads its screen
        // size.
        setAr(new ARLayout(ctx, this));
        cv = new ARKitCameraView(ctx);
        fl = new FrameLayout(ctx);
        me = this;
    }

    public void initLayers() {
        int width = (int) getAr().getScreenWidth();
        int height = (int) getAr().getScreenHeight();
        // Both layers get the overlay's screen size; the camera view is added first, so the frame
        // layout draws the AR overlay on top of it.
        fl.addView(cv, width, height);
        fl.addView(getAr(), width, height);
        setContentView(fl);
    }

    public void initLocationManagement() {
        locMan = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProviderEnabled = locMan
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsProviderEnabled) {
            // With GPS on and a previous fix known, the overlay starts from that fix instead of
            // from no location.
            if (LocationManagement.CURRENT_LOCATION != null) {
                ar.setCurLocation(LocationManagement.CURRENT_LOCATION);
                ar.getGpsIcon().update(ar.getCurLocation().getAccuracy(),
                        LocationManagement.CURRENT_LOCATION.getAccuracy());
            }
        } else {
            // With GPS off, a dialog that cannot be cancelled offers either the system location
            // settings or leaving the AR view.
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage(
                    getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_um_Augmented_Reality_nutzen_zu_koennen_))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.GPS_Einstellungen),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    Intent gpsSettings = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsSettings);
                                }
                            });
            adb.setNegativeButton(getString(R.string.Abbrechen),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Cancelling finishes the activity, since the AR view cannot work
                            // without GPS.
                            finish();
                        }
                    });
            AlertDialog aDialog = adb.create();
            aDialog.show();
        }

    }

    // -------------------------------------------------------------------
    // ------------------------- OptionsMenu building --------------------
    // -------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_TEST, 0, "Test pois hinzu").setIcon(
                R.drawable.ic_menu_home);
        return true;
    }

    /**
     * @description hard codes a view and fills it with POIs for testing
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection adds two fixed test POIs with the same longitude, 0.1 degree of
        // latitude apart (47.7206 and 47.6206), then lays them out against a fresh Location whose
        // provider is named test.
        PoiAttributes attr = new PoiAttributes("Hotel so und so", "imageId",
                47.72060012817383, 10.314000129699707, 0,
                R.drawable.poidefault, false);
        MagnitudePOI test = new MagnitudePOI(ctx, me, attr);
        getAr().addARView(test);
        PoiAttributes attr2 = new PoiAttributes("Hotel bla bla", "imageId",
                47.62060012817383, 10.314000129699707, 0,
                R.drawable.poidefault, false);
        MagnitudePOI test2 = new MagnitudePOI(ctx, me, attr2);
        getAr().addARView(test2);
        getAr().updateLayouts(0, 0, new Location("test"));
        Log.e("ADDED POI", "ADDED POI");
        return true;
    }

    // -------------------------------------------------------------------
    // ---------------------------- Setter/Getter ------------------------
    // -------------------------------------------------------------------

    public void setAr(ARLayout ar) {
        this.ar = ar;
    }

    public ARLayout getAr() {
        return ar;
    }

    public void addToARView(ARSphericalView poi) {
        getAr().addARView(poi);
    }

    // -------------------------------------------------------------------
    // -------------------------- POI's populating -----------------------
    // -------------------------------------------------------------------

    public void maybeShowProgressDialog() {
        // A Handler created with no arguments binds to the calling thread's looper; when called
        // from onPreExecute that is the UI thread, so the dialog is shown there.
        final Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The flag is checked when the message arrives, so if a POI was published or the
                // task finished within the delay, no dialog appears; cancelling the dialog
                // finishes the activity.
                if (ON_PROGRESS && !isFinishing()) {
                    MyDialog = ProgressDialog
                            .show(MagnitudeActivity.this,
                                    "",
                                    getString(R.string._Wird_geladen_____),
                                    true, true,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(
                                                DialogInterface dialog) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                }
            }
        };
        Thread maybe = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Delays the dialog by 400 ms so that short loads show none; if the thread is
                    // interrupted, no message is sent and no dialog appears.
                    Thread.sleep(400);
                    progressHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        maybe.start();
    }

    /**
     * @description the populateArView-method clears the current AR view and
     *              populates it only with the POIs in the current view and/or
     *              tour/poi
     */
    public void populateArView(boolean multipleIcons) {
        // The list comes from the parent: the current list of a DetailListTabActivity, or a
        // one-element list holding the current object of a DetailsTabActivity; any other parent
        // leaves it null and nothing is populated.
        Activity parent = this.getParent();
        ArrayList<TourOrPoi> listElements = null;
        if (parent instanceof DetailListTabActivity) {
            // CurrentList über DetailListTabActivity holen
            listElements = ((DetailListTabActivity) parent)
                    .getCurrentListElements();
        } else if (parent instanceof DetailsTabActivity) {
            DetailedTourOrPoi currentObject = ((DetailsTabActivity) parent)
                    .getCurrentObjectData();
            listElements = new ArrayList<TourOrPoi>();
            listElements.add(currentObject);
        }
        // Example: after populating 12 elements, a new list of 12 is skipped, while a list of 15
        // clears the overlay, sets listSize to 15 and starts the task.
        if (listElements != null && listElements.size() != listSize) {
            listSize = listElements.size();
            // Clears old views before the task starts adding new ones from its progress updates.
            // An empty list leaves the view empty.
            getAr().clearARViews();
            if (listSize > 0) {
                // The task takes its arguments as Object varargs; doInBackground casts params[0]
                // to the list and params[1] to Boolean, so this order must be kept.
                new PopulateArViewTask().execute(listElements, multipleIcons);
                Log.e("ASYNCTASK", "STARTED");
            }
        } else {
            Log.e("LISTELEMENTS WERE NULL", "OR listSIZE!?");
            if (listElements == null) {
                Log.v("NULL", "ERSTES");
            } else {
                Log.v("SIZE", "SIZE " + listElements.size());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving the AR tab first stops the camera and GPS and restores the tab controls, then
        // selects tab 0.
        closeFullscreen();
        Activity parent = this.getParent();

        // The parent is one of the tab activities, DetailListTabActivity or DetailsTabActivity.
        // Back switches to the first tab instead of finishing the activity.
        TabActivity activity = ((TabActivity) parent);
        activity.getTabHost().setCurrentTab(0);
    }

    public void displayFullscreen() {
        // Starts GPS through onStart only when it is not running, then hides the parent's tab
        // widget, header and separator.
        if (!STARTED) {
            onStart();
        }
        Activity parent = this.getParent();
        // The fullscreen flag is set on the parent's window, not on this activity's own window.
        Window window = parent.getWindow();
        if (parent instanceof DetailListTabActivity) {
            DetailListTabActivity activity = (DetailListTabActivity) parent;
            activity.getTabhostDetailList().getTabWidget()
                    .setVisibility(View.GONE);
            ((RelativeLayout) activity.getTabsHeader().getParent())
                    .setVisibility(View.GONE);
            activity.getTabSeparatorDetailList().setVisibility(View.GONE);
        }
        if (parent instanceof DetailsTabActivity) {
            DetailsTabActivity activity = (DetailsTabActivity) parent;
            activity.getTabhostDetails().getTabWidget()
                    .setVisibility(View.GONE);
            activity.getDetailsTabHeader().setVisibility(View.GONE);
            activity.getTabSeparatorDetails().setVisibility(View.GONE);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void closeFullscreen() {
        // The reverse of displayFullscreen: stops only if started, makes the tab controls visible
        // again and clears the fullscreen flag on the parent's window.
        if (STARTED) {
            onStop();
        }
        Activity parent = this.getParent();
        Window window = parent.getWindow();

        if (parent instanceof DetailListTabActivity) {
            DetailListTabActivity activity = (DetailListTabActivity) parent;
            activity.getTabhostDetailList().getTabWidget()
                    .setVisibility(View.VISIBLE);
            ((RelativeLayout) activity.getTabsHeader().getParent())
                    .setVisibility(View.VISIBLE);
            activity.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
        }
        if (parent instanceof DetailsTabActivity) {
            DetailsTabActivity activity = (DetailsTabActivity) parent;
            activity.getTabhostDetails().getTabWidget()
                    .setVisibility(View.VISIBLE);
            activity.getDetailsTabHeader().setVisibility(View.VISIBLE);
            activity.getTabSeparatorDetails().setVisibility(View.VISIBLE);
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // -------------------------------------------------------------------
    // ----------------------------- Progress Tasks ----------------------
    // -------------------------------------------------------------------

    private class PopulateArViewTask extends
            AsyncTask<Object, MagnitudePOI, Object> {

        /**
         * These fields are set in doInBackground from the execute arguments.
         */
        private ArrayList<TourOrPoi> elements;
        private boolean multipleIcons = false;
        /**
         * Collects the indexes of elements skipped because a coordinate is zero.
         */
        private Vector<Integer> missingIndexes;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work; it marks loading as in progress
            // and schedules the delayed dialog.
            ON_PROGRESS = true;
            maybeShowProgressDialog();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            // params[0]: list of current elements to populate
            // params[1]: multipleIcons - load an icon per element
            elements = (ArrayList<TourOrPoi>) params[0];
            multipleIcons = (Boolean) params[1];
            missingIndexes = new Vector<Integer>();
            // The first element's type and icon are used for every POI when multipleIcons is
            // false; reading element 0 needs a non-empty list, which populateArView ensures by
            // starting the task only when listSize > 0.
            boolean touren = elements.get(0).getType()
                    .equals("tour");
            Bitmap bitmapIcon = api.receiveARIcon(elements.get(0)
                    .getCategoryid(), touren, elements
                    .get(0).getIconMapUrl());
            for (int i = 0; i < elements.size(); i++) {
                TourOrPoi element = elements.get(i);
                double latitude = element.getLatitude();
                double longitude = element.getLongitude();
                double altitude = element.getAltitude();

                // now check for missing coordinates
                if (latitude != 0 && longitude != 0) {
                    String title = element.getTitle();
                    String imageid = element.getImageid();
                    if (multipleIcons) {
                        // With multipleIcons set, the type and icon are read again for each
                        // element, so touren then describes the current element rather than the
                        // first.
                        touren = elements
                                .get(i)
                                .getType()
                                .equals("tour");
                        bitmapIcon = api.receiveARIcon(elements.get(i)
                                .getCategoryid(), touren, elements.get(i)
                                .getIconMapUrl());
                    }
                    PoiAttributes attr = new PoiAttributes(title, imageid,
                            latitude, longitude, altitude, bitmapIcon, touren);
                    // The view is built on the background thread from the static context and the
                    // stored activity reference, but it is attached only in onProgressUpdate.
                    MagnitudePOI point = new MagnitudePOI(ctx, me, attr);
                    // Hands the single view to onProgressUpdate on the UI thread, where it is
                    // added to the overlay.
                    publishProgress(point);
                } else {
                    missingIndexes.add(i);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MagnitudePOI... update) {
            // The first published POI clears the loading flag, so a pending delayed message shows
            // no dialog, and any dialog already showing is dismissed.
            ON_PROGRESS = false;
            if (MyDialog != null && MyDialog.isShowing()) {
                MyDialog.dismiss();
            }
            // publishProgress is given one view per call, so update holds exactly that view.
            getAr().addARView(update[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Ends the loading state also when no POI was published.
            ON_PROGRESS = false;
            if (MyDialog != null && MyDialog.isShowing()) {
                MyDialog.dismiss();
            }
        }

    }

}
