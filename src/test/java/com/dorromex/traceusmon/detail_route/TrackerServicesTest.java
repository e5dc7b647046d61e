/*
 * Drives TrackerServices against a single stop by rewriting the static
 * LocationUpdateService.mLocation and waiting until the tracker's callback has counted enough
 * passes. It then checks the entered/exited broadcasts that a local receiver collects as text.
 * Setup runs in a fixed order: the stop config is saved, the travel preferences are written, the
 * stop list is set and the route is marked started, and the receiver is registered, all before the
 * tracker starts on the thread pool. tearDown cancels the tracker and resets the static
 * LocationUpdateService state it read, so later tests do not see this route.
 */
package com.dorromex.traceusmon.detail_route;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Stop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TrackerServices' stop detection: a stop is entered within event_stop_radius at no more than event_stop_max_speed
 * (km/h), once, and left only outside it at that speed or more.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerServicesTest {

    /**
     * The stop's position; every fix from at() lies due north of it on the same longitude.
     */
    private static final double LAT = 40.41650;
    private static final double LNG = -3.70380;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Incremented by the tracker's callback on its pool thread and read on the test thread, hence
     * atomic.
     */
    private final AtomicInteger passes = new AtomicInteger();
    private TrackerServices tracker;

    /** One full pass of the loop with the device at this distance north of the stop and this speed. */
    private void at(double metresNorth, float kmh) throws InterruptedException {
        Location location = new Location("fused");
        // 111195 m per degree of latitude (Earth radius 6371 km × π/180), so 10 m adds about
        // 0.0000899° and 200 m about 0.0018°.
        location.setLatitude(LAT + metresNorth / 111195.0);
        location.setLongitude(LNG);
        // Location speed is in m/s: 36 km/h becomes 10 m/s and 5 km/h about 1.39 m/s.
        location.setSpeed(kmh / 3.6f);
        LocationUpdateService.mLocation = location;
        // The baseline is read after the new fix is written, so the wait below needs three
        // callbacks that all come after the write.
        int seen = passes.get();
        idleMainLooperUntil(() -> passes.get() >= seen + 3); // a whole pass read it
        // LocalBroadcastManager delivers through the main looper, so this idle runs the receiver
        // before the caller asserts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aStopIsEnteredNearAndSlowOnceAndLeftOnlyFarAndFast() throws Exception {
        TestSupport.backend();
        TestSupport.db().save("modules_config", "{\"status\":1,\"response\":{\"platform_config\":"
                + "{\"event_stop_radius\":50,\"event_stop_max_speed\":10},\"modules_config\":{}}}");
        PreferencesTraceus.writePref(app, "travelId", "T1");
        PreferencesTraceus.writePref(app, "refresh_rate", 100);
        Stop stop = new Stop();
        stop.setId(11);
        stop.setLatitude(LAT);
        stop.setLongitude(LNG);
        // A mutable ArrayList holding the one stop, whose id 11 is the one the expected event
        // strings carry.
        LocationUpdateService.stops = new ArrayList<>(List.of(stop));
        LocationUpdateService.setRouteStarted(true);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each event as "action id", for example "onStopEntered 11".
                events.add(intent.getAction() + " " + ((Stop) intent.getSerializableExtra("stop")).getId());
            }
        };
        IntentFilter filter = new IntentFilter("onStopEntered");
        filter.addAction("onStopExited");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The callback ignores the location it gets and only counts passes, which at() waits on.
        tracker = new TrackerServices(app, location -> passes.incrementAndGet());
        tracker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        at(10, 36);  // within 50 m but at 36 km/h: passing by
        assertEquals(List.of(), events);
        at(10, 5);
        at(20, 5);   // still there: no second entry
        assertEquals(List.of("onStopEntered 11"), events);
        at(200, 5);  // 200 m away but slow: not left yet
        assertEquals(1, events.size());
        // 200 m is outside the 50 m radius and 36 km/h reaches the 10 km/h limit, so both exit
        // conditions hold at last.
        at(200, 36);
        assertEquals(List.of("onStopEntered 11", "onStopExited 11"), events);
    }

    @After
    public void tearDown() {
        // cancel(true) interrupts the running loop so it stops reading the static fields reset
        // below.
        if (tracker != null) tracker.cancel(true);
        LocationUpdateService.setRouteStarted(false);
        LocationUpdateService.mLocation = null;
        LocationUpdateService.stops = null;
        // Static collections are emptied so the next test starts with none from this route.
        LocationUpdateService.geofences.clear();
        LocationUpdateService.lastLocs.clear();
    }
}
