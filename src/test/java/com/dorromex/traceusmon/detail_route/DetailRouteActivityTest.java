package com.dorromex.traceusmon.detail_route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.detail_route.route_fragment.BasicRouteFragment;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Opening a route: the screen MainActivity.showRoute starts picks the fragment by
 * travellers_disabled, and the fragments' activateGPS/disableGPS start and stop the tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailRouteActivityTest {

    private static DetailRouteActivity open(int travellersDisabled) {
        Route route = new Route(7, "Ruta 7", 0, "travel-7", 0, "", "", 0, 20,
                new ArrayList<Stop>(), new ArrayList<Stop>(), false, true, 1, 0, 0, travellersDisabled);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailRouteActivity.class);
        intent.putExtra("RouteSimple", route);
        intent.putExtra("Modo lectura", false);
        return Robolectric.buildActivity(DetailRouteActivity.class, intent).setup().get();
    }

    private static Fragment shownFragment(DetailRouteActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_route_container);
    }

    /**
     * Robolectric lists the stops binding among the started services too; it carries no action.
     */
    private static Intent nextStartCommand(Application app) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && intent.getAction() == null) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    @Test
    public void countOnlyRouteGetsBasicFragmentOtherRoutesTheStopPager() {
        assertTrue(shownFragment(open(1)) instanceof BasicRouteFragment);
        assertTrue(shownFragment(open(0)) instanceof RouteFragment);
    }

    @Test
    public void activateAndDisableGpsStartAndStopTheLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DetailRouteActivity activity = open(0);
        // A route that is not active asks to stop a tracking this screen did not start: nothing is sent.
        activity.disableGPS();
        assertNull(nextStartCommand(app));

        activity.setRefreshRate(30000);
        activity.activateGPS(new ArrayList<Stop>());
        Intent start = nextStartCommand(app);
        assertEquals(LocationUpdateService.class.getName(), start.getComponent().getClassName());
        assertEquals(Constants.ACTION_START_SERVICE, start.getAction());
        assertEquals(30000, start.getIntExtra("refreshRate", 0));
        assertEquals("travel-7", PreferencesTraceus.getPref(app, "travelId"));

        activity.disableGPS();
        Intent stop = nextStartCommand(app);
        assertEquals(Constants.ACTION_STOP_SERVICE, stop.getAction());
    }
}
