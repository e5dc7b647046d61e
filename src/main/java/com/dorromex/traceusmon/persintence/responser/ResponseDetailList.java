package com.dorromex.traceusmon.persintence.responser;

import com.google.gson.annotations.SerializedName;
import com.dorromex.traceusmon.persintence.model.Student;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "response" object of getListDetail: the students of a listing. Serializable because it is
 * handed to the scanner in a Bundle.
 */
public class ResponseDetailList extends BaseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("children")
    private ArrayList<Student> children;

    public ArrayList<Student> getChildren() {
        return children;
    }
}
