package com.dorromex.traceusmon.detail_route.route_fragment;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;
import cz.msebera.android.httpclient.Header;

/** The map button of a route: navigation to the current stop with Google Maps or Waze. */
@RunWith(RobolectricTestRunner.class)
public class NavigateToStopTest {

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent pickNavigation(DetailRouteActivity activity, int option) {
        activity.findViewById(R.id.detail_route_map).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withBothAppsTheMonitorPicksMapsInTheRoutesTransportModeOrWaze() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        backend.routeOptions(1).addProperty("transport_type", 2); // on foot
        install("com.google.android.apps.maps");
        install("com.waze");
        DetailRouteActivity activity = TestSupport.openRoute(1);

        Intent maps = pickNavigation(activity, 0);
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertEquals("google.navigation:q=40.4165,-3.7038&mode=w", maps.getDataString());

        Intent waze = pickNavigation(activity, 1);
        assertEquals("waze://?ll=40.4165, -3.7038&navigate=yes", waze.getDataString());
    }

    @Test
    public void aStopOnTheEquatorIsNavigatedTo() throws Exception {
        TestSupport.backend();
        install("com.google.android.apps.maps");
        String session = TestSupport.login();
        boolean[] saved = {false};
        Services.post(RuntimeEnvironment.getApplication(), Services.UPDATE_STOP_LOCATION,
                ParamsJson.paramsUpdateStopLocation(session, 11, 0, -78.5, Utils.getVersionApp(RuntimeEnvironment.getApplication())),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] body) {
                        saved[0] = true;
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                    }
                });
        idleMainLooperUntil(() -> saved[0]);
        DetailRouteActivity activity = TestSupport.openRoute(1);
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the home screen's information panel

        activity.findViewById(R.id.detail_route_map).performClick();
        assertEquals("google.navigation:q=0.0,-78.5&mode=d", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
