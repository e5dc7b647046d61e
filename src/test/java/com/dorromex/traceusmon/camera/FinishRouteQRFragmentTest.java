/*
 * Robolectric tests of the route-closing QR scanner dialog, with decoded codes fed straight into
 * handleResult. The first test shows the dialog under the "qr_finish" tag and checks it is still
 * registered after the host activity is recreated. The second test reaches the same dialog from a
 * started seed route through RouteFragment.finishRoute, where it lives in the route fragment's
 * child fragment manager. It then scans three times: once with the stored base URL pointing
 * nowhere, which gives a connection error; once with another route's code, which leaves the travel
 * at estado 1 and the dialog open; and once with the matching code, which closes the dialog, sets
 * estado 2 and shows the finished text. message() reads the latest dialog's text so the polls can
 * wait for each outcome.
 */
package com.dorromex.traceusmon.camera;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Finishing seed route 2 (close_route_qr 1) by scanning its closing code CIERRE-RUTA-002. */
@RunWith(RobolectricTestRunner.class)
public class FinishRouteQRFragmentTest {

    /**
     * Returns the text of the most recent dialog's android.R.id.message view, or null when no
     * dialog was shown or it has no such view, so the polling lambdas can compare with equals
     * without throwing.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || dialog.findViewById(android.R.id.message) == null ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSystemRebuildsTheOpenScannerAfterARotation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Index 0, no route and an empty callback are enough here, because only the tag is looked
        // up after recreation.
        FinishRouteQRFragment.newIntance(0, null, FinishRouteQRFragment.TypeScanner.QR, route -> { })
                .show(host.get().getSupportFragmentManager(), "qr_finish");
        // Idling runs the pending show transaction, so the dialog is attached before the activity
        // is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys the activity and builds a new one from its saved state, so finding the
        // tag afterwards shows the dialog fragment was restored with it.
        host.recreate();
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("qr_finish"));
    }

    @Test
    public void onlyTheRoutesClosingCodeFinishesIt() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetailRouteActivity activity = TestSupport.openRoute(2);
        // Starting the route first puts the travel at estado 1, the value the wrong-code check
        // expects to stay unchanged.
        TestSupport.startRoute(activity, backend, 2);
        RouteFragment route = (RouteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container);

        route.finishRoute(); // as StopFragment does once the last stop is sent
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner is looked up in the route fragment's child fragment manager, because that is
        // where finishRoute shows it.
        FinishRouteQRFragment scanner = (FinishRouteQRFragment) route.getChildFragmentManager().findFragmentByTag("qr_finish");

        // Without the server the scan is reported as a connection error.
        String baseUrl = TestSupport.db().getObject("base_url");
        // Port 1 on localhost accepts no connection, so the scan's request fails; the real URL is
        // kept in baseUrl so it can be put back afterwards.
        TestSupport.db().save("base_url", "https://localhost:1");
        scanner.handleResult(new Result("CIERRE-RUTA-002", null, null, BarcodeFormat.QR_CODE));
        idleMainLooperUntil(() -> activity.getString(R.string.connection_error).equals(message()), 20000); // after the client's retries
        TestSupport.db().save("base_url", baseUrl);

        scanner.handleResult(new Result("CIERRE-RUTA-001", null, null, BarcodeFormat.QR_CODE));
        idleMainLooperUntil(() -> "El código QR no corresponde a esta ruta".equals(message()));
        // A code from another route is refused locally, and the travel stays at estado 1
        // (started).
        assertEquals(1, backend.travel(2).get("estado").getAsInt());
        // The dialog stays open after a refusal, so another code can be scanned with the same
        // fragment.
        assertNotNull(route.getChildFragmentManager().findFragmentByTag("qr_finish"));

        scanner.handleResult(new Result("CIERRE-RUTA-002", null, null, BarcodeFormat.QR_CODE));
        // Accepting the matching code removes the dialog from the child fragment manager, which
        // this poll waits for.
        idleMainLooperUntil(() -> route.getChildFragmentManager().findFragmentByTag("qr_finish") == null);
        // estado 2 is the finished state; the route screen's state label must show the finished
        // text as well.
        assertEquals(2, backend.travel(2).get("estado").getAsInt());
        assertEquals(activity.getString(R.string.detail_route_text_state_finished),
                ((TextView) activity.findViewById(R.id.detail_route_textView_state)).getText().toString());
    }
}
