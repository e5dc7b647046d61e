package com.dorromex.traceusmon.persintence.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reported incidence, from the "incidences" list. statusId follows
 * Constants.STATUS_INCIDENCE_* and typeId the groups of IncidenceConfig. associatedOption is null
 * when the incidence has none.
 */
public class Incidences {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("type_id")
    private int typeId;

    @SerializedName("status_id")
    private int statusId;

    @SerializedName("date")
    private String date;

    @SerializedName("comment")
    private String comment;

    @SerializedName("associated_option")
    private AssociatedOption associatedOption;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getStatusId() {
        return statusId;
    }

    public String getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public AssociatedOption getAssociatedOption() {
        return associatedOption;
    }
}
