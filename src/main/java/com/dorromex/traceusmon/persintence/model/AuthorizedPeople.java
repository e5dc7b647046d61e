package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

/**
 * A person allowed to pick a student up. Filled by Gson inside Student ("authorized_people"),
 * so the field names are the JSON keys. img is a photo URL and may be null or empty.
 */
public class AuthorizedPeople implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String dni;
    private String relation_name;
    private String img;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDni() {
        return dni;
    }

    public String getRelation_name() {
        return relation_name;
    }

    public String getImg() {
        return img;
    }
}
