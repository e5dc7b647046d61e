/*
 * Checks DBHelper on the application's database. Saving an existing key keeps only the latest
 * value, and delete removes it so the key reads back as null. addStudentState keeps one mark per
 * travel, stop and student, and a newer mark replaces the older one. Each test opens a new
 * DBHelper on the Robolectric application.
 */
package com.dorromex.traceusmon.persintence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorromex.traceusmon.persintence.model.StudentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The local store on the shipped traceus.db3 asset: the key/value cache and the per-travel student
 * marks.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static DBHelper db() {
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Every mark uses travel-1. The tests find stored marks with indexOf on a mark built with
     * state 0, so StudentState equality must ignore the state, or indexOf would return -1 and get
     * would throw.
     */
    private static StudentState mark(int stopId, int studentId, int state) {
        StudentState s = new StudentState();
        s.setTravelId("travel-1");
        s.setStopId(stopId);
        s.setAlumnoId(studentId);
        s.setState(state);
        return s;
    }

    @Test
    public void cacheKeepsTheLastValueUntilDeleted() {
        DBHelper db = db();
        db.save("session_id", "abc");
        db.save("session_id", "def");
        assertEquals("def", db.getObject("session_id"));

        db.delete("session_id");
        assertNull(db.getObject("session_id"));
    }

    @Test
    public void studentMarkIsReplacedForTheSameStopAndStudent() {
        DBHelper db = db();
        db.addStudentState("travel-1", mark(10, 5, 1));
        db.addStudentState("travel-1", mark(10, 5, 3));
        // Stop 11 is a different stop for the same student, so it is kept beside stop 10: two
        // marks in all.
        db.addStudentState("travel-1", mark(11, 5, 0));

        ArrayList<StudentState> states = db.getStudentStates("travel-1");
        assertEquals(2, states.size());
        // mark(10, 5, 0) finds the stored mark for stop 10 and student 5 whatever its state; that
        // mark holds 3, the later of the two saved states.
        assertEquals(3, states.get(states.indexOf(mark(10, 5, 0))).getState());
        assertEquals(0, states.get(states.indexOf(mark(11, 5, 0))).getState());
    }
}
