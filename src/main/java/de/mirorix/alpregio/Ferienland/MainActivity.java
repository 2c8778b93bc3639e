/*
 * Drives the app's main menu screen, optionally after a timed splash screen that delays setup
 * until it ends and the window has focus. The initializeApp runnable fills the main list from the
 * navigation resource array and the "more" dialog from a title-to-URI map. It also picks the
 * current map by date, handles first-run preferences and media-download prompts, and then starts
 * UpdateTask to refresh data in the background, which may add the Top Tipps entry later. List
 * clicks resolve titles back to navigation items and launch intents or a submenu activity.
 * Download choices persist in the "ApplicationPreferences" store (virgin, DontAskAgain,
 * DownloadPaused, downloadLater), and every download-links array built here holds "audio" at index
 * 0 followed by decoded URLs.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.Log;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

public class MainActivity extends Activity implements OnItemClickListener {

	private static final String TAG = "MainActivity";
	/**
	 * Option menu IDs are offset from Menu.FIRST so the two entries stay distinct in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_MORE = Menu.FIRST;
	private static final int MENU_OFFLINE_SETTINGS = Menu.FIRST + 1;

	private ListView hauptliste;
	private DefaultListAdapter adapterMainMenu;
	/**
	 * Titles shown in the list, kept in navigationMenu order; the Top Tipps title may be inserted
	 * later at its navigation index, so positions can shift at runtime.
	 */
	private Vector<String> vecMainMenu;
	private NavigationItem navigationMenu;
	private DownloadFileTask downloadFileTask;

	/**
	 * Maps a display title to a decoded URI; being a HashMap, the order of entries in the "more"
	 * dialog is not fixed, and a later put with an existing title replaces the earlier URI.
	 */
	private HashMap<String, String> menuMoreUris;
	private AlertDialog downloadFilesDialog, telekomPremiumDialog;
	/**
	 * True only when the "virgin" preference was absent or true at startup, i.e. on the first run
	 * after install.
	 */
	private boolean isVirgin = false;
	private Resources resources;

	/**
	 * Stays null until initializeApp runs, so onWindowFocusChanged and onResume use it as the sign
	 * that initialization already happened.
	 */
	private OAApi api;
	private boolean includeOfflineSettings = false;
	private boolean splashOver = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = this.getResources();
		boolean splash_screen = resources.getBoolean(R.bool.splash_screen);

		// The splash only shows on a fresh start; a recreated activity with saved state skips
		// straight to initialization.
		if (splash_screen && savedInstanceState == null) {
			this.setContentView(R.layout.splash);
			// Portrait is locked for the splash only; initializeApp releases it again near its
			// end.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			final long splashTime = resources.getInteger(R.integer.splash_time);
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(splashTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The splash ends on the UI thread: initializeApp runs now if the window has
					// focus, else onWindowFocusChanged runs it once focus returns.
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							splashOver = true;
							if (hasWindowFocus()) {
								initializeApp.run();
							}
						}
					});
				}
			});
			t.start();
		} else {
			initializeApp.run();
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// A splash that ended while the window had no focus initializes the app now.
		if (hasFocus && splashOver && api == null) {
			initializeApp.run();
		}
	}

	/**
	 * Builds the whole main screen; it must run at most once per activity instance, which the api
	 * == null check in onWindowFocusChanged relies on.
	 */
	private Runnable initializeApp = new Runnable() {
		@Override
		public void run() {
			api = OAApi.instance(MainActivity.this);
			MainActivity.this.setContentView(R.layout.main);

			AppProperties.init();
			Log.init(MainActivity.this);
			if (AppProperties.includeRegionFilter()) {
				api.preLoadRegionTree();
			}

			// Set map based on date
			try {
				if (AppProperties.includeOAWinterMap()) {
					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH is zero-based, hence the +1. Summer runs from April 1 to
					// November 14: for November 20 the month is 11 and the day is 20, which gives
					// winter; March 31 gives month 3, which also gives winter.
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DATE);

					if (month >= 4 && month <= 10) {
						MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
					} else if (month == 11 && day <= 14) {
						MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
					} else {
						MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_WINTER;
					}
				} else {
					MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
				}
			} catch (Exception e) {
				e.printStackTrace();
				MapsGroup.CURRENT_MAP = MapsGroup.MAP_OUTDOORACTIVE_SUMMER;
			}

			hauptliste = (ListView) findViewById(R.id.hauptliste);
			vecMainMenu = new Vector<String>();

			adapterMainMenu = new DefaultListAdapter(MainActivity.this, vecMainMenu);

			hauptliste.setAdapter(adapterMainMenu);
			hauptliste.setOnItemClickListener(MainActivity.this);

			menuMoreUris = new HashMap<String, String>();

			String navigationItems[] = resources.getStringArray(R.array.navigationItems);

			navigationMenu = NavigationItemsHelper.getNavigationMenu(navigationItems);
			includeOfflineSettings = navigationMenu.includesOfflineSettings();
			Log.v(getClass(), "TopTippsNeeded: " + navigationMenu.includesTopTipps());

			// Add all items to mainMenu; Top Tipps are added later if needed
			for (int i = 0; i < navigationMenu.size(); i++) {
				NavigationItem currentItem = navigationMenu.getNavigationItem(i);
				// The empty branch skips the Top Tipps entry when the menu includes it; it is
				// shown only once saved Top Tipps data is found below or UpdateTask fetches it.
				if (currentItem.getUri().equals("menu://toptips") && navigationMenu.includesTopTipps()) {
				} else {
					vecMainMenu.add(currentItem.getTitle());
				}
			}

			adapterMainMenu.notifyDataSetChanged();

			// add menu items
			menuMoreUris.put(resources.getString(R.string.legal_notice), "file://impressum.html");
			menuMoreUris.put(resources.getString(R.string.acknowledgements), "file://Acknowledgements.html");

			String menuMoreItems[] = resources.getStringArray(R.array.menuMoreItems);
			// The array is read as pairs: a title at index i and a URL-encoded URI at i+1. For
			// example, [Weather, encoded-URI] maps Weather to the decoded URI, and pairs whose URI
			// canHandleUri rejects are dropped.
			for (int i = 0; i < menuMoreItems.length; i += 2) {
				try {
					String decodedUrl = URLDecoder.decode(menuMoreItems[i + 1], "utf-8");

					if (NavigationItemsHelper.canHandleUri(decodedUrl)) {
						menuMoreUris.put(menuMoreItems[i], decodedUrl);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// TopTipps
			File[] files = getFilesDir().listFiles();
			for (File file : files) {
				if (file.getName().equals("oids-toptipps") && navigationMenu.includesTopTipps()) {
					NavigationItem topTippsItem = navigationMenu.getNavigationItemByUri("menu://toptips");
					if (topTippsItem != null) {
						// Inserting at the item's index in navigationMenu puts it where it would
						// have been if it had not been skipped in the loop above.
						vecMainMenu.add(navigationMenu.indexOfItem(topTippsItem), topTippsItem.getTitle());
						Log.d(getClass(), "oids-toptipps found in internal storage. added Top Tipps to mainlist.");
					} else {
						Log.v(getClass(), "error: toptipps item not found in navigationMenu");
					}
					// Only the first matching file matters, so the scan stops there.
					break;
				}
			}

			// Landscape starts with zero margins, matching the landscape case in
			// onConfigurationChanged.
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				hauptliste.setLayoutParams(params);
			}

			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			// The default of true makes a missing key mean first run; the flag is written false
			// immediately, so every later launch reads false.
			isVirgin = prefs.getBoolean("virgin", true);

			if (isVirgin) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("virgin", false);
				editor.commit();
			}

			if(AppProperties.isTelekomPremium() && isVirgin){
				showTelekomPremiumDialog();
			}

			// getStringArray throws NotFoundException when the resource is missing; on the first
			// run an empty array is also turned into that exception, so no notification is posted.
			try {
				String additionalMedia[] = resources.getStringArray(R.array.additionalMedia);

				if (isVirgin) {
					if (additionalMedia == null || additionalMedia.length == 0) {
						throw new NotFoundException("Array was found but is broken or empty");
					}

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					// On the first run the user gets a notification instead of a dialog; tapping
					// it opens MainActivity with a DownloadUrls extra, which onNewIntent or the
					// last branch below handles.
					Notification notification = new Notification();
					notification.icon = R.drawable.icon;
					notification.defaults = Notification.DEFAULT_ALL;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
					notificationIntent.putExtra("DownloadUrls", additionalMedia);

					String messageTitle;
					// Audio and video together use the combined title, audio alone uses the audio
					// title, and every other case uses the video title.
					if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
						messageTitle = resources.getString(R.string.additional_media_title);
					} else if (AppProperties.includeAudioGuide()) {
						messageTitle = resources.getString(R.string.additional_audio_title);
					} else {
						messageTitle = resources.getString(R.string.additional_video_title);
					}

					notification.setLatestEventInfo(MainActivity.this, messageTitle, resources
							.getString(R.string.download_now_msg), PendingIntent.getActivity(MainActivity.this, 0,
							notificationIntent, 0));

					// The notification ID is the number of media URLs, so a second notify with the
					// same count replaces the earlier notification.
					int notificationID = additionalMedia.length;
					notificationManager.notify(notificationID, notification);
				} else if (additionalMedia != null && additionalMedia.length > 0
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& !prefs.getBoolean("DontAskAgain", false)) {
					// The links array is one longer than the media list; with 3 URLs it becomes
					// ["audio", url1, url2, url3].
					String[] downloadLinks = new String[additionalMedia.length + 1];
					downloadLinks[0] = "audio";
					for (int i = 1; i < downloadLinks.length; i++) {
						downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1]);
					}

					showDownloadFilesDialog(downloadLinks);
				} else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
					MainActivity.this.onNewIntent(getIntent());
				}
			} catch (NotFoundException nfE) {
				nfE.printStackTrace();
			}

			if (!LocationManagement.instance().isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			}

			// Releases the portrait lock set for the splash.
			MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// Starts the background refresh only after the list and adapter exist, because
			// onProgressUpdate writes to them.
			new UpdateTask().execute();
		}
	};

	/**
	 * Refreshes data off the UI thread; publishProgress hands control to onProgressUpdate on the
	 * UI thread to add the Top Tipps entry.
	 */
	private class UpdateTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			if (navigationMenu.includesTopTipps()) {
				if (api.updateAndSaveTopTippsOids()) {
					publishProgress();
				}
			}
			
			if(!AppProperties.isThemeApp()){
				if(api.updateAndSavePOITree()){
					// Cached trees are cleared and reloaded only while the window has focus;
					// otherwise onResume reloads them when the user returns.
					if(hasWindowFocus()){
						api.setCatTreePOIs(null);
						api.getCatTreePOIs();
					}
				}
			}

			if(!AppProperties.isThemeApp()){
				if (api.updateAndSaveTourTree()) {
					if(hasWindowFocus()){
						api.setCatTreeTouren(null);
						api.getCatTreeTouren();
					}
				}
			}

			if (AppProperties.includeRegionFilter()) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// add Top Tipps if not yet in the main list
			NavigationItem topTippsItem = navigationMenu.getNavigationItemByUri("menu://toptips");
			if (topTippsItem != null && !vecMainMenu.contains(topTippsItem.getTitle())) {
				vecMainMenu.add(navigationMenu.indexOfItem(topTippsItem), topTippsItem.getTitle());
				adapterMainMenu.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
		// The clicked title is mapped back to its navigation item, so the lookup depends on each
		// title matching exactly one item.
		String title = (String) a.getAdapter().getItem(pos);

		NavigationItem navItem = navigationMenu.getNavigationItemByTitle(title);
		if (!navItem.isMenu()) {
			String navUri = navItem.getUri();
			// A null intent, meaning the URI had no handler, makes the click do nothing.
			Intent intent = NavigationItemsHelper.getIntentFromUri(MainActivity.this, navUri, title);

			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else {
			// Menu items open a submenu list, with the whole navigation item passed as an extra
			// for it to populate from.
			Intent intent = new Intent(MainActivity.this, SubMenuListActivity.class);
			intent.putExtra("headerText", title);
			intent.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBMENULIST_ADDITIONAL);
			intent.putExtra("navigationSubMenu", navItem);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// When enabled, the offline settings entry is added before "more".
		if(includeOfflineSettings){
			MenuItem item = menu.add(0, MENU_OFFLINE_SETTINGS, 0, R.string.offline_settings);
			item.setIcon(android.R.drawable.ic_menu_preferences);
		}

		MenuItem item = menu.add(0, MENU_MORE, 0, R.string.more);
		item.setIcon(android.R.drawable.ic_menu_more);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_MORE) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setTitle(R.string.more);

			CharSequence[] items;
			String[] additionalMedia;

			try {
				additionalMedia = resources.getStringArray(R.array.additionalMedia);

				// The download entry is placed last, and the map keys fill the leading slots in
				// HashMap iteration order.
				if (additionalMedia != null && additionalMedia.length > 0 && AppProperties.includeAudioGuide()) {
					items = new CharSequence[menuMoreUris.size() + 1];
					items[items.length - 1] = resources.getString(R.string.download_audio_title);
					int i = 0;
					for (String key : menuMoreUris.keySet()) {
						items[i++] = key;
					}
				} else {
					items = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
				}
			} catch (NotFoundException nfE) {
				items = menuMoreUris.keySet().toArray(new CharSequence[menuMoreUris.size()]);
				additionalMedia = null;
			}

			final CharSequence[] subItems = items;
			final String[] additionalMediaF = additionalMedia;

			alertDialogBuilder.setItems(subItems, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					String title = subItems[item].toString();
					String uri = menuMoreUris.get(title);

					// Choosing download clears DownloadPaused so that the dialog shows the "start"
					// message instead of the "continue" one.
					if (title.equals(resources.getString(R.string.download_audio_title))) {

						SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("DownloadPaused");
						editor.commit();

						String[] downloadLinks = new String[additionalMediaF.length + 1];
						downloadLinks[0] = "audio";
						for (int i = 1; i < downloadLinks.length; i++) {
							downloadLinks[i] = URLDecoder.decode(additionalMediaF[i - 1]);
						}

						showDownloadFilesDialog(downloadLinks);
						dialog.dismiss();
					} else if (uri != null) {
						Intent intent = NavigationItemsHelper.getIntentFromUri(MainActivity.this, uri, title);

						if (intent != null) {
							try {
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, R.string.no_activity_found_msg, Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}
				}
			});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();

			return true;
		} else if (item.getItemId() == MENU_OFFLINE_SETTINGS) {
			startActivity(new Intent(MainActivity.this, OfflineSettingsActivity.class));
		}

		// The offline settings case and unknown items fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The GPS dialog cannot be dismissed by back; the positive button opens the system location
	 * settings and the negative one shows a short hint.
	 */
	private void showGPSDisabledDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.gps_disabled_msg).setCancelable(false)
				.setPositiveButton(R.string.gps_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent gpsSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(gpsSettings);
					}
				});
		adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Toast.makeText(MainActivity.this, R.string.gps_notactivated_msg, Toast.LENGTH_SHORT).show();
			}
		});

		AlertDialog aDialog = adb.create();
		aDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// hauptliste is null while the splash is still showing, so both branches check it before
		// changing margins.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (hauptliste != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				hauptliste.setLayoutParams(params);
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (hauptliste != null) {
				// Portrait restores the top and bottom margins from dimension resources, undoing
				// the zero margins used in landscape.
				int marginTop = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_top);
				int marginBottom = resources.getDimensionPixelSize(R.dimen.hauptliste_margin_bottom);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, marginTop, 0, marginBottom);
				hauptliste.setLayoutParams(params);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Before initialization api is null, so nothing reloads; otherwise the category trees are
		// cleared and fetched again to pick up updates.
		if (api != null && !AppProperties.isThemeApp()) {
			api.setCatTreePOIs(null);
			api.setCatTreeTouren(null);

			api.getCatTreeTouren();
			api.getCatTreePOIs();
		}
	}

	@Override
	public void onDestroy() {
		// If the download prompt is still open when the activity is destroyed, downloadLater is
		// recorded in the shared preferences.
		if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("downloadLater", true);
			editor.commit();
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// A running download is paused whenever the activity leaves the screen.
		if (downloadFileTask != null) {
			downloadFileTask.pause();
		}
		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// There are two ways in: a DownloadUrls extra asks the user first, while a DownloadPaused
		// extra resumes downloading the resource URLs at once with no dialog.
		String[] downloadUrls = intent.getStringArrayExtra("DownloadUrls");
		if (downloadUrls != null) {
			String[] downloadLinks = new String[downloadUrls.length + 1];
			downloadLinks[0] = "audio";
			for (int i = 1; i < downloadLinks.length; i++) {
				downloadLinks[i] = URLDecoder.decode(downloadUrls[i - 1]);
			}

			showDownloadFilesDialog(downloadLinks);
			// The extra is removed from the activity's own intent so a later initializeApp run
			// does not show the dialog again.
			getIntent().removeExtra("DownloadUrls");
		} else if (intent.hasExtra("DownloadPaused")) {
			// Unlike initializeApp, this lookup has no NotFoundException handling.
			String[] additionalMedia = resources.getStringArray(R.array.additionalMedia);
			String[] downloadLinks = new String[additionalMedia.length + 1];
			downloadLinks[0] = "audio";
			for (int i = 1; i < downloadLinks.length; i++) {
				downloadLinks[i] = URLDecoder.decode(additionalMedia[i - 1]);
			}

			downloadFileTask = new DownloadFileTask(MainActivity.this, true);
			downloadFileTask.execute(downloadLinks);
		}
	}

	private void showDownloadFilesDialog(final String[] downloadLinks) {
		// Skips a new dialog while one is already showing, so repeated triggers do not stack
		// dialogs.
		if (downloadFilesDialog == null || !downloadFilesDialog.isShowing()) {
			String msg;

			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			// Only the presence of DownloadPaused is checked, not its value, to choose between the
			// continue and start messages.
			boolean needContinue = prefs.contains("DownloadPaused");
			if (needContinue) {
				msg = resources.getString(R.string.download_audio_continue_msg);
			} else {
				msg = resources.getString(R.string.download_audio_start_msg);
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setMessage(msg).setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// "Yes" starts the download and clears DontAskAgain, so the prompt may
							// appear again on later runs.
							downloadFileTask = new DownloadFileTask(MainActivity.this, true);
							downloadFileTask.execute(downloadLinks);
							dialog.dismiss();

							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("DontAskAgain");
							editor.commit();
						}
					}).setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							// "No" sets DontAskAgain, which stops initializeApp from showing this
							// prompt on later runs until "Yes" or "Later" clears it.
							editor.putBoolean("DontAskAgain", true);
							editor.commit();
						}
					}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// "Later" only dismisses the dialog and shows a hint; it clears
							// DontAskAgain, so the next launch asks again.
							dialog.dismiss();
							Toast.makeText(MainActivity.this, R.string.download_next_chance_hint, Toast.LENGTH_LONG)
									.show();

							SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("DontAskAgain");
							editor.commit();
						}
					});

			downloadFilesDialog = adb.create();

			downloadFilesDialog.show();
		}
	}

	/**
	 * Shown only on the first run, and only when the app property enables it; it is a single OK
	 * dialog.
	 */
	private void showTelekomPremiumDialog(){
		if (telekomPremiumDialog == null || !telekomPremiumDialog.isShowing()) {

			try{
			String msg;

			msg = resources.getString(R.string.telekom_promo_message);

			AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
			adb.setMessage(msg).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

						}
					});

			telekomPremiumDialog = adb.create();

			// A missing message resource is caught here, and the dialog is then skipped.
			telekomPremiumDialog.show();}catch(NotFoundException e){
				e.printStackTrace();
			}
		}
	}

}
