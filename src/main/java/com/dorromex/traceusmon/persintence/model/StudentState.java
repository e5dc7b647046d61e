package com.dorromex.traceusmon.persintence.model;

/**
 * A student's mark on a travel, kept locally as JSON (DBHelper key "<travelId>_states") until the
 * stop is sent. Two entries are equal when they are for the same travel, stop and student,
 * whatever their state, date or position. state: 1 yes, 0 no, 3 delay.
 */
public class StudentState {

    private String travelId;
    private int stopId;
    private int alumnoId;
    private double latitude;
    private double longitude;
    private String dateState;
    private int state;

    public StudentState() {
    }

    public void setTravelId(String travelId) {
        this.travelId = travelId;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public int getAlumnoId() {
        return alumnoId;
    }

    public void setAlumnoId(int alumnoId) {
        this.alumnoId = alumnoId;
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

    public String getDateState() {
        return dateState;
    }

    public void setDateState(String dateState) {
        this.dateState = dateState;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof StudentState)) return false;
        StudentState other = (StudentState) obj;
        return stopId == other.stopId && alumnoId == other.alumnoId
                && (travelId == null ? other.travelId == null : travelId.equals(other.travelId));
    }

    @Override
    public int hashCode() {
        int result = travelId != null ? travelId.hashCode() : 0;
        result = 31 * result + stopId;
        result = 31 * result + alumnoId;
        return result;
    }
}
