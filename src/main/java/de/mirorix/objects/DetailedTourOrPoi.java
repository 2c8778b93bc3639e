/*
 * Adds a description to the listed tour or POI and, for tours, length, duration and geometry.
 * These are plain non-transient fields, so they travel with the object when it is serialized.
 */
package de.mirorix.objects;

/**
 * A tour or POI with its details; tours have a length in km, a duration in minutes and a geometry
 * of "longitude,latitude" points separated by spaces.
 */
public class DetailedTourOrPoi extends TourOrPoi {

	/**
	 * Serialized data stays readable only while this value stays 1.
	 */
	private static final long serialVersionUID = 1L;

	private String description;
	private double length;
	private int time;
	private String geometry;
	/** A route the user planned with the route planner. */
	private boolean routingTour;

	public String getDescription() {
		return description;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public String getGeometry() {
		return geometry;
	}

	/**
	 * Stored as given; nothing here parses or checks the point format.
	 */
	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public void setRoutingTour(boolean routingTour) {
		this.routingTour = routingTour;
	}
}
