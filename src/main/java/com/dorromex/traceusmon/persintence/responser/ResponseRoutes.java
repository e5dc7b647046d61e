package com.dorromex.traceusmon.persintence.responser;

import com.google.gson.annotations.SerializedName;
import com.dorromex.traceusmon.persintence.model.Route;

import java.util.ArrayList;

/**
 * The "response" object of getRoutesv2. demo_date is absent or empty when the account is not a
 * demo.
 */
public class ResponseRoutes extends BaseDto {

    @SerializedName("routes")
    private ArrayList<Route> routes;

    @SerializedName("demo_date")
    private String demoDate;

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public String getDemoDate() {
        return demoDate;
    }
}
