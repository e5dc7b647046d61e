package com.dorromex.traceusmon.persintence.model;

import com.google.gson.annotations.SerializedName;

/**
 * No accessors and no constructor. The fields are filled only by Gson through the JSON keys below.
 */
public class IncidenceAssociatedOptions {

    /**
     * The JSON key "type_id" lands in the field named id.
     */
    @SerializedName("type_id")
    private int id;

    @SerializedName("associated_id")
    private int associatedId;

    @SerializedName("associated_name")
    private String associatedName;
}
