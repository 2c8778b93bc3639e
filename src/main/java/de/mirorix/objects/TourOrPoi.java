/*
 * Holds one entry of the server's list as plain fields. It is Serializable, so every field travels
 * with it when it is serialized or passed on by Java serialization. Several fields have getters
 * but no setters in this class.
 */
package de.mirorix.objects;

import java.io.Serializable;

/**
 * A tour or POI as the region's server lists it; a latitude or longitude of 0 means it has no
 * coordinates.
 */
public class TourOrPoi implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	/** "tour" or "poi" */
	private String type;
	private String categoryid;
	private String imageid;
	private String iconMapUrl;
	/**
	 * A double cannot be null, so a missing coordinate is written as 0 here and in longitude.
	 */
	private double latitude;
	private double longitude;
	private double altitude;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public String getImageid() {
		return imageid;
	}

	public String getIconMapUrl() {
		return iconMapUrl;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}
}
