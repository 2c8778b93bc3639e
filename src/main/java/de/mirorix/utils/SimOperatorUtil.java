package de.mirorix.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Decides from the SIM operator code and name whether the premium features apply.
 */
public class SimOperatorUtil
{

	/**
	 * checks if the device uses the telekom sim card
	 * 
	 * @param context
	 *            the application context
	 * @return true if the sim card is from the telekom
	 */
	public static boolean isTelekomPremium(Context context)
	{
		boolean isTelekom = false;
		final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		android.util.Log.e("TELEPHONY MANAGER?", "SimOperator: " + manager.getSimOperator());
		android.util.Log.e("TELEPHONY MANAGER?", "SimOperatorName: " + manager.getSimOperatorName());
		android.util.Log.e("TELEPHONY MANAGER?", "NetworkOperatorName: " + manager.getNetworkOperatorName());
		// The operator code is MCC followed by MNC. For example, "26201" gives mcc 262 and mnc 1,
		// so "01" and "1" compare equal.
		final String operator = manager.getSimOperator();
		final String operatorName = manager.getSimOperatorName();

		if (operator != null && operatorName != null)
		{

			// A non-numeric code throws NumberFormatException, which this block does not catch.
			try
			{
				final int mcc = Integer.parseInt(operator.substring(0, 3));
				final int mnc = Integer.parseInt(operator.substring(3));

				// This requires both the numeric code and one of the exact, case-sensitive names
				// below.
				isTelekom = mcc == 262 && mnc == 1 && checkOperatorName(operatorName);
			}
			catch (final IndexOutOfBoundsException ex)
			{
				// operator code too short: not a telekom sim card
			}

		}

		return isTelekom;
	}

	private static boolean checkOperatorName(String operatorName)
	{
		return operatorName.equals("Telekom") || operatorName.equals("Telekom.de") || operatorName.equals("Telekom D")
				|| operatorName.equals("T-Mobile") || operatorName.equals("T-Mobile.de") || operatorName.equals("T-Mobile D");
	}

}
