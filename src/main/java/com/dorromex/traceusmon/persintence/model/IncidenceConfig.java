package com.dorromex.traceusmon.persintence.model;

import com.google.gson.annotations.SerializedName;

/**
 * An incidence kind that can be reported, from the "incidence_configs" list of the configs
 * reply. typeId is the group (1 platform, 2 transport, 3 monitors, 4 students, 5 tutors).
 */
public class IncidenceConfig {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("type_id")
    private int typeId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }
}
