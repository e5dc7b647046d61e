/*
 * Exercises the route screen end to end under Robolectric against BackendStandIn. Each test logs
 * in, lists routes through MainActivity, and opens DetailRouteActivity with the extras
 * MainActivity.showRoute uses. It then works the real buttons, rows and dialogs while the backend
 * records the travel's lock, marks, stop dates, GPS points and events. Helpers build on each
 * other: listed feeds open or openCached, start waits for this device's lock, page and row locate
 * a stop's fragment and a traveller's row, and alert and message read dialogs. Offline cases swap
 * the stored base_url for an address that fails and put it back afterwards. tearDown leaves the
 * screen, destroys the service and resets LocationUpdateService's statics, which outlive a test.
 */
package com.dorromex.traceusmon.detail_route;

import static com.dorromex.traceusmon.TestSupport.db;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.detail_route.route_fragment.StopFragment;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Route;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import backend.BackendStandIn;
import cz.msebera.android.httpclient.Header;

/**
 * The route jobs on DetailRouteActivity with RouteFragment and its StopFragment pages (seed routes 1 and 2),
 * opened as MainActivity.showRoute does, against the backend stand-in. A tall screen keeps every traveller row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class RouteJobsTest {

    /**
     * Route 1's travel id in the backend. It is also the database key of the cached travel reply,
     * with the suffixes _states for local marks and _pending for queued sends.
     */
    private static final String TRAVEL = "5001";
    /**
     * The id the backend keeps in the travel's bloqueo field while this app holds the lock.
     */
    private static final String DEVICE = "dispositivo-prueba";
    /**
     * Saved as base_url so that the app's requests fail, driving the offline and retry paths.
     */
    private static final String OFFLINE = "https://localhost:1";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    /**
     * Set by open and openCached and read by every view helper; tearDown uses it to leave a screen
     * still alive.
     */
    private ActivityController<DetailRouteActivity> screen;
    /**
     * Only set when a test runs the service through runTracking or builds it directly; otherwise
     * tearDown skips it.
     */
    private ServiceController<LocationUpdateService> tracking;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        // As the user grants them on the home screen's request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        TestSupport.login();
    }

    /** Receivers and the tracking's static state outlive a test: the screen is left, the service stopped, the fix dropped. */
    @After
    public void tearDown() {
        // A test may already have left the screen, so only a screen not yet destroyed is taken
        // through pause, stop and destroy.
        if (screen != null && !screen.get().isDestroyed()) leave();
        if (tracking != null) tracking.destroy();
        // These statics persist across tests in the same process, so the fix, the route flag, the
        // geofences and the last locations are cleared here.
        LocationUpdateService.mLocation = null;
        LocationUpdateService.setRouteStarted(false);
        LocationUpdateService.geofences.clear();
        LocationUpdateService.lastLocs.clear();
    }

    // ------------------------------------------------------------------ the screens as the user reaches them

    /** The route as the home list has it now (getRoutesv2 parsed as MainActivity does). */
    private Route listed(int routeId) throws Exception {
        // Deleting the cached routes first makes the wait below see this run's getRoutesv2 reply
        // rather than an earlier copy.
        db().delete(Services.ROUTES);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMainLooperUntil(() -> db().getObject(Services.ROUTES) != null && db().getObject("modules_config") != null);
        // The stored reply is parsed with ParserJson as MainActivity does, and the route is picked
        // by id. A route that is not listed fails the test instead of returning null.
        for (Route r : ParserJson.parserRoutes(main, db().getObject(Services.ROUTES)).getRoutes()) {
            if (r.getId() == routeId) return r;
        }
        throw new AssertionError("route " + routeId + " not listed");
    }

    /** MainActivity.showRoute's intent; returns once the screen shows the state from selectRoutev2. */
    private DetailRouteActivity open(Route route, boolean readingMode) throws Exception {
        // The extras use the keys DetailRouteActivity reads: the Route object and the reading-mode
        // flag.
        Intent intent = new Intent(app, DetailRouteActivity.class).putExtra("RouteSimple", route).putExtra("Modo lectura", readingMode);
        screen = Robolectric.buildActivity(DetailRouteActivity.class, intent).setup();
        // The state label stays empty until the server's route state has been applied, so a
        // non-empty label marks the screen as ready.
        idleMainLooperUntil(() -> stateText().length() > 0);
        return screen.get();
    }

    /** Opens the route without the server, so the cached copy (DB <travelId>) is what shows; returns the base_url to restore. */
    private String openCached(Route route) throws Exception {
        // The current base_url is kept so the caller can restore it; the offline address takes its
        // place for the whole open.
        String baseUrl = db().getObject("base_url");
        db().save("base_url", OFFLINE);
        Intent intent = new Intent(app, DetailRouteActivity.class).putExtra("RouteSimple", route).putExtra("Modo lectura", false);
        // Counting the dialogs before setup lets the wait tell the new progress dialog from
        // earlier ones. The wait ends once one more dialog was shown and the latest is closed
        // again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        screen = Robolectric.buildActivity(DetailRouteActivity.class, intent).setup();
        // selectRoutev2's progress dialog, shown and closed by the failure
        idleMainLooperUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing());
        return baseUrl;
    }

    private void leave() {
        // Pause and stop come before destroy to give the screen its normal exit, which is where
        // the travel is expected to be unlocked.
        screen.pause().stop().destroy();
    }

    /** The state button on an inactive route: travelLocked, updateRoutev2(1), then lockTravel. */
    private void start() throws Exception {
        // The press is done once the travel reply is cached under TRAVEL and the backend's lock
        // names this device; both come from the requests the button triggers.
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        idleMainLooperUntil(() -> db().getObject(TRAVEL) != null && DEVICE.equals(lock()));
    }

    private String stateText() {
        return ((TextView) screen.get().findViewById(R.id.detail_route_textView_state)).getText().toString();
    }

    /**
     * Only fragments that are added and have a view are matched, so the stop's page must currently
     * be created by the pager; otherwise the helper fails the test.
     */
    private StopFragment page(int stopId) {
        for (Fragment f : screen.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof StopFragment && f.isAdded() && f.getView() != null && ((StopFragment) f).getmStop().getId() == stopId) {
                return (StopFragment) f;
            }
        }
        throw new AssertionError("no page for stop " + stopId);
    }

    private ComponentStudent row(int stopId, int studentId) {
        // Searches the stop page's view tree for the ComponentStudent whose student id matches;
        // returns null when there is no such row.
        return first(page(stopId).getView(), ComponentStudent.class, c -> c.getStudent().getId() == studentId);
    }

    /** A finger's tap: the send buttons open ControllerDialogSend's dialog only when pressed. */
    private void tapSend(int stopId, int buttonId) {
        View button = page(stopId).getView().findViewById(buttonId);
        // Marking the button pressed before the click imitates a real touch, since the dialog only
        // opens on a pressed button.
        button.setPressed(true);
        button.performClick();
    }

    /** Send with nobody marked: the "mark the rest as present" dialog, accepted; returns once the reply is applied. */
    private void sendMarkingRestYes(int stopId, int buttonId) throws Exception {
        // The cached travel reply is replaced when the send's response is stored. Comparing it
        // with this copy therefore tells when the reply has been applied.
        String before = db().getObject(TRAVEL);
        tapSend(stopId, buttonId);
        // With nobody marked, the send must first ask the mark_yes question. Its positive button
        // marks the remaining travellers and sends the stop.
        assertEquals(app.getString(R.string.mark_yes), message(alert()));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooperUntil(() -> !Objects.equals(before, db().getObject(TRAVEL)));
    }

    /**
     * Pre-order depth-first search: the root is tested before its children, and children in index
     * order, so the first match in layout order is returned. Returns null when nothing in the tree
     * matches.
     */
    private static <T extends View> T first(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The latest AlertDialog on screen (progress dialogs left aside). */
    private static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back and skips closed ones and any that are not androidx
        // AlertDialogs. A progress dialog shown later therefore does not hide the alert; returns
        // null when none is open.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    private static String message(Dialog dialog) {
        // Reads the text of the platform's standard message view id inside the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Location fix(double latitude, double longitude, float speedMs) {
        // The fix is built with the fused provider name, speed in metres per second and the
        // current time. Tests assign it to LocationUpdateService.mLocation as the device's current
        // position.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speedMs);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Commands the screen sent to LocationUpdateService (the stops binding, which has no action, left aside). */
    private List<Intent> trackingCommands() {
        // Drains Robolectric's queue of started services, so each call returns only the commands
        // sent since the previous drain. Calling it and discarding the result clears the queue
        // before the step under test.
        List<Intent> commands = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getAction() != null) commands.add(i);
        }
        return commands;
    }

    // ------------------------------------------------------------------ the stand-in's travel

    private JsonObject travel() {
        // Route 1's travel record in the backend, holding estado, bloqueo, marcas, paradas, gps,
        // eventos, matricula and conductor as read by the tests.
        return backend.travel(1);
    }

    private String lock() {
        JsonObject t = travel();
        // Null both when no travel exists yet and when the travel has no bloqueo key, so it
        // doubles as the unlocked check.
        return t != null && t.has("bloqueo") ? t.get("bloqueo").getAsString() : null;
    }

    /** The traveller's mark at a stop, or null. */
    private JsonObject mark(int stopId, int studentId) {
        JsonObject marks = travel().getAsJsonObject("marcas");
        // Marks are keyed as stop id and student id joined by a colon; stop 11 and student 101
        // give "11:101".
        String key = stopId + ":" + studentId;
        return marks.has(key) ? marks.getAsJsonObject(key) : null;
    }

    private boolean dated(int routeId, int stopId) {
        JsonObject stops = backend.travel(routeId).getAsJsonObject("paradas");
        // A stop counts as sent once its fecha is non-empty; a stop missing from paradas counts as
        // not sent.
        return stops.has("" + stopId) && !stops.getAsJsonObject("" + stopId).get("fecha").getAsString().isEmpty();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void openDrawsTheCachedRouteThenTheServerCopyLockingTheActiveTravelAndUnlocksOnLeaving() throws Exception {
        // The first visit starts the route so the travel exists and its reply is cached. Leaving
        // must then release the lock, which the wait checks.
        open(listed(1), false);
        start();
        leave();
        idleMainLooperUntil(() -> lock() == null);

        // Without the server the cached copy (DB <travelId>) is what shows, with no error.
        Route active = listed(1);
        assertEquals(TRAVEL, active.getTravelId());
        String baseUrl = openCached(active);
        // The page title shows the stop's name with its position among the route's stops, and the
        // pager holds one page per stop (three for route 1).
        assertEquals("Plaza Mayor (1 de 3)", ((TextView) page(11).getView().findViewById(R.id.stop_fragment_stop_name)).getText().toString());
        assertEquals(3, ((ViewPager) screen.get().findViewById(R.id.viewPager)).getAdapter().getCount());
        // The state label stays empty because the server's reply never arrived.
        assertEquals("", stateText());
        // No error on this screen; the home screen that listed() left open may still answer its own requests.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Each dialog's context is unwrapped through ContextWrapper layers until it reaches
            // this screen or a non-wrapper. Only dialogs owned by this screen are then checked for
            // an open AlertDialog.
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != screen.get()) c = ((ContextWrapper) c).getBaseContext();
            assertFalse(d.isShowing() && d instanceof AlertDialog && c == screen.get());
        }
        leave();

        // With base_url restored, the same route opens against the server, shows the active state
        // and takes the lock again.
        db().save("base_url", baseUrl);
        open(active, false);
        assertTrue(stateText().startsWith(app.getString(R.string.detail_route_text_state_active)));
        idleMainLooperUntil(() -> DEVICE.equals(lock()));
    }

    @Test
    public void readingModeShowsTheRouteWithoutActionsAndNeverLocks() throws Exception {
        open(listed(1), false);
        start();
        leave();
        idleMainLooperUntil(() -> lock() == null);

        // Reopened in reading mode once the travel is unlocked, so any lock seen afterwards would
        // come from this visit.
        open(listed(1), true);
        assertEquals(View.GONE, page(11).getView().findViewById(R.id.stop_fragment_send_up_stop).getVisibility());
        // A yes tap in reading mode must store no local states.
        row(11, 101).findViewById(R.id.component_studen_imageView_chilc_yes).performClick();
        assertNull(db().getObject(TRAVEL + "_states"));
        // In reading mode both the plate area and the state button answer with message dialogs
        // instead of acting.
        screen.get().findViewById(R.id.layout_plate).performClick();
        assertEquals(app.getString(R.string.msg_action_reading_mode), message(alert()));
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        assertEquals(app.getString(R.string.route_locked_for_gps_back), message(alert()));
        leave();
        // Checked after leaving, since a lock taken while open would still show up here.
        assertNull(lock());
    }

    @Test
    public void stateButtonStartsAndDeactivatesTheRouteWithTheTracking() throws Exception {
        open(listed(1), false);
        assertEquals(app.getString(R.string.main_text_state_inactive), stateText());
        // Clears the commands sent while opening, so the last command after start belongs to the
        // start itself.
        trackingCommands();
        start();
        // The backend's travel estado is 1 once the route is started.
        assertEquals(1, travel().get("estado").getAsInt());
        assertTrue(stateText().startsWith(app.getString(R.string.detail_route_text_state_active)));
        List<Intent> commands = trackingCommands();
        assertEquals(Constants.ACTION_START_SERVICE, commands.get(commands.size() - 1).getAction());

        // Pressing the state button on an active route asks for confirmation
        // (title_disable_route). Accepting ends with the inactive label, a released lock, estado 0
        // and ACTION_STOP_SERVICE as the last tracking command.
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        assertEquals(app.getString(R.string.title_disable_route), ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooperUntil(() -> stateText().equals(app.getString(R.string.main_text_state_inactive)) && lock() == null);
        assertEquals(0, travel().get("estado").getAsInt());
        commands = trackingCommands();
        assertEquals(Constants.ACTION_STOP_SERVICE, commands.get(commands.size() - 1).getAction());
    }

    @Test
    public void startIsRefusedAndTheScreenClosedWhenAnotherDeviceHoldsTheTravel() throws Exception {
        open(listed(1), false);
        String session = db().getObject("session_id");
        String version = Utils.getVersionApp(app);
        // With this app's session, the route is first started and the travel then locked for a
        // different device id. The press below therefore finds the travel already held.
        asAnotherDevice(Services.UPDATE_ROUTE, ParamsJson.paramsUdapteRoute(session, 1, null, 1, null, version));
        asAnotherDevice(Services.LOCK_TRAVEL, ParamsJson.paramsLockUnlockTravel(session, TRAVEL, "otro-dispositivo", version));
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        idleMainLooperUntil(() -> alert() != null && message(alert()).equals(app.getString(R.string.route_locked_for_gps_back)));
        // Accepting the lock message finishes the screen, and the lock stays with the other
        // device.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals("otro-dispositivo", lock());
    }

    /** A request of the monitor's other device, through the app's own client. */
    private void asAnotherDevice(String url, String params) throws Exception {
        // The one-element array lets the anonymous handler set the flag. Success and failure both
        // end the wait, so the request's outcome is not checked here.
        boolean[] done = {false};
        Services.post(app, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                done[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                done[0] = true;
            }
        });
        idleMainLooperUntil(() -> done[0]);
    }

    @Test
    public void marksAreKeptAcrossRestartsAndSentWithTheStop() throws Exception {
        // delays_enabled makes the delayed-yes button available on traveller rows.
        backend.platformConfig().addProperty("delays_enabled", true);
        open(listed(1), false);
        start();
        // Set before marking so the marks carry coordinates, as the longitud check below shows.
        LocationUpdateService.mLocation = fix(40.41652, -3.70383, 0);
        row(11, 101).findViewById(R.id.component_studen_imageView_chilc_yes_delay).performClick();
        row(11, 102).findViewById(R.id.component_studen_imageView_chilc_no).performClick();
        // The no mark is written to the local _states copy at once, before any send.
        assertTrue(db().getObject(TRAVEL + "_states").contains("\"alumnoId\":102"));
        leave();

        open(listed(1), false);
        // After reopening, both rows are still marked from the local copy.
        assertTrue(row(11, 101).isMarked() && row(11, 102).isMarked());
        String before = db().getObject(TRAVEL);
        tapSend(11, R.id.stop_fragment_send_up_stop); // everybody marked: sent without asking
        idleMainLooperUntil(() -> !Objects.equals(before, db().getObject(TRAVEL)));
        // The delayed yes arrives in the backend as estado 3 and the no as estado 0, with the
        // fix's longitude.
        assertEquals(3, mark(11, 101).get("estado").getAsInt());
        assertEquals(0, mark(11, 102).get("estado").getAsInt());
        assertEquals(-3.70383, mark(11, 102).get("longitud").getAsDouble(), 1e-9);
        assertTrue(dated(1, 11));
        // Sending stop 11 leaves stop 12's send button visible for the next send.
        assertEquals(View.VISIBLE, page(12).getView().findViewById(R.id.stop_fragment_send_up_stop).getVisibility());
    }

    @Test
    public void aStopWithDropOffsAndPickUpsShowsEachInItsListAndCountsBoth() throws Exception {
        open(listed(1), false);
        start();
        leave();
        Route active = listed(1);
        // Stop 11 with 101 picked up (marked, so the pick-ups count as sent) and 102 getting off there, not yet marked.
        JsonObject reply = JsonParser.parseString(db().getObject(TRAVEL)).getAsJsonObject();
        for (JsonElement c : reply.getAsJsonObject("response").getAsJsonArray("stops").get(0).getAsJsonObject().getAsJsonArray("children")) {
            c.getAsJsonObject().addProperty(c.getAsJsonObject().get("id").getAsInt() == 101 ? "state" : "action_type", 1);
        }
        db().save(TRAVEL, reply.toString());
        openCached(active);
        View stop = page(11).getView();
        // 102 is listed among drop-offs and 101 among pick-ups. The count line reads
        // lack_one_student followed by the time in brackets.
        assertEquals(102, ((ListView) stop.findViewById(R.id.stop_fragment_students_down)).getAdapter().getItemId(0));
        assertEquals(101, ((ListView) stop.findViewById(R.id.stop_fragment_students_up)).getAdapter().getItemId(0));
        assertEquals(app.getString(R.string.lack_one_student) + " (08:05)",
                ((TextView) stop.findViewById(R.id.stop_fragment_count_students)).getText().toString());
    }

    @Test
    public void withSendOneEachMarkIsSentAtOnceButNotADropOffBeforeThePickUp() throws Exception {
        // send_one_enabled makes each mark go out on its own.
        backend.platformConfig().addProperty("send_one_enabled", true);
        open(listed(1), false);
        start();
        String before = db().getObject(TRAVEL);
        row(11, 101).findViewById(R.id.component_studen_imageView_chilc_yes).performClick();
        // The mark alone changes the cached reply, but the stop itself is not dated.
        idleMainLooperUntil(() -> !Objects.equals(before, db().getObject(TRAVEL)));
        assertEquals(1, mark(11, 101).get("estado").getAsInt());
        assertFalse(dated(1, 11));

        // At the school (stop 13) a traveller not yet picked up (103, stop 12) cannot be marked.
        row(13, 103).findViewById(R.id.component_studen_imageView_chilc_yes).performClick();
        // The refusal text is checked verbatim, and 103 must not appear in the local states
        // either.
        assertEquals("El viajero todavía no tiene estado de subida.", message(alert()));
        assertFalse(db().getObject(TRAVEL + "_states").contains("\"alumnoId\":103"));
        String before13 = db().getObject(TRAVEL);
        row(13, 101).findViewById(R.id.component_studen_imageView_chilc_yes).performClick();
        idleMainLooperUntil(() -> !Objects.equals(before13, db().getObject(TRAVEL)));
        assertEquals(1, mark(13, 101).get("estado").getAsInt());
        // 101, already picked up at stop 11, can be marked at stop 13, while 103 gets no mark
        // there.
        assertNull(mark(13, 103));
    }

    @Test
    public void sendingTheLastStopWithEveryTravellerMarkedFinishesTheRoute() throws Exception {
        open(listed(1), false);
        start();
        // Set once before the three sends; the marks made by accepting mark_yes must carry it too.
        LocationUpdateService.mLocation = fix(40.4248, -3.6925, 0);
        sendMarkingRestYes(11, R.id.stop_fragment_send_up_stop);
        sendMarkingRestYes(12, R.id.stop_fragment_send_up_stop);
        // Drains earlier commands, so the last one after the final send belongs to the finish.
        trackingCommands();
        sendMarkingRestYes(13, R.id.stop_fragment_send_down_stop);
        // Sending stop 13 finishes the route: finished label, released lock, estado 2 and
        // ACTION_STOP_SERVICE.
        idleMainLooperUntil(() -> stateText().equals(app.getString(R.string.detail_route_text_state_finished)) && lock() == null);
        assertEquals(2, travel().get("estado").getAsInt());
        assertEquals(1, mark(13, 104).get("estado").getAsInt());
        // The travellers marked by "the rest as present" carry the fix too.
        assertEquals(-3.6925, mark(13, 104).get("longitud").getAsDouble(), 1e-9);
        List<Intent> commands = trackingCommands();
        assertEquals(Constants.ACTION_STOP_SERVICE, commands.get(commands.size() - 1).getAction());
    }

    @Test
    public void aStopThatFailsToSendIsQueuedAndGoesWithTheNextStop() throws Exception {
        open(listed(1), false);
        start();
        String baseUrl = db().getObject("base_url");
        // Offline before stop 11 is sent, so its send fails after the mark_yes question is
        // accepted.
        db().save("base_url", OFFLINE);
        tapSend(11, R.id.stop_fragment_send_up_stop);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failed send is queued under the _pending key and the error_send message is shown.
        // The backend holds no mark for stop 11 yet.
        idleMainLooperUntil(() -> db().getObject(TRAVEL + "_pending") != null);
        assertEquals(app.getString(R.string.error_send), message(alert()));
        assertNull(mark(11, 101));

        // Back online, sending stop 12 also delivers the queued stop 11: both stops are dated,
        // both marks land and the _pending key is removed.
        db().save("base_url", baseUrl);
        sendMarkingRestYes(12, R.id.stop_fragment_send_up_stop);
        assertTrue(dated(1, 11) && dated(1, 12));
        assertEquals(1, mark(11, 102).get("estado").getAsInt());
        assertEquals(1, mark(12, 104).get("estado").getAsInt());
        assertNull(db().getObject(TRAVEL + "_pending"));
    }

    @Test
    public void inSelectorModeThePagerJumpsToTheChosenStopAndTheRouteClosesOnceEveryTravellerIsMarked() throws Exception {
        // auto_close_on_empty_travellers lets the route close when nobody is left unmarked, even
        // though the last stop sent is not the last page.
        backend.platformConfig().addProperty("auto_close_on_empty_travellers", true);
        backend.routeOptions(2).addProperty("close_route_qr", 0);
        open(listed(2), false);
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        // A return route begins at its school stop: chosen without asking.
        idleMainLooperUntil(() -> alert() != null && message(alert()).equals(app.getString(R.string.is_first_stop)));
        idleMainLooperUntil(() -> backend.travel(2).get("siguiente").getAsInt() == 21);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sendMarkingRestYes(21, R.id.stop_fragment_send_up_stop);

        // Two stops remain after stop 21; item 1 picks stop 23, and the pager jumps to page index
        // 2.
        chooseNextStop(1, 2); // of Calle del Río and Paseo de la Estación, the last one
        idleMainLooperUntil(() -> backend.travel(2).get("siguiente").getAsInt() == 23);
        assertEquals(2, ((ViewPager) screen.get().findViewById(R.id.viewPager)).getCurrentItem());
        sendMarkingRestYes(23, R.id.stop_fragment_send_down_stop);
        // The route stays active (estado 1) because stop 22 is still unsent.
        assertEquals(1, backend.travel(2).get("estado").getAsInt());

        // The last one sent is not the last page, but nobody is left unmarked: auto_close_on_empty_travellers.
        chooseNextStop(0, 1);
        sendMarkingRestYes(22, R.id.stop_fragment_send_down_stop);
        idleMainLooperUntil(() -> backend.travel(2).get("estado").getAsInt() == 2
                && stateText().equals(app.getString(R.string.detail_route_text_state_finished)));
    }

    @Test
    public void theNextStopListLeavesOutAStopWhoseTravellersHaveMovedAway() throws Exception {
        // show_empty_stops is set to 1, so a stop with no travellers left would still be a
        // candidate. The test expects it to be left out.
        backend.routeOptions(2).addProperty("show_empty_stops", 1);
        open(listed(2), false);
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        idleMainLooperUntil(() -> alert() != null && message(alert()).equals(app.getString(R.string.is_first_stop)));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Paseo de la Estación's only traveller now gets off at Calle del Río.
        asAnotherDevice(Services.UPDATE_USER_STOP, ParamsJson.paramsUpdateUserStop(db().getObject("session_id"), 2,
                backend.travel(2).get("id").getAsString(), 101, Utils.getVersionApp(app), 22, false, 21, false, null, null));
        sendMarkingRestYes(21, R.id.stop_fragment_send_up_stop);
        // After stop 21 is sent, only stop 22 is listed, and picking it moves siguiente to 22.
        chooseNextStop(0, 1);
        idleMainLooperUntil(() -> backend.travel(2).get("siguiente").getAsInt() == 22);
    }

    /** Picks a stop from getRemainingTravel's list, which comes after every send. */
    private void chooseNextStop(int item, int listed) throws Exception {
        // The list dialog arrives after the send's reply, so the wait needs an alert that has a
        // list view. The item count is then checked before clicking.
        idleMainLooperUntil(() -> alert() != null && alert().getListView() != null);
        assertEquals(listed, alert().getListView().getCount());
        // The click passes no view, with position and id both set to the item index.
        alert().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStopPinSavesTheCurrentFixAsTheStopLocation() throws Exception {
        open(listed(1), false);
        start();
        // The service runs before the pin is tapped, and the fix is assigned afterwards so the pin
        // uses it.
        runTracking();
        LocationUpdateService.mLocation = fix(40.4201, -3.7001, 0);
        page(12).getView().findViewById(R.id.stop_fragment_location_stop).performClick();
        idleMainLooperUntil(() -> alert() != null && message(alert()).startsWith("Ubicación de la parada"));
        assertEquals("Ubicación de la parada Avenida del Parque guardada", message(alert()));
        // Index 1 of route 1's stops array in the backend is stop 12, whose latitude must now
        // equal the fix's.
        JsonObject stop12 = backend.route(1).getAsJsonArray("stops").get(1).getAsJsonObject();
        assertEquals(40.4201, stop12.get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void thePlateDialogSetsPlateAndDriver() throws Exception {
        open(listed(1), false);
        start();
        screen.get().findViewById(R.id.layout_plate).performClick();
        AlertDialog dialog = alert();
        // Neither field is looked up by id: the plate field is found by its current text and the
        // driver field by being empty.
        first(dialog.getWindow().getDecorView(), EditText.class, e -> e.getText().toString().equals("1234 BCD")).setText("5555 XYZ");
        first(dialog.getWindow().getDecorView(), EditText.class, e -> e.getText().length() == 0).setText("Luis Pérez");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView plate = screen.get().findViewById(R.id.text_plate);
        idleMainLooperUntil(() -> plate.getText().toString().equals("5555 XYZ"));
        // A changed plate is shown in red, and the driver name and the backend travel record both
        // take the new values.
        assertEquals(app.getColor(R.color.red), plate.getCurrentTextColor());
        assertEquals("Luis Pérez", ((TextView) screen.get().findViewById(R.id.driver_name)).getText().toString());
        assertEquals("Matrícula actualizada", message(alert()));
        assertEquals("5555 XYZ", travel().get("matricula").getAsString());
        assertEquals("Luis Pérez", travel().get("conductor").getAsString());
    }

    @Test
    public void whileActiveTheTrackingPostsTheTravelsFixesResendsFailedOnesAndReportsStopEnterAndExit() throws Exception {
        open(listed(1), false);
        start();
        LocationUpdateService.mLocation = fix(40.41652, -3.70383, 0); // at Plaza Mayor, stopped
        runTracking();
        // The service must have posted a foreground notification.
        assertTrue(shadowOf(tracking.get()).getLastForegroundNotification() != null);
        // The first stop event is filed with action 0 while at the stop; the event after moving
        // away is filed with action 1.
        idleMainLooperUntil(() -> travel().getAsJsonArray("eventos").size() == 1);
        // The stand-in files a point under the travel named by travel_id (prefs "travelId").
        assertEquals(40.41652, travel().getAsJsonArray("gps").get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        assertEquals(0, travel().getAsJsonArray("eventos").get(0).getAsJsonObject().get("action").getAsInt());

        LocationUpdateService.mLocation = fix(40.4200, -3.7000, 8); // 400 m on, at 29 km/h
        idleMainLooperUntil(() -> travel().getAsJsonArray("eventos").size() == 2);
        assertEquals(1, travel().getAsJsonArray("eventos").get(1).getAsJsonObject().get("action").getAsInt());

        String baseUrl = db().getObject("base_url");
        // Offline while passes continue. Waiting for two more passes of the service's counter lets
        // at least one fix fail to post.
        db().save("base_url", OFFLINE);
        int passes = LocationUpdateService.count;
        idleMainLooperUntil(() -> LocationUpdateService.count >= passes + 2);
        // The number of points the backend holds before going back online; any resent point must
        // come after this index.
        int posted = travel().getAsJsonArray("gps").size();
        db().save("base_url", baseUrl);
        // Back online, a point flagged loc_update_error appears at or after that index, carrying
        // the failed fix's latitude 40.42.
        idleMainLooperUntil(() -> resentSince(posted) != null);
        assertEquals(40.42, resentSince(posted).get("latitude").getAsDouble(), 1e-9);

        // Deactivating the route stops it.
        screen.get().findViewById(R.id.detail_route_state_route).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooperUntil(() -> lock() == null);
        List<Intent> commands = trackingCommands();
        // Robolectric records the stop command without running it, so the last command is
        // delivered to the service by hand with startId 2. The service must then stop itself and
        // clear mLocation.
        tracking.withIntent(commands.get(commands.size() - 1)).startCommand(0, 2);
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        assertNull(LocationUpdateService.mLocation);
    }

    @Test
    public void aStickyRestartInANewProcessAsksForFixesAtTheTravelsStoredRate() {
        // Resetting the static rate and storing refresh_rate 20000 imitates a fresh process, where
        // the service must take its rate from the stored preference.
        LocationUpdateService.mRefreshRate = 0; // the statics of a new process
        PreferencesTraceus.writePref(app, "refresh_rate", 20000);
        tracking = Robolectric.buildService(LocationUpdateService.class).create();
        tracking.get().onStartCommand(null, 0, 1); // START_STICKY's restart brings no intent
        // locationRequest is private, so it is read by reflection to check the interval requested.
        LocationRequest request = ReflectionHelpers.getField(tracking.get(), "locationRequest");
        assertEquals(20000, request.getIntervalMillis());
    }

    /** The travel's first point posted again (loc_update_error) after the given number of points. */
    private JsonObject resentSince(int index) {
        JsonArray points = travel().getAsJsonArray("gps");
        // Scans only the points posted from the given index on, returning the first flagged
        // loc_update_error, or null.
        for (int i = index; i < points.size(); i++) {
            JsonObject p = points.get(i).getAsJsonObject();
            if (p.has("loc_update_error") && p.get("loc_update_error").getAsBoolean()) return p;
        }
        return null;
    }

    /**
     * Runs LocationUpdateService with the command the screen sent (Robolectric records it without running it) and
     * hands it the stops binding; passes every 200 ms instead of the route's 20 s.
     */
    private void runTracking() {
        Intent startCommand = null;
        Intent stops = null;
        // Drains every started service. A later start command replaces an earlier one, and the
        // intent carrying the stops extra is kept for binding.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (Constants.ACTION_START_SERVICE.equals(i.getAction())) startCommand = i;
            else if (i.hasExtra("stops")) stops = i;
        }
        // Written before create so the service reads the short rate when it builds its request.
        PreferencesTraceus.writePref(app, "refresh_rate", 200);
        // The service is created, started with startId 1, and then bound with the stops intent,
        // mirroring the screen's start followed by its binding.
        tracking = Robolectric.buildService(LocationUpdateService.class, startCommand).create().startCommand(0, 1)
                .withIntent(stops).bind();
    }
}
