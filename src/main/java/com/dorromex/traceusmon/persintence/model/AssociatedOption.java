package com.dorromex.traceusmon.persintence.model;

import com.google.gson.annotations.SerializedName;

/**
 * An option that can be tied to an incidence of one type (for example the student of a
 * "students" incidence). Filled only by Gson through the JSON keys below.
 */
public class AssociatedOption {

    /**
     * The JSON key "type_id" lands in the field named id; getTypeId returns it.
     */
    @SerializedName("type_id")
    private int id;

    @SerializedName("associated_id")
    private int associatedId;

    @SerializedName("associated_name")
    private String associatedName;

    public int getTypeId() {
        return id;
    }

    public int getAssociatedId() {
        return associatedId;
    }

    public String getAssociatedName() {
        return associatedName;
    }
}
