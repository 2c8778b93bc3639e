/*
 * Builds a routing-server request from two waypoints, parses the reply's distance, duration and
 * geometry into the destination waypoint, and totals these over a RoutingContainer. Each leg is
 * stored in the item it ends at, so item 0, the start, carries no leg and every loop begins at
 * index 1.
 */
package de.mirorix.alpregio.Ferienland;

import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingContainer.RoutingItem;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the routing server for the legs between waypoints and sums up a planned route.
 */
public class Routing {

	/**
	 * Fetches the leg from one waypoint to the next and stores it in the second. Blocks: call it in
	 * the background.
	 */
	public static void requestLeg(RoutingItem from, RoutingItem to) throws IOException, JSONException {
		// Coordinates are appended with Java's default double formatting, e.g.
		// from=47.5,11.2&to=47.6,11.3.
		String url = MyApplication.getAppContext().getString(R.string.routing_url) + "?from=" + from.getLatitude() + ","
				+ from.getLongitude() + "&to=" + to.getLatitude() + "," + to.getLongitude();
		JSONObject leg = new JSONObject(OAApi.download(url));
		// A missing field throws JSONException before setResult, so the waypoint keeps its old
		// values.
		to.setResult(leg.getDouble("distance"), leg.getDouble("duration"), leg.getString("geometry"));
	}

	/** km */
	public static double getTourDistance(RoutingContainer container) {
		double distance = 0;
		for (int i = 1; i < container.getItemsSize(); i++) {
			distance += container.getItem(i).getDistance();
		}
		return distance;
	}

	/** minutes */
	public static double getTourDuration(RoutingContainer container) {
		double duration = 0;
		for (int i = 1; i < container.getItemsSize(); i++) {
			duration += container.getItem(i).getDuration();
		}
		return duration;
	}

	/** The legs' points one after another, as a tour's geometry. */
	public static String getTourGeometryString(RoutingContainer container) {
		StringBuilder geometry = new StringBuilder();
		for (int i = 1; i < container.getItemsSize(); i++) {
			// Legs are joined by one space, giving a single space-separated point list like the
			// geometries showPath reads.
			if (geometry.length() > 0) {
				geometry.append(' ');
			}
			geometry.append(container.getItem(i).getGeometry());
		}
		return geometry.toString();
	}
}
