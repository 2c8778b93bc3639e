/*
 * Holds the title, position and icon of one point for the AR view, all fixed at construction. The
 * two public constructors differ only in how the icon is given, and both end in the private one.
 * The resource form leaves the Bitmap null, and the Bitmap form leaves the resource id 0. The
 * field that was not used keeps that empty value.
 */
package de.mirorix.magnitude;

import android.graphics.Bitmap;

/**
 * What an AR POI shows and where it lies; its icon is a drawable resource or a Bitmap. The image id
 * and the tour flag are taken but not shown.
 */
public class PoiAttributes {

    private final String title;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final int iconResource;
    private final Bitmap icon;

    public PoiAttributes(String title, String imageId, double latitude, double longitude, double altitude,
            int iconResource, boolean tour) {
        this(title, imageId, latitude, longitude, altitude, iconResource, null, tour);
    }

    public PoiAttributes(String title, String imageId, double latitude, double longitude, double altitude,
            Bitmap icon, boolean tour) {
        this(title, imageId, latitude, longitude, altitude, 0, icon, tour);
    }

    private PoiAttributes(String title, String imageId, double latitude, double longitude, double altitude,
            int iconResource, Bitmap icon, boolean tour) {
        this.title = title;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.iconResource = iconResource;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /**
     * 0 when the icon was given as a Bitmap.
     */
    public int getIconResource() {
        return iconResource;
    }

    /**
     * null when the icon was given as a resource id.
     */
    public Bitmap getIcon() {
        return icon;
    }
}
