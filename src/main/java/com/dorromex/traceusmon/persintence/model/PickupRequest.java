package com.dorromex.traceusmon.persintence.model;

/**
 * A pickup request from the "response" array of getPendingPickups, filled by Gson, so the field
 * names are the JSON keys. status: 0 pending, 1 approved, 2 denied. done: 1 once the student has
 * been handed over.
 */
public class PickupRequest {

    private String request_id;
    private int status;
    private String request_date;
    private String resolution_date;
    private String traveller_name;
    private String tutor_name;
    private String teacher;
    private int done;
    private String done_date;

    public String getRequest_id() {
        return request_id;
    }

    public int getStatus() {
        return status;
    }

    public String getRequest_date() {
        return request_date;
    }

    public String getResolution_date() {
        return resolution_date;
    }

    public String getTraveller_name() {
        return traveller_name;
    }

    public String getTutor_name() {
        return tutor_name;
    }

    public String getTeacher() {
        return teacher;
    }

    public int getDone() {
        return done;
    }

    public String getDone_date() {
        return done_date;
    }
}
