/*
 * Robolectric tests of the absence screen. It is reached either from a traveller's advanced
 * options on a started route, or opened directly after login with a minimal Student extra. row
 * searches a view tree for a traveller's row; open and student build the screen; reasonForToday
 * types the reason and picks today. The tests check what reaches the backend's absences (motive,
 * all_day, categories) and that an empty form is refused with both errors in one dialog. The first
 * test hands the result back to the route screen and waits until the reloaded row shows the
 * traveller as absent.
 */
package com.dorromex.traceusmon.detail_absence;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.customviews.ComponentSelection;
import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.persintence.model.Student;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;

import backend.BackendStandIn;

/** Absences: from a traveller's advanced options on an active route to the route reloaded. */
@RunWith(RobolectricTestRunner.class)
public class DetailsAbsenceActivityTest {

    /**
     * A depth-first search of the view tree for the row whose student has the given id; rows
     * without a student are skipped, and null comes back when there is no match, for example while
     * the route is reloading.
     */
    private static ComponentStudent row(View view, int studentId) {
        if (view instanceof ComponentStudent && ((ComponentStudent) view).getStudent() != null
                && ((ComponentStudent) view).getStudent().getId() == studentId) {
            return (ComponentStudent) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ComponentStudent found = row(((ViewGroup) view).getChildAt(i), studentId);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static DetailsAbsenceActivity open(Student student) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsAbsenceActivity.class);
        // The screen reads the traveller from the "student" extra.
        intent.putExtra("student", student);
        return Robolectric.buildActivity(DetailsAbsenceActivity.class, intent).setup().get();
    }

    private static Student student(int id) {
        // Only the id and name are set, which is all these tests need on the screen.
        Student student = new Student();
        student.setId(id);
        student.setName("Viajero " + id);
        return student;
    }

    /** Types the reason and takes today in the start date picker (the end follows it). */
    private static void reasonForToday(DetailsAbsenceActivity absence, String reason) {
        ((EditText) absence.findViewById(R.id.component_text_editText)).setText(reason);
        // Clicking the date field opens a DatePickerDialog, and its positive button accepts the
        // preset date, today.
        absence.findViewById(R.id.component_text_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void absenceFromTheTravellersOptionsReloadsTheRouteWithTheTravellerAbsent() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // Fine location is granted before the route screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DetailRouteActivity detail = TestSupport.openRoute(1);
        TestSupport.startRoute(detail, backend, 1);
        row(detail.getWindow().getDecorView(), 101).findViewById(R.id.component_student_buttonView_options).performClick();
        // The popup only appears after the click has been handled, so the test waits for it before
        // reading its list.
        idleMainLooperUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView menu = TestSupport.findView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // Position 1 of the popup list is the add-absence option.
        menu.performItemClick(null, 1, 1); // "Añadir ausencia"
        Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
        DetailsAbsenceActivity absence = Robolectric.buildActivity(DetailsAbsenceActivity.class, intent).setup().get();
        // The screen is ready once the categories container is visible; filling the form earlier
        // would race with its loading.
        idleMainLooperUntil(() -> absence.findViewById(R.id.container_provisional_route).getVisibility() == View.VISIBLE);

        reasonForToday(absence, "Cita médica");
        // With this switch toggled, the send goes out with all_day true; the version-0 test leaves
        // the switch alone and sends all_day false with the ticked categories.
        absence.findViewById(R.id.switch_categorias).performClick();
        shadowOf(absence).clickMenuItem(R.id.action_send);
        idleMainLooperUntil(absence::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(absence).getResultCode());
        assertEquals(1, backend.absences().size());
        assertEquals("Cita médica", backend.absences().get(0).getAsJsonObject().get("motive").getAsString());
        assertTrue(backend.absences().get(0).getAsJsonObject().get("all_day").getAsBoolean());
        // The absence screen's result is passed back to the route screen by hand, which makes the
        // route reload.
        shadowOf(detail).receiveResult(intent, shadowOf(absence).getResultCode(), shadowOf(absence).getResultIntent());
        // The row is rebuilt during the reload and can be missing for a while, hence the null
        // check before reading getAbsence.
        idleMainLooperUntil(() -> {
            ComponentStudent reloaded = row(detail.getWindow().getDecorView(), 101);
            return reloaded != null && reloaded.getStudent().getAbsence();
        });
    }

    @Test
    public void absenceWithoutReasonOrCategoriesIsRefusedBeforeSending() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // Logging in directly is enough to open the absence screen without the route screen.
        TestSupport.login();
        DetailsAbsenceActivity absence = open(student(101));
        idleMainLooperUntil(() -> absence.findViewById(R.id.container_provisional_route).getVisibility() == View.VISIBLE);
        // Sending with no reason and no categories must be refused.
        shadowOf(absence).clickMenuItem(R.id.action_send);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Both missing fields are reported in the same dialog message.
        assertTrue(message, message.contains(absence.getString(R.string.detail_absense_errorField_reason)));
        assertTrue(message, message.contains(absence.getString(R.string.selection_provisional_route_errorField_category)));
        // The screen stays open and nothing reaches the backend.
        assertFalse(absence.isFinishing());
        assertEquals(0, backend.absences().size());
    }

    @Test
    public void theTravellerListGivesTheCheckedTravellerAndMinusOneWhenNoneIsChecked() throws Exception {
        TestSupport.backend();
        TestSupport.login();
        ComponentSelection travellers = open(student(101)).findViewById(R.id.detail_absense_chidlren);
        // The traveller the screen was opened with, 101, is checked from the start.
        assertEquals(101, travellers.getIdstudentChecked());
        // With every traveller unchecked, getIdstudentChecked reports -1.
        travellers.uncheckeAllstudents();
        assertEquals(-1, travellers.getIdstudentChecked());
    }

    @Test
    public void withoutVersionOneTheCategoriesAreTheTravellersRoutesAndOnlyTheTickedOnesAreSent() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        TestSupport.login();
        // With version "0", the category groups are the traveller's routes instead of the usual
        // categories.
        TestSupport.db().save("version", "0");
        DetailsAbsenceActivity absence = open(student(101));
        idleMainLooperUntil(() -> absence.findViewById(R.id.container_provisional_route).getVisibility() == View.VISIBLE);

        // getRoutesInfo: route 1 (outward) and route 2 (return) carry traveller 101.
        ExpandableListView list = absence.findViewById(R.id.simple_expandable_listview);
        ExpandableListAdapter adapter = (ExpandableListAdapter) list.getExpandableListAdapter();
        assertEquals("Ruta 1 Ida al colegio", adapter.getChild(0, 0).getCategory_name());
        assertEquals("Ruta 2 Vuelta a casa", adapter.getChild(1, 0).getCategory_name());
        // Ticks the child of group 1 (route 2) through a view built by getChildView.
        adapter.getChildView(1, 0, true, null, list).findViewById(R.id.child_checkbox).performClick();
        reasonForToday(absence, "Extraescolar");
        shadowOf(absence).clickMenuItem(R.id.action_send);
        idleMainLooperUntil(absence::isFinishing);

        JsonObject sent = backend.absences().get(0).getAsJsonObject();
        assertFalse(sent.get("all_day").getAsBoolean());
        // The categories go out as a JSON array of string ids: only route 2 was ticked, giving
        // ["2"].
        assertEquals("[\"2\"]", sent.get("categories").toString());
    }
}
