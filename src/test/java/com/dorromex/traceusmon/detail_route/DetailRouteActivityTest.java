/*
 * Simulates a keyboard-style reader on DetailRouteActivity by sending each scan as key events and
 * then Enter. After the route is started, typing a known ref must store a StudentState of 1 for
 * student 101 under the travel's id. Typing an unknown ref, with adding travellers switched off
 * for route 1, must open a dialog whose message is add_traveller_disabled.
 */
package com.dorromex.traceusmon.detail_route;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.persintence.model.StudentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStandIn;

/** An external keyboard-type reader on route 1 (stop 11 Plaza Mayor: QR001 Lucía Martín, QR002). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone where a stop's travellers fit: only rows on screen hear scans
public class DetailRouteActivityTest {

    /**
     * KeyCharacterMap.getEvents turns the text into key-down and key-up events for each character.
     * Enter follows as its own down/up pair because the activity treats it as the end of a scan.
     * Idling the main looper lets the activity handle the read before the caller checks anything.
     */
    private static void type(DetailRouteActivity activity, String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTypedRefMarksItsTravellerAtTheCurrentStopAndAnUnknownOneIsRefused() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // Switched off before the screen opens, so the unknown ref typed below is expected to end
        // in the add_traveller_disabled message.
        backend.routeOptions(1).addProperty("add_traveller_enabled", 0);
        DetailRouteActivity activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);

        type(activity, "QR001");
        // The local write can land after the looper's first idle, so the check repeats until
        // student 101 has state 1. The list is checked for null because nothing may be stored yet.
        idleMainLooperUntil(() -> {
            List<StudentState> states = TestSupport.db().getStudentStates(backend.travel(1).get("id").getAsString());
            return states != null && states.stream().anyMatch(s -> s.getAlumnoId() == 101 && s.getState() == 1);
        });

        type(activity, "QR999");
        // Reads the latest dialog through the platform's standard message view id.
        assertEquals(activity.getString(R.string.add_traveller_disabled),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
