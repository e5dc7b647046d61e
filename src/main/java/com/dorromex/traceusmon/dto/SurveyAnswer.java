package com.dorromex.traceusmon.dto;

/**
 * One answer to a survey question. Two answers are equal when they answer the same question, so
 * a list holds at most one answer per question.
 */
public class SurveyAnswer {

    private int answer;
    private int question_id;
    private String date;
    private int survey_id;

    public SurveyAnswer() {
    }

    public int getAnswer() {
        return answer;
    }

    public void setAnswer(int answer) {
        this.answer = answer;
    }

    public int getQuestion_id() {
        return question_id;
    }

    public void setQuestion_id(int question_id) {
        this.question_id = question_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSurvey_id() {
        return survey_id;
    }

    public void setSurvey_id(int survey_id) {
        this.survey_id = survey_id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SurveyAnswer)) return false;
        return question_id == ((SurveyAnswer) obj).question_id;
    }

    @Override
    public int hashCode() {
        return question_id;
    }
}
