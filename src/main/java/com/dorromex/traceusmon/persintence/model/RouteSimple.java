/*
 * Holds the core route identity shared with Route: id, name, state, type, travel id and date, an
 * editable flag, a value under JSON key "s", and the transport type. The Gson @SerializedName
 * annotations tie each Java field to a JSON key, so fields can be renamed without changing the
 * wire format. A no-arg constructor and the Serializable interface let the object be built both
 * from JSON and by Java serialization.
 */
package com.dorromex.traceusmon.persintence.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RouteSimple extends Base implements Serializable {

    public static final String TAG = "RouteSimple";
    /**
     * Fixes the serialized class version. Changing it makes previously serialized RouteSimple or
     * Route objects fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -1390256006617462844L;

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    private int state;
    @SerializedName("type")
    private int type;
    @SerializedName("travel_id")
    private String travelId;
    @SerializedName("travel_date")
    private String travel_date;
    @SerializedName("is_editable")
    private boolean isEditable;
    /**
     * Only the JSON key "s" fills this field. Changing the annotation breaks reading of existing
     * payloads, even though the field name stays the same.
     */
    @SerializedName("s")
    private int state_empty_km;
    @SerializedName("transport_type")
    protected int transport_type;

    /**
     * Leaves travel_date null and state_empty_km 0. These two are filled only by their setters or
     * by JSON deserialization.
     */
    public RouteSimple(int id, String name, int state, String travelId, int type, boolean isEditable, int transport_type) {
        super();
        this.id = id;
        this.name = name;
        this.state = state;
        this.travelId = travelId;
        this.type = type;
        this.isEditable = isEditable;
        this.transport_type = transport_type;
    }

    public int getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(int transport_type) {
        this.transport_type = transport_type;
    }

    public int getState_empty_km() {
        return state_empty_km;
    }

    public void setState_empty_km(int state_empty_km) {
        this.state_empty_km = state_empty_km;
    }

    /**
     * Lets Gson and other reflective loaders create an empty instance before filling fields.
     * Without it, JSON parsing would need another way to create the object.
     */
    public RouteSimple() {}

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public String getTravelId() { return travelId; }
    public void setTravelId(String travelId) { this.travelId = travelId; }
    public boolean isEditable() {
        return isEditable;
    }
    public void setEditable(boolean editable) {
        isEditable = editable;
    }
    public String getTravel_date() {
        return travel_date;
    }
    public void setTravel_date(String travel_date) {
        this.travel_date = travel_date;
    }

}
