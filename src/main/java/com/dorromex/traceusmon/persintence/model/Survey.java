package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

/**
 * The heading of a pending survey (the "survey" object of a SurveyItem).
 */
public class Survey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
