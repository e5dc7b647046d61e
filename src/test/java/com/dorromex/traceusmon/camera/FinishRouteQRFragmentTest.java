package com.dorromex.traceusmon.camera;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Finishing seed route 2 (close_route_qr 1) by scanning its closing code CIERRE-RUTA-002. */
@RunWith(RobolectricTestRunner.class)
public class FinishRouteQRFragmentTest {

    @Test
    public void onlyTheRoutesClosingCodeFinishesIt() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetailRouteActivity activity = TestSupport.openRoute(2);
        TestSupport.startRoute(activity, backend, 2);
        RouteFragment route = (RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container);

        route.finishRoute(); // as StopFragment does once the last stop is sent
        shadowOf(Looper.getMainLooper()).idle();
        FinishRouteQRFragment scanner = (FinishRouteQRFragment) route.getChildFragmentManager().findFragmentByTag("qr_finish");

        scanner.handleResult(new Result("CIERRE-RUTA-001", null, null, BarcodeFormat.QR_CODE));
        idleMainLooperUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .equals("El código QR no corresponde a esta ruta"));
        assertEquals(1, backend.travel(2).get("estado").getAsInt());
        assertNotNull(route.getChildFragmentManager().findFragmentByTag("qr_finish"));

        scanner.handleResult(new Result("CIERRE-RUTA-002", null, null, BarcodeFormat.QR_CODE));
        idleMainLooperUntil(() -> route.getChildFragmentManager().findFragmentByTag("qr_finish") == null);
        assertEquals(2, backend.travel(2).get("estado").getAsInt());
        assertEquals(activity.getString(R.string.detail_route_text_state_finished),
                ((TextView) activity.findViewById(R.id.detail_route_textView_state)).getText().toString());
    }
}
