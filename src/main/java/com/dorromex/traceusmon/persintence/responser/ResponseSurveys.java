package com.dorromex.traceusmon.persintence.responser;

import com.google.gson.annotations.SerializedName;
import com.dorromex.traceusmon.persintence.model.SurveyItem;

import java.util.ArrayList;

/**
 * The whole pending_surveys reply, envelope included: status, msg and the surveys in "response".
 */
public class ResponseSurveys extends BaseDto {

    @SerializedName("response")
    private ArrayList<SurveyItem> response;

    public ArrayList<SurveyItem> getResponse() {
        return response;
    }
}
