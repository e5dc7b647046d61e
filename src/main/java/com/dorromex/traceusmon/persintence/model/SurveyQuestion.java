/*
 * Read-only data for one survey question, with a fixed serialVersionUID so it can be serialized
 * along with SurveyItem.
 */
package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

/**
 * One question of a survey. type: 0 yes/no, 1 stars, 2 smart rating.
 */
public class SurveyQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String question;
    private int type;
    /**
     * Holds the id of the survey this question belongs to.
     */
    private int survey_id;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public int getType() {
        return type;
    }

    public int getSurvey_id() {
        return survey_id;
    }
}
