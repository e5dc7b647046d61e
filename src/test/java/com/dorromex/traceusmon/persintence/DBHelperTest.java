package com.dorromex.traceusmon.persintence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.StudentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local store on the shipped traceus.db3 asset: the key/value cache, the per-travel student
 * marks and the stops table written through Base.getContentValues and read by fillObject.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private static DBHelper db() {
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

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
        db.addStudentState("travel-1", mark(11, 5, 0));

        ArrayList<StudentState> states = db.getStudentStates("travel-1");
        assertEquals(2, states.size());
        assertEquals(3, states.get(states.indexOf(mark(10, 5, 0))).getState());
        assertEquals(0, states.get(states.indexOf(mark(11, 5, 0))).getState());
    }

    @Test
    public void stopsAndStudentsComeBackFromTheirTables() {
        Student student = new Student(5, "Ana", "", "nota", 2, "", 1, "3A",
                new ArrayList<>(), true, "QR5", "12", "");
        Stop stop = new Stop(10, "Plaza", 0, Collections.singletonList(student), "", 1, "08:15", 40.5, -3.7, 0);

        DBHelper db = db();
        db.insertStudentBacth(Collections.singletonList(stop));

        List<Stop> stops = db.getStops();
        assertEquals(1, stops.size());
        assertEquals("Plaza", stops.get(0).getName());
        assertEquals("08:15", stops.get(0).getPassThroughTime());
        assertEquals(40.5, stops.get(0).getLatitude(), 0);
        assertFalse(student.getContentValues().containsKey("checked"));
    }
}
