/*
 * Stores the application context in a static field when the application starts; getAppContext
 * returns null only before Application.onCreate has run.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for classes that have no context of their own.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
