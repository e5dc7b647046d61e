/*
 * Robolectric tests of MainActivity, the home screen, run against the backend from
 * TestSupport.backend() and the local store reached through db(). Helpers build rows of the route
 * list from its adapter, read icons and state colours, tap drawer items and dialog buttons, and
 * collect permission requests. loadedHome waits until routes, modules_config and listings are
 * stored and no dialog of the screen is showing, so a test starts from a settled screen. Most
 * tests change the backend's configuration or routes, then trigger a refresh or a pause and resume
 * and wait for the screen or the store to follow.
 */
package com.dorromex.traceusmon.main;

import static com.dorromex.traceusmon.TestSupport.db;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static com.dorromex.traceusmon.TestSupport.nextStarted;
import static com.dorromex.traceusmon.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.detail_route.DetailListActivity;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Lists;
import com.dorromex.traceusmon.persintence.model.Route;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;

/** The home screen against the backend stand-in: route list, configuration, listings, refresh, demo, opening routes, logout, manual, updates. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fine location and the foreground location service are granted before each test, so the
     * screen does not stop at a location request; the first-launch test denies fine location again
     * to watch that request.
     */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION);
    }

    private static void setDeviceId(String id) {
        // Writes ANDROID_ID into Robolectric's secure settings, so the app afterwards sees a
        // different device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Row of the route list (position 0 is the header). */
    private static View row(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.main_listView_listRoutes);
        // getView with a null convertView builds a fresh row from the adapter's current data,
        // regardless of what the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Returns the drawable resource the icon was created from, read through Robolectric's
        // shadow, so it can be compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.item_route_imageView_icon)).getDrawable()).getCreatedFromResId();
    }

    private static int stateColour(View row) {
        // Takes the default colour of the GradientDrawable behind the state label; the cast throws
        // if the background is another drawable type.
        return ((GradientDrawable) row.findViewById(R.id.main_layout_state).getBackground()).getColor().getDefaultColor();
    }

    /** Home screen of the current session once routes, listings and configuration have arrived and no request is pending. */
    private static MainActivity loadedHome() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView routes = main.findViewById(R.id.main_listView_listRoutes);
        // Four items means the header plus three routes; the dialog check makes sure no
        // request-related dialog is still open.
        idleMainLooperUntil(() -> routes.getCount() == 4 && db().getObject("modules_config") != null
                && db().getObject(Services.LISTINGS) != null && !dialogShowing(main));
        return main;
    }

    private static boolean dialogShowing(MainActivity main) {
        // Only dialogs owned by this activity and still showing count, so dialogs left over from
        // other screens do not block the wait.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.getOwnerActivity() == main && d.isShowing()) return true;
        return false;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the latest dialog; AlertDialog runs its listener from the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        // Returns null when the latest dialog has no message view, instead of throwing.
        return message == null ? null : message.getText().toString();
    }

    private static Menu drawer(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view_parent)).getMenu();
    }

    private static void tapRoute(MainActivity main, int position) {
        // performItemClick goes through the list's item click listener with the raw position,
        // header included, so route rows start at 1.
        shadowOf((ListView) main.findViewById(R.id.main_listView_listRoutes)).performItemClick(position);
    }

    /** Route 1 started on this device through the route screen, as the app does it. */
    private static void startRouteOne(BackendStandIn backend) throws Exception {
        // Route 1 is opened on its route screen and started there, leaving it active on the
        // backend for the current device id.
        TestSupport.startRoute(TestSupport.openRoute(1), backend, 1);
    }

    @Test
    public void routeListShowsTheCachedRoutesThenTheServersOnes() throws Exception {
        TestSupport.backend();
        TestSupport.login();
        // A routes response is stored locally before the screen exists; its single route has state
        // 2, type 1 and transport_type 2 and must render as Finalizada with route_icon_back_walk.
        db().save(Services.ROUTES, "{\"status\":1,\"msg\":\"\",\"response\":{\"routes\":[{\"id\":9,\"name\":\"Ruta guardada\","
                + "\"state\":2,\"type\":1,\"transport_type\":2,\"travel_date\":\"2025-03-01\",\"travellers_count\":7}]}}");
        // Only create() runs here, so the cached row is checked before the rest of the lifecycle;
        // after that the list is replaced by the backend's routes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        View cached = row(main, 1);
        assertEquals("Ruta guardada", text(cached, R.id.item_route_textView_name_route));
        assertEquals("2025-03-01", text(cached, R.id.item_route_textView_date));
        assertEquals("Finalizada", text(cached, R.id.item_route_textView_state));
        assertEquals("Viajeros: 7", text(cached, R.id.item_route_textView_passengers));
        assertEquals(R.drawable.route_icon_back_walk, icon(cached));

        controller.start().postCreate(null).resume().visible();
        ListView routes = main.findViewById(R.id.main_listView_listRoutes);
        idleMainLooperUntil(() -> routes.getCount() == 4);
        View first = row(main, 1);
        assertEquals("Ruta 1 Ida al colegio", text(first, R.id.item_route_textView_name_route));
        // The backend's routes carry today's date, so the expected text is built from
        // LocalDate.now().
        assertEquals(LocalDate.now().toString(), text(first, R.id.item_route_textView_date));
        assertEquals("Inactiva", text(first, R.id.item_route_textView_state));
        // An inactive route gets the darkGray state background.
        assertEquals(main.getColor(R.color.darkGray), stateColour(first));
        assertEquals("Viajeros: 4", text(first, R.id.item_route_textView_passengers));
        assertEquals(R.drawable.route_icon_go, icon(first));
        assertEquals(R.drawable.route_icon_back, icon(row(main, 2)));
        // The third route shows its travellers-disabled marker and a count of 18.
        assertEquals(View.VISIBLE, row(main, 3).findViewById(R.id.item_travellers_disabled).getVisibility());
        assertEquals("Viajeros: 18", text(row(main, 3), R.id.item_route_textView_passengers));
        // A regular account keeps the demo banner hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_text_demo).getVisibility());
    }

    @Test
    public void configurationStoresTheFlagsAndShowsTheDrawerItems() throws Exception {
        TestSupport.backend();
        MainActivity main = TestSupport.home();
        // The configuration flags are kept in the store as the strings "true" and "false".
        assertTrue(db().getObject("modules_config").contains("pickup_config"));
        assertEquals("true", db().getObject("advanced_options_enable"));
        assertEquals("true", db().getObject("phonecall_enabled"));
        assertEquals("false", db().getObject("delays_enabled"));
        assertEquals("false", db().getObject("allow_multiple_active_routes"));
        assertTrue(drawer(main).findItem(R.id.action_settings).isVisible());
        assertTrue(drawer(main).findItem(R.id.action_pickups).isVisible());
    }

    @Test
    public void modulesOffHideSettingsPickupsAndTheListingsTab() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // QR and face are switched off in the platform configuration and the pickup and lista
        // modules are disabled before logging in.
        backend.platformConfig().addProperty("qr_enabled", false);
        backend.platformConfig().addProperty("face_enabled", false);
        backend.modulesConfig().getAsJsonObject("pickup_config").addProperty("enabled", false);
        backend.modulesConfig().getAsJsonObject("lista_config").addProperty("enabled", false);
        TestSupport.login();
        MainActivity main = loadedHome();
        assertFalse(drawer(main).findItem(R.id.action_settings).isVisible());
        assertFalse(drawer(main).findItem(R.id.action_pickups).isVisible());
        // With the listings module off, the tab group between routes and listings is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.segmentedButton).getVisibility());

        // The pickups item follows its module both ways.
        backend.modulesConfig().getAsJsonObject("pickup_config").addProperty("enabled", true);
        // Refreshing reloads the configuration, so re-enabling pickups on the backend brings the
        // drawer item back.
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idleMainLooperUntil(() -> drawer(main).findItem(R.id.action_pickups).isVisible());
    }

    @Test
    public void listingsTabShowsTheListingsAndOpensOne() throws Exception {
        TestSupport.backend();
        TestSupport.login();
        MainActivity main = loadedHome();
        SegmentedButtonGroup tabs = main.findViewById(R.id.segmentedButton);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Child 1 of the segmented group is the listings tab; clicking it swaps the visible layout
        // from routes to listings.
        tabs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_linearlayout_listing).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_linearlayout_routes).getVisibility());
        ListView lists = main.findViewById(R.id.main_listView_listChildren);
        assertEquals(3, lists.getCount());

        // The item at position 1 starts DetailListActivity with that listing serialized under
        // ListSimple.
        shadowOf(lists).performItemClick(1);
        Intent detail = nextStarted(main, DetailListActivity.class);
        assertEquals("Excursión al museo", ((Lists) detail.getSerializableExtra("ListSimple")).getName());
    }

    @Test
    public void toolbarRefreshReloadsTheRoutes() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        MainActivity main = TestSupport.home();
        // Changing route 1's transport_type on the backend must show after a refresh as
        // route_icon_go_walk in row 1.
        backend.routeOptions(1).addProperty("transport_type", 2);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idleMainLooperUntil(() -> icon(row(main, 1)) == R.drawable.route_icon_go_walk);
    }

    @Test
    public void demoAccountShowsTheDemoBanner() throws Exception {
        TestSupport.backend();
        // Logging in as the demo account makes the banner appear with the end date in
        // day/month/year form, while demo_date is stored in ISO form in the preferences.
        TestSupport.login("demo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView demo = main.findViewById(R.id.main_text_demo);
        idleMainLooperUntil(() -> demo.getVisibility() == View.VISIBLE);
        assertEquals("Versión de demostración hasta el 30/06/2027", demo.getText().toString());
        assertEquals("2027-06-30", PreferencesTraceus.getPref(main, "demo_date"));
    }

    @Test
    public void activeRouteOpensReadOnlyOrContinuesWhenThisDeviceHoldsIt() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        startRouteOne(backend);
        MainActivity main = loadedHome();
        // A route started on this device is listed with the state Recogida.
        assertEquals("Recogida", text(row(main, 1), R.id.item_route_textView_state));

        tapRoute(main, 1);
        // When this device holds the active route, the dialog offers read-only on the positive
        // button and continuing on the negative one.
        assertEquals("Modo lectura", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // Read-only opens the route screen with the "Modo lectura" extra set to true.
        assertTrue(nextStarted(main, DetailRouteActivity.class).getBooleanExtra("Modo lectura", false));

        tapRoute(main, 1);
        assertEquals("Continuar", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Continuing is read with waitStarted and must open route 1 with "Modo lectura" false.
        Intent edit = waitStarted(DetailRouteActivity.class);
        assertFalse(edit.getBooleanExtra("Modo lectura", true));
        assertEquals(1, ((Route) edit.getSerializableExtra("RouteSimple")).getId());

        // Another device asks: the travel is locked, only read-only is offered.
        setDeviceId("tableta-2");
        tapRoute(main, 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        // From a different device id, asking to continue ends in the route_locked_for_gps message,
        // whose positive button still opens the route read-only.
        idleMainLooperUntil(() -> main.getString(R.string.route_locked_for_gps).equals(dialogMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(nextStarted(main, DetailRouteActivity.class).getBooleanExtra("Modo lectura", false));
    }

    @Test
    public void anotherRouteIsRefusedWhileOneIsActiveUnlessSeveralAreAllowed() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        startRouteOne(backend);
        MainActivity main = loadedHome();
        tapRoute(main, 2);
        // While route 1 is active, tapping route 2 shows the finish_started_route message.
        assertEquals(main.getString(R.string.finish_started_route), dialogMessage());
        // Drains every started intent and checks none opens route 2; intents without a RouteSimple
        // extra count as id 0.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(2, i.hasExtra("RouteSimple") ? ((Route) i.getSerializableExtra("RouteSimple")).getId() : 0);
        }

        // Allowing several active routes on the platform and refreshing must store the flag; the
        // wait also needs the refresh dialog closed before tapping again.
        backend.platformConfig().addProperty("allow_multiple_active_routes", true);
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idleMainLooperUntil(() -> "true".equals(db().getObject("allow_multiple_active_routes")) && !dialogShowing(main));
        tapRoute(main, 2);
        Intent open = nextStarted(main, DetailRouteActivity.class);
        assertEquals(2, ((Route) open.getSerializableExtra("RouteSimple")).getId());
        // With the flag on, route 2 opens directly in edit mode.
        assertFalse(open.getBooleanExtra("Modo lectura", true));
    }

    @Test
    public void logoutEndsTheSessionClearsTheCacheAndGoesBackToLogin() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        MainActivity main = TestSupport.home();
        // Logging out clears session_id, the cached routes and modules_config, keeps username,
        // leaves the backend with no session, starts LoginActivity and finishes the home screen.
        drawer(main).performIdentifierAction(R.id.action_logout, 0);
        idleMainLooperUntil(() -> db().getObject("session_id") == null);
        assertNull(db().getObject(Services.ROUTES));
        assertNull(db().getObject("modules_config"));
        assertEquals("monitor", db().getObject("username"));
        assertEquals(0, backend.sessions().size());
        nextStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void manualOpensInTheBrowserFromLoginAndFromTheDrawer() throws Exception {
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen's manual link starts an ACTION_VIEW intent on url_manual.
        login.findViewById(R.id.login_manual).performClick();
        Intent fromLogin = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromLogin.getAction());
        assertEquals(login.getString(R.string.url_manual), fromLogin.getDataString());

        MainActivity main = TestSupport.home();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what was started before (main, panel)
        }
        // The drawer's manual item must open the same url_manual address.
        drawer(main).performIdentifierAction(R.id.action_manual, 0);
        assertEquals(login.getString(R.string.url_manual), shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The permission requests the screen has started since the last call, each as its permission names; each is answered "granted". */
    private static List<List<String>> permissionRequests(MainActivity main) {
        List<List<String>> requests = new ArrayList<>();
        // Only REQUEST_PERMISSIONS intents are collected; other intents started for a result are
        // consumed and skipped.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) continue;
            String[] names = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            requests.add(Arrays.asList(names));
            // The result echoes the requested names, so the screen's permission callback sees a
            // reply for exactly what it asked.
            shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        }
        return requests;
    }

    @Test
    public void firstLaunchAsksContactsWithCallsThenNotificationsAndLocationWithoutBackground() throws Exception {
        TestSupport.backend();
        TestSupport.login();
        // Fine location is denied and the telephony feature is declared, so the first launch must
        // ask for contacts with call phone, then notifications, and no location yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE),
                Arrays.asList(Manifest.permission.POST_NOTIFICATIONS)), permissionRequests(main));

        // The location privacy dialog is found by its message among every shown dialog and
        // accepted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && main.getString(R.string.loc_privacy_text).contentEquals(message.getText())) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the privacy dialog leads to one request for fine location with the foreground
        // location service, with no background location asked.
        assertEquals(Arrays.asList(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION)), permissionRequests(main));
    }

    @Test
    public void updateCheckOffersNothingHereAnOutdatedAppIsSentToTheStoreAndADownloadedUpdateRestarts() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        TestSupport.login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView routes = main.findViewById(R.id.main_listView_listRoutes);
        idleMainLooperUntil(() -> routes.getCount() == 4);
        Intent started;
        // At first launch no ACTION_VIEW intent is started, so the store is not opened.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        }

        // Raising the backend's minimum app version to 151 makes the next pause and resume open
        // the store page for this package.
        backend.minimumAppVersion(151);
        controller.pause().resume();
        Intent[] store = new Intent[1];
        idleMainLooperUntil(() -> {
            // The loop stops at the first ACTION_VIEW intent; the one-element array lets the
            // lambda keep it across wait rounds.
            for (Intent i; store[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) store[0] = i;
            }
            return store[0] != null;
        });
        assertEquals("market://details?id=" + main.getPackageName(), store[0].getDataString());

        // The store (Play Core's fake) has a flexible update: accepted, downloaded, then a restart completes it.
        FakeAppUpdateManager play = new FakeAppUpdateManager(main);
        play.setUpdateAvailable(151, AppUpdateType.FLEXIBLE);
        play.setClientVersionStalenessDays(3);
        // The private appUpdateManager field is replaced through reflection by Play Core's
        // FakeAppUpdateManager, which offers a flexible update to version 151 that is 3 days
        // stale.
        Field manager = MainActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(main, play);
        // The next resume checks for updates again, now through the replaced manager, and must
        // show its confirmation dialog.
        controller.pause().resume();
        idleMainLooperUntil(play::isConfirmationDialogVisible);
        play.userAcceptsUpdate();
        play.downloadStarts();
        play.downloadCompletes();
        // Once the download completes, a snackbar with the update_downloaded text and an action
        // button appears.
        idleMainLooperUntil(() -> main.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        assertEquals(main.getString(R.string.update_downloaded),
                ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // Tapping the snackbar's action must complete the update, shown by the fake's install
        // splash screen.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(play.isInstallSplashScreenVisible());
    }
}
