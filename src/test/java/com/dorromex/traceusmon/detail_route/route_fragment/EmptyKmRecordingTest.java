/*
 * With trackEmpty_enabled, finishing route 1 shows the empty-km panel and registers a GPS
 * listener. The first test feeds two fixes 12 min 30 s apart and finishes the recording, then
 * checks the backend's "km_vacio" time in minutes and distance in kilometres, and that
 * SurveyActivity is started for route 1. The second test checks that removing the fragment
 * mid-recording unregisters the GPS.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.survey.SurveyActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import backend.BackendStandIn;

/** With trackEmpty_enabled, finishing a route records the empty kilometres' time and GPS distance before the surveys. */
@RunWith(RobolectricTestRunner.class)
public class EmptyKmRecordingTest {

    /**
     * A GPS-provider fix carrying both a wall-clock time and an elapsed-realtime time, taken when
     * it is built.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private DetailRouteActivity activity;
    private ShadowLocationManager gps;

    /**
     * On route 1 the container holds a RouteFragment, unlike BasicRouteFragment on the count-only
     * route.
     */
    private RouteFragment fragment() {
        return (RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container);
    }

    /** Starts and finishes route 1; returns once the empty-km recording listens to the GPS. */
    private BackendStandIn record() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        backend.platformConfig().addProperty("trackEmpty_enabled", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);

        fragment().finishRoute();
        View recording = activity.findViewById(R.id.layoutEmptyKm);
        idleMainLooperUntil(() -> recording.getVisibility() == View.VISIBLE);
        // The route is already finished (estado 2) when the empty-km recording begins.
        assertEquals(2, backend.travel(1).get("estado").getAsInt());
        gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Waits until the recording has registered a GPS listener, so simulated fixes reach it.
        idleMainLooperUntil(() -> !gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        return backend;
    }

    @Test
    public void theEmptyRunIsTimedMeasuredAndSentThenThePendingSurveysOpen() throws Exception {
        BackendStandIn backend = record();
        gps.simulateLocation(fix(40.4168, -3.7038));
        // 12 min 30 s of simulated time passes between the two fixes; the backend then receives
        // "time" as 12.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12).plusSeconds(30));
        // 0.009° further north, about 1000.8 m on SphericalUtil's sphere.
        gps.simulateLocation(fix(40.4258, -3.7038));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.finish_record_empty_km).performClick();
        // The listener must already be gone on return from the click.
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The screen closes after the survey check has answered; its fragment then goes, as Android does.
        idleMainLooperUntil(activity::isFinishing);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment()).commitNow();
        // Returns the Intent that started SurveyActivity, read below for its route id.
        Intent surveys = TestSupport.waitStarted(SurveyActivity.class);

        JsonObject emptyKm = backend.travel(1).getAsJsonObject("km_vacio");
        assertEquals(12, emptyKm.get("time").getAsInt());
        double metres = SphericalUtil.computeDistanceBetween(new LatLng(40.4168, -3.7038), new LatLng(40.4258, -3.7038));
        // The app's distance must equal SphericalUtil's metres divided by 1000, about 1.0008 km
        // here, to within 1e-9.
        assertEquals(metres / 1000, emptyKm.get("distance").getAsDouble(), 1e-9);
        assertEquals(1, surveys.getIntExtra("route_id", -1));
    }

    @Test
    public void leavingTheScreenWhileRecordingStopsTheGps() throws Exception {
        record();
        // commitNow runs the removal synchronously, so the GPS listener must be gone right after.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment()).commitNow();
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
