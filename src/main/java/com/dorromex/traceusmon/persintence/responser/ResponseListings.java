/*
 * Response body holding the listings list. It has no @SerializedName, unlike the sibling
 * responses, so the field name is the key.
 */
package com.dorromex.traceusmon.persintence.responser;

import com.dorromex.traceusmon.persintence.model.Lists;

import java.util.ArrayList;

public class ResponseListings extends BaseDto {


    private ArrayList<Lists> listings;

    public ArrayList<Lists> getListings() {
        return listings;
    }

    public void setListings(ArrayList<Lists> listings) {
        this.listings = listings;
    }

}
