/*
 * Robolectric tests of the incidences screen, which is reached from the home screen's drawer.
 * open() walks home, then drawer, then IncidencesActivity, and waits until the list shows the
 * seed's two rows and the incidences configuration is in the local store. openAdd and choose drive
 * AddIncidenceActivity, whose type and option pickers appear as popup windows. A result from the
 * add screen is handed back to the list by hand. Assertions check both the rendered rows (texts,
 * icon colour filters per status) and the JSON the backend stored in backend.incidences().
 */
package com.dorromex.traceusmon.incidences;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.incidences.AddIncidence.AddIncidenceActivity;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Incidences: the drawer's list, adding one and cancelling a pending one. */
@RunWith(RobolectricTestRunner.class)
public class IncidencesActivityTest {

    /** Home → drawer "Incidencias" → the list with the seed's two incidences and the types cached. */
    private static IncidencesActivity open() throws Exception {
        MainActivity main = TestSupport.home();
        ((NavigationView) main.findViewById(R.id.nav_view_parent)).getMenu().performIdentifierAction(R.id.action_alerts, 0);
        // The drawer action only records a start intent; nextStarted takes it so Robolectric can
        // build the incidences screen and run it through setup.
        IncidencesActivity screen = Robolectric.buildActivity(IncidencesActivity.class,
                TestSupport.nextStarted(main, IncidencesActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.incidences_list);
        // Both conditions are required: tests read rows 0 and 1 right away, and the stored
        // INCIDENCES_CONFIG must be present before the add screen is used.
        idleMainLooperUntil(() -> list.getCount() == 2 && TestSupport.db().getObject(
                com.dorromex.traceusmon.Utils.Services.INCIDENCES_CONFIG) != null);
        return screen;
    }

    /** The list's add button → the new-incidence screen. */
    private static AddIncidenceActivity openAdd(IncidencesActivity screen) {
        screen.findViewById(R.id.incidences_add).performClick();
        // The add button starts the screen for a result, so its intent comes from
        // getNextStartedActivityForResult; callers that need the result passed back must keep that
        // intent, as the first test does.
        return Robolectric.buildActivity(AddIncidenceActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
    }

    private static View row(IncidencesActivity screen, int position) {
        ListView list = screen.findViewById(R.id.incidences_list);
        // getView with a null convertView builds a new row from the adapter's current data, so it
        // works even when the ListView has not laid out its children.
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks the row titled name in the popup that DialogsTraceus dropped last. */
    private static void choose(String name) {
        // Searches the application's most recent popup window, which is the picker just opened by
        // the previous click.
        ListView popup = TestSupport.findView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        ListAdapter adapter = popup.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, popup);
            if (name.equals(((TextView) item.findViewById(R.id.title)).getText().toString())) {
                // performItemClick runs the popup list's item listener, as a real tap would, and
                // the loop stops at the first row whose title matches.
                popup.performItemClick(item, i, i);
                return;
            }
        }
        // Reached only when no row of the popup carries the given title, so a renamed or missing
        // option fails the test with a clear message.
        throw new AssertionError(name + " not offered");
    }

    private static int statusColor(IncidencesActivity screen, int colorRes) {
        // Resolves the colour resource to an int so it can be compared with the
        // PorterDuffColorFilter set on a row's icon.
        return screen.getResources().getColor(colorRes);
    }

    @Test
    public void addingAnIncidenceForAStudentShowsItPendingInTheList() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        IncidencesActivity screen = open();
        ImageView closedIcon = row(screen, 0).findViewById(R.id.incidence_icon);
        // Row 0 is the seed's closed incidence; its icon is tinted with incidence_closed in
        // SRC_OUT mode.
        assertEquals(new PorterDuffColorFilter(statusColor(screen, R.color.incidence_closed), PorterDuff.Mode.SRC_OUT), closedIcon.getColorFilter());

        screen.findViewById(R.id.incidences_add).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddIncidenceActivity add = Robolectric.buildActivity(AddIncidenceActivity.class, intent).setup().get();
        add.findViewById(R.id.add_incidence_type_incidence).performClick();
        choose("Comportamiento del viajero");
        // Choosing this type makes the associated-option row visible; without it the option picker
        // clicked next could not be reached.
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_associated_option).getVisibility());
        add.findViewById(R.id.add_incidence_associated_option).performClick();
        choose("Lucía Martín");
        ((EditText) add.findViewById(R.id.add_incidences_description)).setText("Se levantó del asiento en marcha");
        // Sending makes the add screen finish; Robolectric does not deliver results on its own, so
        // the code and intent are passed to the list screen through receiveResult.
        shadowOf(add).clickMenuItem(R.id.send);
        idleMainLooperUntil(add::isFinishing);
        shadowOf(screen).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ListView list = screen.findViewById(R.id.incidences_list);
        // The new incidence is appended after the two seed rows, so it appears at index 2.
        idleMainLooperUntil(() -> list.getCount() == 3);
        View added = row(screen, 2);
        assertEquals("Comportamiento del viajero", ((TextView) added.findViewById(R.id.incidence_type_name)).getText().toString());
        assertEquals("Lucía Martín", ((TextView) added.findViewById(R.id.incidence_name)).getText().toString());
        assertEquals("Se levantó del asiento en marcha", ((TextView) added.findViewById(R.id.incidence_commnet)).getText().toString());
        String ago = ((TextView) added.findViewById(R.id.incidence_date)).getText().toString();
        JsonObject stored = backend.incidences().get(2).getAsJsonObject();
        assertFalse(ago.isEmpty());
        // The date column must not show the stored date string verbatim; it has to render some
        // other, non-empty text.
        assertNotEquals(stored.get("date").getAsString(), ago);
        assertEquals(new PorterDuffColorFilter(statusColor(screen, R.color.incidence_pendign), PorterDuff.Mode.SRC_OUT),
                ((ImageView) added.findViewById(R.id.incidence_icon)).getColorFilter());
        // The stored request carries the picked option as associated_option with associated_id
        // 101.
        assertEquals(101, stored.getAsJsonObject("associated_option").get("associated_id").getAsInt());
    }

    @Test
    public void anOptionPickedForAnotherTypeIsNotSentWithTheTypeFinallyChosen() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        IncidencesActivity screen = open();
        AddIncidenceActivity add = openAdd(screen);
        add.findViewById(R.id.add_incidence_type_incidence).performClick();
        choose("Comportamiento del viajero");
        add.findViewById(R.id.add_incidence_associated_option).performClick();
        choose("Lucía Martín");
        add.findViewById(R.id.add_incidence_type_incidence).performClick();
        choose("Avería del vehículo"); // a type without options
        ((EditText) add.findViewById(R.id.add_incidences_description)).setText("Pinchazo");
        shadowOf(add).clickMenuItem(R.id.send);

        idleMainLooperUntil(add::isFinishing);
        assertFalse(backend.incidences().get(2).getAsJsonObject().has("associated_option"));
    }

    @Test
    public void cancellingAPendingIncidenceLeavesItCancelled() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        IncidencesActivity screen = open();
        // Row 0 is closed and has no delete button, while row 1 is pending and offers one.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.incidence_delete).getVisibility()); // closed
        row(screen, 1).findViewById(R.id.incidence_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the confirmation dialog's positive button, the pending row loses its delete
        // button, the backend record at index 1 holds status_id 3 and the icon takes the
        // incidence_canceled colour.
        idleMainLooperUntil(() -> row(screen, 1).findViewById(R.id.incidence_delete).getVisibility() == View.GONE);
        assertEquals(3, backend.incidences().get(1).getAsJsonObject().get("status_id").getAsInt());
        assertEquals(new PorterDuffColorFilter(statusColor(screen, R.color.incidence_canceled), PorterDuff.Mode.SRC_OUT),
                ((ImageView) row(screen, 1).findViewById(R.id.incidence_icon)).getColorFilter());
    }

    @Test
    public void anIncidenceWithoutATypeIsRefusedBeforeSending() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        IncidencesActivity screen = open();
        AddIncidenceActivity add = openAdd(screen);
        ((EditText) add.findViewById(R.id.add_incidences_description)).setText("Sin tipo");
        shadowOf(add).clickMenuItem(R.id.send);
        // Idling the main looper lets the error dialog be shown before its message is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is trimmed before being compared with the string resource.
        assertEquals(add.getString(R.string.error_add_incidence_incidence), message.trim());
        assertFalse(add.isFinishing());
        // The backend still holds only the two seed incidences, so nothing was sent.
        assertEquals(2, backend.incidences().size());
        assertTrue(dialog.isShowing());
    }
}
