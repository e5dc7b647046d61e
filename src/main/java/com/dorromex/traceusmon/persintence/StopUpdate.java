/*
 * Holds an update for one stop: a fixed id and date, with an optional student list and traveller
 * count. A constructor that takes no count leaves numTravellers at -1, and one that takes no
 * students leaves students null, so readers must handle both.
 */
package com.dorromex.traceusmon.persintence;

import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;

public class StopUpdate {

    private final int id;
    private final String date;
    private ArrayList<Student> students;
    /**
     * -1 means no count was supplied; only setNumTravellers or a constructor that takes a count
     * changes it.
     */
    private int numTravellers = -1;

    public StopUpdate(int id, String date,  int numTravellers) {
        this.id = id;
        this.date = date;
        this.numTravellers = numTravellers;
    }

    public StopUpdate(int id, String date,  ArrayList<Student> students) {
        this.id = id;
        this.date = date;
        this.students = students;
    }

    public StopUpdate(int id, String date, ArrayList<Student> students,  int numTravellers) {
        this.id = id;
        this.date = date;
        this.students = students;
        this.numTravellers = numTravellers;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<Student> getStudents() {
        return students;
    }

    public int getNumTravellers() {
        return numTravellers;
    }

    public void setNumTravellers(int numTravellers) {
        this.numTravellers = numTravellers;
    }
}
