/*
 * Each test opens a seeded route, starts it, searches for a traveller from the "+" of a stop's
 * page and presses the add button of the single result. It then reads the backend's "asignaciones"
 * for that traveller's "parada" (stop) and "parada_org" (organizational stop). On outward route 1
 * the traveller joins the stop the add came from, with stop 13 as the organizational stop. On
 * return route 2 the monitor picks the delivery stop from a list, unless only one delivery stop
 * remains, and the stop the add came from becomes the organizational one.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static com.dorromex.traceusmon.TestSupport.runMainLooperUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Adding a traveller to a stop of an active route from the stop page's "+" (searchChildren, the stop choice, updateUserStop). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddTravellerTest {

    /**
     * Both fields are set by addFromStop and read afterwards by the tests and by assignment().
     */
    private BackendStandIn backend;
    private DetailRouteActivity activity;

    /**
     * Opens and starts the route, then adds the traveller found by query from the "+" of the stop's page, the route
     * taken as one without the stop numbered without (0: all its stops).
     */
    private void addFromStop(int routeId, int stopId, String query, int without) throws Exception {
        backend = TestSupport.backend();
        activity = TestSupport.openRoute(routeId);
        TestSupport.startRoute(activity, backend, routeId);
        TestSupport.stopPage(activity, stopId).getView().findViewById(R.id.stop_fragment_up_add_traveller).performClick();
        // The search dialog is shown through the fragment manager, so it only becomes findable by
        // its tag after the looper runs.
        idleMainLooperUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("searchUsersDialog") != null);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("searchUsersDialog")).requireView();
        RecyclerView results = dialog.findViewById(R.id.rv_users_search);
        ((SearchView) dialog.findViewById(R.id.searchview_users)).setQuery(query, true);
        // Waiting for exactly one result makes getChildAt(0) below that traveller's row.
        idleMainLooperUntil(() -> results.getAdapter().getItemCount() == 1);
        // A RecyclerView creates its child views only after measure and layout; without these
        // calls getChildAt(0) would return null in the test.
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        // The stop is removed after the search and before the add click, so the add step sees the
        // shortened stop list; the third test removes stop 23 this way.
        TestSupport.stopPage(activity, stopId).getmRoute().getStopsAll().removeIf(s -> s.getId() == without);
        results.getChildAt(0).findViewById(R.id.button_add_user_search).performClick();
    }

    /**
     * Returns the first assignment whose "viajero" matches, or null while none exists, so it can
     * serve as a wait condition.
     */
    private JsonObject assignment(int routeId, int travellerId) {
        for (JsonElement a : backend.travel(routeId).getAsJsonArray("asignaciones")) {
            if (a.getAsJsonObject().get("viajero").getAsInt() == travellerId) return a.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void onAnOutwardRouteTheTravellerJoinsTheStopWithTheSchoolAsOrganizationalStop() throws Exception {
        addFromStop(1, 11, "Sofía", 0);
        // The page is looked up again on each check and a null page simply keeps the wait going;
        // three entries in the up list means the new traveller is listed.
        runMainLooperUntil(() -> TestSupport.stopPage(activity, 11) != null && ((ListView) TestSupport.stopPage(activity, 11)
                .getView().findViewById(R.id.stop_fragment_students_up)).getAdapter().getCount() == 3);
        assertEquals(11, assignment(1, 105).get("parada").getAsInt());
        assertEquals(13, assignment(1, 105).get("parada_org").getAsInt());
    }

    @Test
    public void onAReturnRouteTheMonitorPicksTheDeliveryStopAndTheSchoolIsTheOrganizationalStop() throws Exception {
        addFromStop(2, 21, "Hugo", 0);
        AlertDialog stops = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the choice dialog is "Paseo de la Estación"; clicking that position below
        // makes stop 23 the traveller's stop.
        assertEquals("Paseo de la Estación", stops.getListView().getAdapter().getItem(1).toString());
        stops.getListView().performItemClick(null, 1, 1);
        idleMainLooperUntil(() -> assignment(2, 102) != null);
        assertEquals(23, assignment(2, 102).get("parada").getAsInt());
        assertEquals(21, assignment(2, 102).get("parada_org").getAsInt());
    }

    @Test
    public void onAReturnRouteWithASingleDeliveryStopThatStopIsTakenWithoutAsking() throws Exception {
        // With stop 23 removed, 22 is the only delivery stop left, so no choice dialog appears and
        // it is assigned directly.
        addFromStop(2, 21, "Hugo", 23);
        idleMainLooperUntil(() -> assignment(2, 102) != null);
        assertEquals(22, assignment(2, 102).get("parada").getAsInt());
        assertEquals(21, assignment(2, 102).get("parada_org").getAsInt());
    }
}
