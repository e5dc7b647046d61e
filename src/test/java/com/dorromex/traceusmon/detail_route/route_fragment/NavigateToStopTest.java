package com.dorromex.traceusmon.detail_route.route_fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** The map button of a route: navigation to the current stop with Google Maps or Waze. */
@RunWith(RobolectricTestRunner.class)
public class NavigateToStopTest {

    /**
     * Installs a minimal PackageInfo, with an ApplicationInfo of the same package name, into the
     * shadow package manager.
     */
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
        // getNextStartedActivity removes the intent it returns, so the second call yields the Waze
        // intent and not the Maps one.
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
}
