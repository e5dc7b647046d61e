/*
 * A plain holder for one location post: the session and travel it belongs to, the coordinates, the
 * speed and when the position was taken. It is built empty and then filled field by field through
 * its setters.
 */
package com.dorromex.traceusmon.persintence.model;

/**
 * A location post that failed and waits in TrackerServices to be sent again.
 */
public class LocationUpdates {

    /**
     * Both ids are kept as strings, as given, with no check or conversion.
     */
    private String sessionId;
    private String travelId;
    private double latitude;
    private double longitude;
    private double speed;
    private String locationDate;

    /**
     * Until each setter runs, the strings read null and the numbers read 0.0, so a half-filled
     * post reports a position of 0.0, 0.0 rather than failing.
     */
    public LocationUpdates() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTravelId() {
        return travelId;
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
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

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getLocationDate() {
        return locationDate;
    }

    public void setLocationDate(String locationDate) {
        this.locationDate = locationDate;
    }
}
