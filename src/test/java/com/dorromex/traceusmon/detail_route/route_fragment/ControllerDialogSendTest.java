/*
 * Tests ControllerDialogSend against a fake IControllerDialogSend that only records the list
 * passed to sendData and the state passed to markStudents. press writes reverse_check_send_stop
 * into the saved modules_config, builds one Student per given new state and shows the dialog. When
 * a dialog appears, press reads its message and presses its positive button. The recorded fields
 * are reset on each press, so assertions see only that press's effect.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.persintence.model.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * ControllerDialogSend's decision on a stop's send button, by the travellers' new states (1 yes, 3 delay, 0 no,
 * 2 unmarked) and reverse_check_send_stop, with a fake in place of StopFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerDialogSendTest {

    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private ArrayList<Student> sent;
    /**
     * Stays null when markStudents was not called.
     */
    private Integer markedAs;

    private final IControllerDialogSend stop = new IControllerDialogSend() {
        @Override
        public void sendData(ArrayList<Student> students) {
            sent = students;
        }

        @Override
        public ArrayList<Student> markStudents(ArrayList<Student> students, int newState, boolean report) {
            markedAs = newState;
            return students;
        }
    };

    /** Presses send on a stop whose travellers have these new states; returns the dialog's text, or null if sent at once. */
    private String press(boolean reverseCheck, int... newStates) {
        TestSupport.db().save("modules_config", "{\"status\":1,\"response\":{\"platform_config\":"
                + "{\"reverse_check_send_stop\":" + reverseCheck + "},\"modules_config\":{}}}");
        ArrayList<Student> students = new ArrayList<>();
        for (int state : newStates) {
            Student s = new Student();
            s.setNewState(state);
            students.add(s);
        }
        sent = null;
        markedAs = null;
        // Comparing the count of shown dialogs before and after tells whether showDialog opened
        // one; with states 1, 0, 3 nobody is unmarked, so none opens and press returns null.
        int before = ShadowDialog.getShownDialogs().size();
        new ControllerDialogSend(activity, stop, students).showDialog();
        if (ShadowDialog.getShownDialogs().size() == before) return null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    @Test
    public void sendsAtOnceWhenNobodyIsUnmarkedAndRefusesMarkedBothWaysWithUnmarked() {
        assertNull(press(false, 1, 0, 3));
        assertEquals(3, sent.size());
        assertNull(markedAs);

        // Travellers marked both ways (1 and 0) plus an unmarked one (2) bring the refusal text,
        // and nothing is marked or sent.
        assertEquals(activity.getString(R.string.students_no_marked), press(false, 1, 0, 2));
        assertNull(sent);
        assertNull(markedAs);
    }

    @Test
    public void theUnmarkedGetTheOppositeOfTheMarkedOrYesUnlessReverseCheck() {
        // With every traveller unmarked and the flag off, the rest are marked 1 (yes); with the
        // flag on they are marked 0 (no).
        assertEquals(activity.getString(R.string.mark_yes), press(false, 2, 2));
        assertEquals(Integer.valueOf(1), markedAs);
        assertEquals(2, sent.size());

        assertEquals(activity.getString(R.string.mark_no), press(true, 2, 2));
        assertEquals(Integer.valueOf(0), markedAs);

        // Some marked "no": the rest are present, whatever the flag says.
        assertEquals(activity.getString(R.string.mark_yes), press(true, 0, 2));
        assertEquals(Integer.valueOf(1), markedAs);

        // A delay counts as present: the rest are absent.
        assertEquals(activity.getString(R.string.mark_no), press(false, 3, 2));
        assertEquals(Integer.valueOf(0), markedAs);
        assertEquals(2, sent.size());
    }
}
