package com.dorromex.traceusmon.detail_route.route_fragment;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.survey.SurveyActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendStandIn;

/** With trackEmpty_enabled, finishing a route records the empty kilometres' time before the surveys. */
@RunWith(RobolectricTestRunner.class)
public class EmptyKmRecordingTest {

    @Test
    public void theEmptyRunIsTimedAndSentThenThePendingSurveysOpen() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        backend.platformConfig().addProperty("trackEmpty_enabled", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DetailRouteActivity activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);

        ((RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container)).finishRoute();
        View recording = activity.findViewById(R.id.layoutEmptyKm);
        idleMainLooperUntil(() -> recording.getVisibility() == View.VISIBLE);
        assertEquals(2, backend.travel(1).get("estado").getAsInt());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12).plusSeconds(30));
        activity.findViewById(R.id.finish_record_empty_km).performClick();
        Intent surveys = TestSupport.waitStarted(SurveyActivity.class);

        JsonObject emptyKm = backend.travel(1).getAsJsonObject("km_vacio");
        assertEquals(12, emptyKm.get("time").getAsInt());
        assertEquals(0, emptyKm.get("distance").getAsDouble(), 0); // no fix comes from the fused provider here
        assertTrue(activity.isFinishing());
        assertEquals(1, surveys.getIntExtra("route_id", -1));
    }
}
