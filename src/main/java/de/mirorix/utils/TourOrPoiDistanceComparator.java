/*
 * Orders tours and POIs by straight-line distance from the location that
 * LocationManagement.CURRENT_LOCATION held when the comparator was constructed. compare writes to
 * instance fields and to two scratch Location objects on every call, so one instance must not be
 * shared by concurrent sorts.
 */
package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.Ferienland.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Sorts tours and POIs by their distance to the current location. Objects without coordinates are sorted to the end.
 */
public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi>
{

	private double latitude1;
	private double longitude1;
	private double latitude2;
	private double longitude2;
	private Location currentLocation = null;
	private Location tmp1, tmp2;

	public TourOrPoiDistanceComparator()
	{
		// The reference is read only once, and if it is null every comparison returns 0.
		currentLocation = LocationManagement.CURRENT_LOCATION;
		tmp1 = new Location("Temporary1");
		tmp2 = new Location("Temporary2");
	}

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2)
	{
		if (currentLocation != null)
		{
			latitude1 = object1.getLatitude();
			longitude1 = object1.getLongitude();
			latitude2 = object2.getLatitude();
			longitude2 = object2.getLongitude();

			// A zero latitude or longitude counts as missing. Two missing objects compare equal,
			// and a missing one sorts after any located one.
			if ((latitude1 == 0 || longitude1 == 0) && (latitude2 == 0 || longitude2 == 0))
			{
				return 0;
			}

			if (latitude1 == 0 || longitude1 == 0)
			{
				return 1;
			}
			else if (latitude2 == 0 || longitude2 == 0)
			{
				return -1;
			}

			tmp1.setLatitude(latitude1);
			tmp1.setLongitude(longitude1);
			tmp2.setLatitude(latitude2);
			tmp2.setLongitude(longitude2);
			// distanceTo returns meters. Equal distances return 0, so a stable sort keeps their
			// input order.
			if (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2))
			{
				return -1;
			}
			else if (currentLocation.distanceTo(tmp1) == currentLocation.distanceTo(tmp2))
			{
				return 0;
			}

			return 1;
		}
		return 0;
	}
}
