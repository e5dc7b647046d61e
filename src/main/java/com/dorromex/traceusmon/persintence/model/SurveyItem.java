package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;
import java.util.List;

/**
 * A pending survey from the pending_surveys reply: its heading and its questions. Serializable
 * because the list travels as the "surveys" extra.
 */
public class SurveyItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Survey survey;
    private List<SurveyQuestion> questions;

    public Survey getSurvey() {
        return survey;
    }

    public List<SurveyQuestion> getQuestions() {
        return questions;
    }
}
