/*
 * Response body holding two lists: incidence configurations and their associated options. The Gson
 * @SerializedName annotations map the JSON keys incidence_configs and incidence_associated_options
 * onto the camel-case fields.
 */
package com.dorromex.traceusmon.persintence.responser;

import com.google.gson.annotations.SerializedName;
import com.dorromex.traceusmon.persintence.model.AssociatedOption;
import com.dorromex.traceusmon.persintence.model.IncidenceConfig;

import java.util.ArrayList;

public class ResponseConfig extends BaseDto {


    /**
     * The annotation fixes the JSON key whatever the field is named. If the key is absent, the
     * list is left null, so callers must check before iterating.
     */
    @SerializedName("incidence_configs")
    ArrayList<IncidenceConfig> incidenceConfigs;

    @SerializedName("incidence_associated_options")
    ArrayList<AssociatedOption> incidenceAssociatedOptions;

    public ArrayList<IncidenceConfig> getIncidenceConfigs() {
        return incidenceConfigs;
    }

    public void setIncidenceConfigs(ArrayList<IncidenceConfig> incidenceConfigs) {
        this.incidenceConfigs = incidenceConfigs;
    }

    public ArrayList<AssociatedOption> getIncidenceAssociatedOptions() {
        return incidenceAssociatedOptions;
    }

    public void setIncidenceAssociatedOptions(ArrayList<AssociatedOption> incidenceAssociatedOptions) {
        this.incidenceAssociatedOptions = incidenceAssociatedOptions;
    }
}
