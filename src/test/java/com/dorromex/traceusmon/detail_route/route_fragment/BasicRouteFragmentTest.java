package com.dorromex.traceusmon.detail_route.route_fragment;

import static com.dorromex.traceusmon.TestSupport.findView;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import backend.BackendStandIn;

/** The count-only route (seed route 3, travellers_disabled 1): stop list with traveller counts, sends and finish. */
@RunWith(RobolectricTestRunner.class)
public class BasicRouteFragmentTest {

    private BackendStandIn backend;
    private DetailRouteActivity activity;

    /**
     * Needs backend set beforehand, since startRoute works against it.
     */
    private void openAndStart() throws Exception {
        activity = TestSupport.openRoute(3);
        TestSupport.startRoute(activity, backend, 3);
    }

    private <T extends View> T stopView(int index, int id) {
        // The rows of stopsLayout follow the route's stop order; the tests treat index 0 as stop
        // 31 and index 2 as stop 33.
        LinearLayout stops = activity.findViewById(R.id.stopsLayout);
        return stops.getChildAt(index).findViewById(id);
    }

    /** Types the number into the open travellers-number dialog and accepts it. */
    private static void answerCountDialog(String number) {
        shadowOf(Looper.getMainLooper()).idle(); // its OnShowListener sets the checking OK button
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // findView looks up the EditText inside the dialog's decor view, so the number goes into
        // the dialog's own field.
        findView(dialog.getWindow().getDecorView(), EditText.class).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JsonObject stopState(int stopId) {
        JsonObject stops = backend.travel(3).getAsJsonObject("paradas");
        // A stop with no entry yet yields an empty object, so callers' has() checks return false
        // instead of failing on a missing key.
        return stops.has(String.valueOf(stopId)) ? stops.getAsJsonObject(String.valueOf(stopId)) : new JsonObject();
    }

    private boolean sent(int stopId) {
        // A stop counts as sent only when "fecha" is present and non-empty.
        return stopState(stopId).has("fecha") && !stopState(stopId).get("fecha").getAsString().isEmpty();
    }

    /** Sends the stop at index with its send icon; returns once the list shows it done. */
    private void send(int index) throws InterruptedException {
        stopView(index, R.id.send_stop).performClick();
        // The list marks a stop done by filling fecha_completada, so an empty text means the send
        // has not finished.
        idleMainLooperUntil(() -> ((TextView) stopView(index, R.id.fecha_completada)).getText().length() > 0);
    }

    @Test
    public void countsAreSentPerStopNegativeForDropOffsAndTheRouteFinishesWhenEveryStopIsDated() throws Exception {
        backend = TestSupport.backend();
        openAndStart();

        stopView(0, R.id.num_travellers).performClick();
        answerCountDialog("4");
        // Stop 31 goes out with the count 4, and stop 32 is sent without a count being entered.
        send(0);
        send(1);

        // The school stop of an outward route is where travellers get off: the number becomes negative.
        stopView(2, R.id.num_travellers).performClick();
        answerCountDialog("4");
        assertEquals("-4", ((TextView) stopView(2, R.id.num_travellers)).getText().toString());
        // Sending the last stop finishes the route, which the backend shows as "estado" 2.
        stopView(2, R.id.send_stop).performClick();
        idleMainLooperUntil(() -> backend.travel(3).get("estado").getAsInt() == 2);

        // The backend keeps the sign: 4 boarded at stop 31 and -4 got off at stop 33.
        assertEquals(4, stopState(31).get("viajeros").getAsInt());
        assertEquals(-4, stopState(33).get("viajeros").getAsInt());
        // The state label is only checked once the backend has dropped "bloqueo".
        idleMainLooperUntil(() -> !backend.travel(3).has("bloqueo"));
        assertEquals(activity.getString(R.string.detail_route_text_state_finished),
                ((TextView) activity.findViewById(R.id.detail_route_textView_state)).getText().toString());
    }

    @Test
    public void autoSendAsksTheCountOnEnteringTheStopAndSendsItOnLeaving() throws Exception {
        backend = TestSupport.backend();
        // Enables auto-send for route 3, which makes entering a stop ask for the count and leaving
        // it send the stop.
        backend.routeOptions(3).addProperty("auto_send_stops", 1);
        openAndStart();

        location(40.40520, -3.68890); // inside stop 31's radius (80 m)
        // Entering stop 31's radius opened the count dialog, answered here with 3.
        answerCountDialog("3");
        location(40.40700, -3.68890); // 200 m away
        idleMainLooperUntil(() -> sent(31));
        assertEquals(3, stopState(31).get("viajeros").getAsInt());
        // Only stop 31 was entered and left, so stop 32 stays unsent.
        assertFalse(sent(32));
    }

    @Test
    public void theDelayChronometerStopsAtFiveMinutesAndOffersAReset() throws Exception {
        backend = TestSupport.backend();
        backend.platformConfig().addProperty("delays_enabled", true);
        activity = TestSupport.openRoute(3);
        // Robolectric leaves an activity's window GONE, where a Chronometer does not run: show it as a device does.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        View playPause = activity.findViewById(R.id.button_chronometer_play_pause);
        View reset = activity.findViewById(R.id.button_chronometer_reset);

        playPause.performClick();
        // After 4 minutes the chronometer is still under its limit, so play/pause stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(View.VISIBLE, playPause.getVisibility());
        // 4 min plus 1 min 5 s makes 5 min 5 s, past the five-minute stop, so play/pause hides and
        // reset appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(5));
        assertEquals(View.GONE, playPause.getVisibility());
        assertEquals(View.VISIBLE, reset.getVisibility());

        reset.performClick(); // starts again from zero
        assertEquals(View.VISIBLE, playPause.getVisibility());
    }

    /** Finishes the started route with trackEmpty_enabled; returns the GPS once the empty-km recording listens to it. */
    private ShadowLocationManager recordEmptyKm() throws Exception {
        backend = TestSupport.backend();
        backend.platformConfig().addProperty("trackEmpty_enabled", true);
        // Fine location is granted before opening, so the recording can register a GPS listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openAndStart();
        // finishRoute is called directly on the fragment rather than through a button.
        fragment().finishRoute();
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Returns only once a listener is registered on the GPS provider, so callers can check its
        // removal.
        idleMainLooperUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        return gps;
    }

    private BasicRouteFragment fragment() {
        return (BasicRouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container);
    }

    @Test
    public void finishingTheEmptyKmRecordingStopsTheGps() throws Exception {
        ShadowLocationManager gps = recordEmptyKm();
        activity.findViewById(R.id.finish_record_empty_km).performClick();
        // Checked immediately after the click, without idling: the listener must be removed during
        // the click handler.
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void leavingTheScreenWhileRecordingEmptyKmStopsTheGps() throws Exception {
        ShadowLocationManager gps = recordEmptyKm();
        // commitNow removes the fragment synchronously, so the listener must be gone as soon as it
        // returns.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment()).commitNow();
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** A fix as LocationUpdateService broadcasts it for a count-only route. */
    private void location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The action and the "location" extra are the ones the route screen's receiver takes a fix
        // from.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.batonroute.location_changed").putExtra("location", location));
        // Idling delivers the broadcast on the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
