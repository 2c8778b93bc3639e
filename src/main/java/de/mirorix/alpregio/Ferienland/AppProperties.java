/*
 * Holds the app's feature switches as static flags. init() copies each bool resource into its
 * field once, and the static getters only return those copies, so the switches stay fixed for the
 * run. isTelekomPremium is the exception: it asks SimOperatorUtil on every call.
 */
package de.mirorix.alpregio.Ferienland;

import android.content.res.Resources;

import de.mirorix.utils.SimOperatorUtil;

/**
 * The app's settings, read from the bool resources in res/values/settings.xml by init().
 */
public class AppProperties {

	/**
	 * Static booleans default to false, so every getter answers false until init() has run.
	 */
	static boolean regionFilter, oaWinterMap, swissTopoMap, swissTopoMapStandalone, offlineFunctionality, audioGuide,
			videoGuide, themeApp, adMob;

	public static void init() {
		// MyApplication.onCreate must have stored the context first; before that getAppContext
		// returns null and this call throws.
		Resources res = MyApplication.getAppContext().getResources();
		regionFilter = res.getBoolean(R.bool.includeRegionFilter);
		oaWinterMap = res.getBoolean(R.bool.includeOAWinterMap);
		swissTopoMap = res.getBoolean(R.bool.includeSwissTopoMap);
		swissTopoMapStandalone = res.getBoolean(R.bool.includeSwissTopoMapStandalone);
		offlineFunctionality = res.getBoolean(R.bool.includeOfflineFunctionality);
		audioGuide = res.getBoolean(R.bool.includeAudioGuide);
		videoGuide = res.getBoolean(R.bool.includeVideoGuide);
		themeApp = res.getBoolean(R.bool.isThemeApp);
		adMob = res.getBoolean(R.bool.includeAdMob);
	}

	public static boolean includeRegionFilter() {
		return regionFilter;
	}

	public static boolean includeOAWinterMap() {
		return oaWinterMap;
	}

	public static boolean includeSwissTopoMap() {
		return swissTopoMap;
	}

	public static boolean includeSwissTopoMapStandalone() {
		return swissTopoMapStandalone;
	}

	public static boolean includeOfflineFunctionality() {
		return offlineFunctionality;
	}

	public static boolean includeAudioGuide() {
		return audioGuide;
	}

	public static boolean includeVideoGuide() {
		return videoGuide;
	}

	public static boolean isThemeApp() {
		return themeApp;
	}

	public static boolean includeAdMob() {
		return adMob;
	}

	/** Asks the SIM every time; nothing else decides it. */
	public static boolean isTelekomPremium() {
		return SimOperatorUtil.isTelekomPremium(MyApplication.getAppContext());
	}
}
