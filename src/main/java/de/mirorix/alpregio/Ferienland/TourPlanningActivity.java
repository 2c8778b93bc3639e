/*
 * Empties the shared RoutingContainer, then opens MapsGroup with ROUTING_MODE so the map starts a
 * route with no waypoints, and finishes so going back skips this activity.
 */
package de.mirorix.alpregio.Ferienland;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.mirorix.objects.RoutingContainer;

/**
 * Starts a new route: the map in routing mode, with no waypoints yet.
 */
public class TourPlanningActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RoutingContainer.instance().clear();
		Intent intent = new Intent(this, MapsGroup.class);
		intent.putExtra("ROUTING_MODE", true);
		startActivity(intent);
		finish();
	}
}
