/*
 * Keeps the waypoints of one route in a single process-wide instance, created on the first call to
 * instance(). addItem appends a waypoint and returns it so the caller can fill its leg later with
 * setResult. checkResults lists the legs that still lack a geometry, and clear empties the list
 * for the next route.
 */
package de.mirorix.objects;

import java.util.ArrayList;

/**
 * The waypoints of the route being planned. Each waypoint after the first holds the leg that leads
 * to it, once the routing server has answered.
 */
public class RoutingContainer {

	/**
	 * Built lazily on first use; AppTest sets this field back to null by reflection to imitate a
	 * new process, so its name must stay.
	 */
	private static RoutingContainer instance;
	private final ArrayList<RoutingItem> items = new ArrayList<RoutingItem>();

	public static RoutingContainer instance() {
		if (instance == null) {
			instance = new RoutingContainer();
		}
		return instance;
	}

	public int getItemsSize() {
		return items.size();
	}

	public RoutingItem getItem(int i) {
		return items.get(i);
	}

	public RoutingItem addItem(double latitude, double longitude) {
		RoutingItem item = new RoutingItem(latitude, longitude);
		items.add(item);
		return item;
	}

	public void clear() {
		items.clear();
	}

	/** The indexes of the waypoints whose leg has no result yet. */
	public ArrayList<Integer> checkResults() {
		ArrayList<Integer> missing = new ArrayList<Integer>();
		// Starts at 1 because the first waypoint has no leg; example: with waypoints 0, 1 and 2
		// and only 2 answered, the result is [1]; with fewer than two waypoints it is empty.
		for (int i = 1; i < items.size(); i++) {
			if (items.get(i).getGeometry() == null) {
				missing.add(i);
			}
		}
		return missing;
	}

	public static class RoutingItem {
		private final double latitude;
		private final double longitude;
		/** The leg from the previous waypoint: km, minutes and its points. */
		private double distance;
		private double duration;
		private String geometry;

		RoutingItem(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public double getDistance() {
			return distance;
		}

		public double getDuration() {
			return duration;
		}

		public String getGeometry() {
			return geometry;
		}

		/**
		 * A null geometry keeps this leg counted as missing by checkResults.
		 */
		public void setResult(double distance, double duration, String geometry) {
			this.distance = distance;
			this.duration = duration;
			this.geometry = geometry;
		}
	}
}
