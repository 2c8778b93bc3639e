/*
 * Forms a tree of menu entries that can be passed between activities as a Parcelable. Entries are
 * added to a menu one at a time. Lookups by title or uri scan only the direct children, while
 * includesTopTipps and includesOfflineSettings search the whole subtree by uri prefix.
 * writeToParcel writes the fields and then the children recursively, and CREATOR reads them back
 * in the same order.
 */
package de.mirorix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A node of the navigation menu: an entry with a title and a uri, or a (sub)menu holding entries.
 */
public class NavigationItem implements Parcelable
{

	private final String title;
	private final String uri;
	private final boolean isMenu;
	/** The number of array pairs this menu takes, its nested menus' entries included. */
	private int expectedSize;
	private final ArrayList<NavigationItem> items = new ArrayList<NavigationItem>();

	public NavigationItem(String title, String uri, boolean isMenu, int expectedSize)
	{
		this.title = title;
		this.uri = uri;
		this.isMenu = isMenu;
		this.expectedSize = expectedSize;
	}

	public NavigationItem(String title, String uri)
	{
		// A plain entry: not a menu, and with an expected size of 0.
		this(title, uri, false, 0);
	}

	public String getTitle()
	{
		return title;
	}

	public String getUri()
	{
		return uri;
	}

	public boolean isMenu()
	{
		return isMenu;
	}

	public int size()
	{
		return items.size();
	}

	public NavigationItem getNavigationItem(int i)
	{
		return items.get(i);
	}

	public void addNavigationItem(NavigationItem item)
	{
		items.add(item);
	}

	public int getExpectedSize()
	{
		return expectedSize;
	}

	public void increaseExpectedSize(int size)
	{
		// Adds to the count given at construction, for example as the entries of a nested menu are
		// counted.
		expectedSize += size;
	}

	/** The entry of this menu with the given title, or null. */
	public NavigationItem getNavigationItemByTitle(String title)
	{
		for (NavigationItem item : items)
		{
			// Only direct children are searched and the first match wins; every child needs a
			// non-null title here.
			if (item.getTitle().equals(title))
			{
				return item;
			}
		}
		return null;
	}

	/** The entry of this menu with the given uri, or null. */
	public NavigationItem getNavigationItemByUri(String uri)
	{
		for (NavigationItem item : items)
		{
			// Each child needs a non-null uri here as well; the uri must match exactly.
			if (item.getUri().equals(uri))
			{
				return item;
			}
		}
		return null;
	}

	public int indexOfItem(NavigationItem item)
	{
		// NavigationItem does not override equals, so only the same instance is found; otherwise
		// the result is -1.
		return items.indexOf(item);
	}

	/** Whether this menu or one of its submenus holds the Top Tipps. */
	public boolean includesTopTipps()
	{
		return includesUri("menu://toptips");
	}

	/** Whether this menu or one of its submenus holds the offline settings. */
	public boolean includesOfflineSettings()
	{
		return includesUri("menu://offlineSettings");
	}

	private boolean includesUri(String prefix)
	{
		for (NavigationItem item : items)
		{
			if (item.getUri().startsWith(prefix) || item.includesUri(prefix))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(uri);
		// Written as an int and read back by comparing it with 1.
		dest.writeInt(isMenu ? 1 : 0);
		dest.writeInt(expectedSize);
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<NavigationItem> CREATOR = new Parcelable.Creator<NavigationItem>()
	{
		@Override
		public NavigationItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments from left to right, so the reads follow the write order:
			// title, uri, flag, size.
			final NavigationItem item = new NavigationItem(in.readString(), in.readString(), in.readInt() == 1, in.readInt());
			// The children come after the fields and are read into the new item's own list through
			// this same CREATOR, recursing to any depth.
			in.readTypedList(item.items, CREATOR);
			return item;
		}

		@Override
		public NavigationItem[] newArray(int size)
		{
			return new NavigationItem[size];
		}
	};
}
