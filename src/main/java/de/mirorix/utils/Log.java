/*
 * Wraps android.util.Log and uses the class's simple name as the tag. Verbose and debug output is
 * switched off for non-debuggable builds only once init has been called with a context.
 */
package de.mirorix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Logs under the calling class's name; verbose and debug messages only in debuggable builds.
 */
public class Log
{

	/**
	 * true until init runs, so messages logged before init appear in every build.
	 */
	private static boolean debug = true;

	public static void init(Context context)
	{
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static void v(Class<?> cls, String msg)
	{
		if (debug)
		{
			android.util.Log.v(cls.getSimpleName(), msg);
		}
	}

	public static void d(Class<?> cls, String msg)
	{
		if (debug)
		{
			android.util.Log.d(cls.getSimpleName(), msg);
		}
	}

	/**
	 * Errors are logged whatever the build.
	 */
	public static void e(Class<?> cls, String msg)
	{
		android.util.Log.e(cls.getSimpleName(), msg);
	}
}
