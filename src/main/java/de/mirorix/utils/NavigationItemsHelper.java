package de.mirorix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import de.mirorix.alpregio.Ferienland.AppProperties;
import de.mirorix.alpregio.Ferienland.DetailListTabActivity;
import de.mirorix.alpregio.Ferienland.DetailsTabActivity;
import de.mirorix.alpregio.Ferienland.EmergencyCallActivity;
import de.mirorix.alpregio.Ferienland.MapsGroup;
import de.mirorix.alpregio.Ferienland.MyApplication;
import de.mirorix.alpregio.Ferienland.OAApi;
import de.mirorix.alpregio.Ferienland.OfflineSettingsActivity;
import de.mirorix.alpregio.Ferienland.R;
import de.mirorix.alpregio.Ferienland.SubMenuListActivity;
import de.mirorix.alpregio.Ferienland.TourPlanningActivity;
import de.mirorix.alpregio.Ferienland.WebViewActivity;
import de.mirorix.themenapp.RegionFilterActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NavigationItemsHelper
{

	/**
	 * Checks if a navigation item can be handled by the app (for example if there is an activity that can display provide some
	 * content).
	 * 
	 * @param uriString
	 *            uri String
	 * @return boolean
	 */
	public static boolean canHandleUri(String uriString)
	{
		return uriString.startsWith("http://") //
				|| uriString.startsWith("https://")//
				|| uriString.startsWith("market://")//
				|| uriString.startsWith("file://")//
				|| uriString.startsWith("feed://")//
				|| uriString.startsWith("shortcut://poi")//
				|| uriString.startsWith("shortcut://tour")//
				|| uriString.startsWith("menu://categories")//
				|| uriString.startsWith("menu://tours")//
				|| uriString.startsWith("menu://memos")//
				|| uriString.startsWith("menu://favourites")//
				|| uriString.startsWith("menu://toptips")//
				|| uriString.startsWith("menu://map")//
				|| uriString.startsWith("menu://emergencyCall")//
				|| uriString.startsWith("menu://tourPlanner")//
				|| uriString.startsWith("menu://feedback")//
				|| uriString.startsWith("menu://offlineSettings")//
				|| uriString.startsWith("submenu://")//
				|| (uriString.startsWith("menu://full") && AppProperties.isThemeApp());

	}

	/**
	 * processes the url for a menu item and creates the corresponding intent to open an Activity. The intent can be used
	 * to start an activity immediately with startActivity(Intent).
	 * 
	 * @param contextFrom
	 *            the context
	 * @param url
	 *            the uri string. Should be taken from the NavigationItem class
	 * @param linkName
	 *            the title of this menuItem
	 * @return the intent that opens it's appropriate activity. NULL if there is no Activity for this uri.
	 */
	public static Intent getIntentFromUri(Context contextFrom, String url, String linkName)
	{
		Intent intent = null;

		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("feed://"))
		{
			intent = new Intent(contextFrom, WebViewActivity.class);
			intent.putExtra("headerText", linkName);
			// The one-argument decode uses the platform default charset, so "a%20b" becomes "a b".
			intent.putExtra("url", URLDecoder.decode(url));
		}

		else if (url.startsWith("market://"))
		{
			final String uriString = url.replace("market://", "http://").replace(" ", "+").replace("&", "%26");

			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriString));
		}

		else if (url.startsWith("shortcut://poi") || url.startsWith("shortcut://tour"))
		{
			final String objectId = url.substring(url.lastIndexOf('/') + 1);
			final String stripedUrl = url.substring(0, url.lastIndexOf('/'));
			final String parentId = stripedUrl.substring(stripedUrl.lastIndexOf('/') + 1);
			final boolean touren = url.startsWith("shortcut://tour");
			// Only the first two slots of positions are read to pick a screen. Both at -1 opens
			// the object directly by its id, only slot 0 at -1 opens the submenu list at slot 1's
			// position, and any other result passes the whole array to a list screen.
			final int[] positions = OAApi.instance(contextFrom).getPositionInTree(objectId, parentId, touren);
			if (positions[0] == -1 && positions[1] == -1) // objectId und/oder
															// parentId nicht
															// auffindbar
			{
				intent = new Intent(contextFrom, DetailsTabActivity.class);
				intent.putExtra("headerText", linkName);
				intent.putExtra("touren", touren);
				intent.putExtra("objectId", objectId);
				intent.putExtra("CASE", 1);
			}
			else if (positions[0] == -1) // parentObj nicht aufzufinden
			{
				intent = new Intent(contextFrom, SubMenuListActivity.class);
				intent.putExtra("headerText", linkName);
				intent.putExtra("touren", touren);
				intent.putExtra("position", positions[1]);// position des
															// parentElement, da
															// diese Itemposition
															// in der
															// SubMenuListActivity
															// nur zur ermittlung
															// des Parent-Objects
															// genutzt wird
				intent.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBSUBMENULIST);

			}
			else
			{
				// With the region filter enabled, the same four extras go to RegionFilterActivity
				// instead of DetailListTabActivity.
				if (AppProperties.includeRegionFilter())
				{
					intent = new Intent(contextFrom, RegionFilterActivity.class);
					intent.putExtra("headerText", linkName);
					intent.putExtra("touren", touren);
					intent.putExtra("positions", positions);
					intent.putExtra("CASE", 1);
				}
				else
				{
					intent = new Intent(contextFrom, DetailListTabActivity.class);
					intent.putExtra("headerText", linkName);
					intent.putExtra("touren", touren);
					intent.putExtra("positions", positions);
					intent.putExtra("CASE", 1);
				}

			}
		}

		else if (url.startsWith("menu://categories") || url.startsWith("menu://tours"))// Categories
		{
			final boolean touren;
			if (url.startsWith("menu://tours"))
			{
				touren = true;

			}
			else
			{
				touren = false;
			}

			intent = new Intent(contextFrom, SubMenuListActivity.class);
			intent.putExtra("headerText", linkName);
			intent.putExtra("touren", touren);
			intent.putExtra("CASE", SubMenuListActivity.PopulateListTask.SUBMENULIST);
		}

		else if (url.startsWith("menu://memos") || url.startsWith("menu://favourites"))// Merkzettel
		// (Gespeicherte
		// Touren und POIs)
		{
			intent = new Intent(contextFrom, DetailListTabActivity.class);
			intent.putExtra("CASE", 3);
			intent.putExtra("headerText", linkName);
			intent.putExtra("onMerkzettel", true);
		}

		else if (url.startsWith("menu://toptips"))// TopTip
		{
			intent = new Intent(contextFrom, DetailListTabActivity.class);
			intent.putExtra("CASE", 2);
			intent.putExtra("headerText", linkName);

		}

		else if (url.startsWith("menu://map"))// Karte
		{
			// This branch and the next three carry no extras, so linkName does not reach those
			// screens.
			intent = new Intent(contextFrom, MapsGroup.class);

		}

		else if (url.startsWith("menu://emergencyCall"))// Notruf
		{
			intent = new Intent(contextFrom, EmergencyCallActivity.class);

		}
		else if (url.startsWith("menu://tourPlanner"))// Tourenplaner
		{
			intent = new Intent(contextFrom, TourPlanningActivity.class);

		}
		else if (url.startsWith("menu://offlineSettings"))// Offline-Einstellungen
		{
			intent = new Intent(contextFrom, OfflineSettingsActivity.class);

		}
		else if (url.startsWith("menu://feedback"))// Feedback
		{

			// The strings come from the application context rather than contextFrom, and the
			// subject is the localized prefix followed by the app name. EXTRA_EMAIL takes a String
			// array even for one recipient, and the message/rfc822 type aims the send at mail
			// apps.
			intent = new Intent(android.content.Intent.ACTION_SEND);
			final Resources res = MyApplication.getAppContext().getResources();
			final String recipient = res.getString(R.string.feedback_recipient);
			final String subject = MyApplication.getAppContext().getString(R.string.Feedback_fuer_)
					+ res.getString(R.string.app_name);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.setType("message/rfc822");

		}

		else if (url.startsWith("menu://full")) // Menu als Topicliste
		{

			// Outside the theme app this branch leaves intent null. The full URL is passed as
			// topicUrl, and touren is always true here.
			if (AppProperties.isThemeApp())
			{

				if (AppProperties.includeRegionFilter())
				{
					intent = new Intent(contextFrom, RegionFilterActivity.class);
					intent.putExtra("CASE", 4);
					intent.putExtra("headerText", linkName);
					intent.putExtra("touren", true);
					intent.putExtra("topicUrl", url);
				}
				else
				{
					intent = new Intent(contextFrom, DetailListTabActivity.class);
					intent.putExtra("CASE", 4);
					intent.putExtra("headerText", linkName);
					intent.putExtra("topicUrl", url);
					intent.putExtra("touren", true);
				}
			}
		}

		return intent;

	}

	/**
	 * navigation holds a title at each even index and its URI at the next odd index. The root's
	 * expected size is the pair count, so 10 entries give 5. An odd-length array makes
	 * generateNavigationItem read past the end.
	 */
	public static NavigationItem getNavigationMenu(String[] navigation)
	{
		final NavigationItem navigationMenuItem = new NavigationItem(null, null, true, navigation.length / 2);

		for (int i = 0; i < navigation.length; i += 2)
		{
			// null means the URI was rejected, and such entries are dropped.
			final NavigationItem newItem = generateNavigationItem(navigation, i);

			if (newItem != null)
			{
				if (newItem.isMenu())
				{
					// A submenu has already consumed its children's entries inside
					// generateNavigationItem, so they are skipped here. A submenu expecting 3
					// items moves i past 6 slots, plus the usual 2 for its own pair.
					i += newItem.getExpectedSize() * 2;
					// A submenu whose children were all rejected is left out, but its entries are
					// still skipped.
					if (newItem.size() == 0)
					{
						continue;
					}
				}
				navigationMenuItem.addNavigationItem(newItem);
			}

		}

		// Logs the built top level and each submenu's size at error level on every call.
		Log.e(NavigationItemsHelper.class, "NavigationMenu " + navigationMenuItem.size());
		for (int i = 0; i < navigationMenuItem.size(); i++)
		{
			Log.e(NavigationItemsHelper.class, i + " " + navigationMenuItem.getNavigationItem(i).getTitle());
			if (navigationMenuItem.getNavigationItem(i).isMenu())
			{
				Log.e(NavigationItemsHelper.class, "isSubMenu " + navigationMenuItem.getNavigationItem(i).size());
			}
		}

		return navigationMenuItem;
	}

	/**
	 * Builds the item for the pair starting at index i, or returns null when canHandleUri rejects
	 * the URI.
	 */
	private static NavigationItem generateNavigationItem(String[] navigation, int i)
	{
		String uri;
		try
		{
			// Only the URI is decoded as UTF-8; the title at navigation[i] is used as stored.
			uri = URLDecoder.decode(navigation[i + 1], "utf-8");
			if (uri.startsWith("menu://exclusive"))
			{
				if (AppProperties.isTelekomPremium())
				{
					uri = uri.substring(17);
				}
			}
			if (canHandleUri(uri))
			{
				if (uri.startsWith("submenu://"))
				{
					final int items = Integer.parseInt(uri.substring(10));
					final NavigationItem subMenuNavigationMenuItem = new NavigationItem(navigation[i], uri, true, items);
					for (int j = 0; j < subMenuNavigationMenuItem.getExpectedSize() * 2; j += 2)
					{
						final NavigationItem subMenuNewItem = generateNavigationItem(navigation, i + 2 + j);
						if (subMenuNewItem != null)
						{
							if (subMenuNewItem.isMenu())
							{
								// This grows this submenu's expected size by the nested one's.
								// getNavigationMenu multiplies that size by two to skip entries, and
								// this loop skips the nested one's entries the same way.
								subMenuNavigationMenuItem.increaseExpectedSize(subMenuNewItem.getExpectedSize());
								j += subMenuNewItem.getExpectedSize() * 2;
								if (subMenuNewItem.size() == 0)
								{
									continue;
								}
							}
							subMenuNavigationMenuItem.addNavigationItem(subMenuNewItem);
						}
					}
					return subMenuNavigationMenuItem;

				}

				// A leaf keeps the raw title and the decoded, possibly unwrapped URI.
				return new NavigationItem(navigation[i], uri);
			}
			else
			// Cant handle uri
			{
				Log.e(NavigationItemsHelper.class, "Cant handle navigation uri: " + uri);
			}

		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so in practice this path only
			// logs and the method returns null.
			e.printStackTrace();
		}
		return null;

	}
}
