package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

/**
 * A tutor of a student. Built by the parsers, or filled by Gson inside Student ("tutorsInfo"),
 * so the field names are the JSON keys. call_status_color may be null or empty.
 */
public class TutorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String mail;
    private String phone;
    private String call_status;
    private String call_status_color;
    private int call_status_id;

    public TutorInfo(int id, String name, String mail, String phone, String call_status,
                     String call_status_color, int call_status_id) {
        this.id = id;
        this.name = name;
        this.mail = mail;
        this.phone = phone;
        this.call_status = call_status;
        this.call_status_color = call_status_color;
        this.call_status_id = call_status_id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCall_status_color() {
        return call_status_color;
    }
}
