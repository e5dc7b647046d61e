/*
 * Response body whose incidences list is read from the JSON key incidences. The list stays null
 * when the key is missing.
 */
package com.dorromex.traceusmon.persintence.responser;

import com.google.gson.annotations.SerializedName;
import com.dorromex.traceusmon.persintence.model.Incidences;

import java.util.ArrayList;

public class ResponseIncidences extends BaseDto {



    @SerializedName("incidences")
    private ArrayList<Incidences> incidences;

    public ArrayList<Incidences> getIncidences() {
        return incidences;
    }

    public void setIncidences(ArrayList<Incidences> incidences) {
        this.incidences = incidences;
    }
}
