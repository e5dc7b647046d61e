/*
 * Serializable pair of a stop and its student list, held so the stop can be sent again.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;

import java.io.Serializable;
import java.util.ArrayList;

public class RetrySendStop implements Serializable {
    private Stop stop;
    private ArrayList<Student> studends;

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public ArrayList<Student> getStudends() {
        return studends;
    }

    public void setStudends(ArrayList<Student> studends) {
        this.studends = studends;
    }

    /**
     * Two entries are equal only when their stop ids match and both student lists are non-null,
     * non-empty and equal element by element, in order. Entries with an empty or null list are
     * never equal, not even to themselves. The unchecked cast makes any other type throw
     * ClassCastException, and a null argument fails at getStop.
     */
    @Override
    public boolean equals(Object object) {
        RetrySendStop retrySendStop = (RetrySendStop) object;

        boolean isEqual = false;
        if (retrySendStop.getStop().getId() == stop.getId()) {
            if (studends != null && studends.size() > 0 &&
                    retrySendStop.getStudends() != null && retrySendStop.getStudends().size() > 0) {
                isEqual = studends.equals(retrySendStop.getStudends());
            }
        }
        return isEqual;
    }

}
