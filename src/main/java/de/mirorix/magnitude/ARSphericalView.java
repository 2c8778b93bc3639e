/*
 * Holds a fixed position for a view; ARLayout reads it through getLocation to find the view's
 * bearing from the viewer, and only latitude, longitude and altitude are set.
 */
package de.mirorix.magnitude;

import android.content.Context;
import android.location.Location;
import android.view.View;

/**
 * A view that ARLayout places by the direction of its location from the viewer.
 */
public class ARSphericalView extends View {

    /**
     * Protected so subclasses can read the position directly.
     */
    protected final Location location = new Location("poi");

    public ARSphericalView(Context context, double latitude, double longitude, double altitude) {
        super(context);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
    }

    public Location getLocation() {
        return location;
    }
}
