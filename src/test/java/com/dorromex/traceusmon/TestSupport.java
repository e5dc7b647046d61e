package com.dorromex.traceusmon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.detail_route.route_fragment.StopFragment;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/** Shared by the job tests: the backend stand-in, Robolectric's main looper and a login through LoginActivity. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The backend stand-in with its seed state, and the app's per-JVM caches dropped (each test has a new app). */
    public static BackendStandIn backend() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        Field db = Services.class.getDeclaredField("mDb");
        db.setAccessible(true);
        db.set(null, null);
        // LocalBroadcastManager keeps the first test's app: the screens of earlier tests would get this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // loopj runs all of a client's requests in one HttpContext, where each puts its connection: two at once can
        // take each other's, and one fails with "Connection has been shut down". Here each thread has its own.
        Field context = AsyncHttpClient.class.getDeclaredField("httpContext");
        context.setAccessible(true);
        for (String name : new String[] {"client", "clientSync"}) {
            Field client = Services.class.getDeclaredField(name);
            client.setAccessible(true);
            context.set(client.get(null), new PerThreadHttpContext());
        }
        return backend;
    }

    private static final class PerThreadHttpContext implements HttpContext {
        private final ThreadLocal<HttpContext> contexts = ThreadLocal.withInitial(BasicHttpContext::new);

        @Override
        public Object getAttribute(String id) {
            return contexts.get().getAttribute(id);
        }

        @Override
        public void setAttribute(String id, Object obj) {
            contexts.get().setAttribute(id, obj);
        }

        @Override
        public Object removeAttribute(String id) {
            return contexts.get().removeAttribute(id);
        }
    }

    /** Runs the main looper (where loopj posts its callbacks) until done, failing after timeoutMs. */
    public static void idleMainLooperUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("no callback within " + timeoutMs + " ms");
            Thread.sleep(10);
        }
    }

    public static void idleMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        idleMainLooperUntil(done, 10000);
    }

    /** Like idleMainLooperUntil, but the main looper's clock runs too (10 ms a pass), so postDelayed work gets done. */
    public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("not done within 10000 ms");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static DBHelper db() {
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    /** Logs in as the seed's monitor through LoginActivity's two pages, as a user does; returns the session id. */
    public static String login() throws Exception {
        return login("monitor");
    }

    /** The same login as another of the seed's accounts (password 1234). */
    public static String login(String user) throws Exception {
        // A device always has an ANDROID_ID (sent as device_id, e.g. by lockTravel); Robolectric's is null.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dispositivo-prueba");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_editText_user)).setText(user);
        login.findViewById(R.id.login_button_login).performClick();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper_login);
        idleMainLooperUntil(() -> flipper.getDisplayedChild() == 1);
        ((EditText) login.findViewById(R.id.login_editText_password)).setText("1234");
        ((Button) login.findViewById(R.id.login_button_login)).performClick();
        idleMainLooperUntil(() -> db().getObject("session_id") != null);
        return db().getObject("session_id");
    }

    /** Logs in and opens the home screen, once its route list and the module configuration have arrived. */
    public static MainActivity home() throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView routes = main.findViewById(R.id.main_listView_listRoutes);
        idleMainLooperUntil(() -> routes.getCount() > 1 && db().getObject("modules_config") != null);
        return main;
    }

    /** The next activity of the given class that from started, skipping others (e.g. the information panel). */
    public static Intent nextStarted(Activity from, Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) fail("no " + type.getSimpleName() + " started");
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Like nextStarted, but runs the main looper until such an activity is started (e.g. by a server reply). */
    public static Intent waitStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        idleMainLooperUntil(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view of the given type under root (depth first), or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens a route from the home screen's list as MainActivity.showRoute does; returns once its fragment has drawn it. */
    public static DetailRouteActivity openRoute(int routeId) throws Exception {
        MainActivity main = home();
        Route route = null;
        for (Route r : ParserJson.parserRoutes(main, db().getObject(Services.ROUTES)).getRoutes()) {
            if (r.getId() == routeId) route = r;
        }
        Intent intent = new Intent(main, DetailRouteActivity.class).putExtra("RouteSimple", route).putExtra("Modo lectura", false);
        DetailRouteActivity activity = Robolectric.buildActivity(DetailRouteActivity.class, intent).setup().get();
        TextView state = activity.findViewById(R.id.detail_route_textView_state);
        idleMainLooperUntil(() -> state.getText().length() > 0, 20000);
        return activity;
    }

    /** Starts the open route with its state button; returns once the screen has taken the active route (travel locked). */
    public static void startRoute(DetailRouteActivity activity, BackendStandIn backend, int routeId) throws Exception {
        activity.findViewById(R.id.detail_route_state_route).performClick();
        idleMainLooperUntil(() -> backend.travel(routeId) != null && backend.travel(routeId).has("bloqueo"), 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the popup menu (PowerMenu) shown last, as a tap on its list row does. */
    public static void clickPopupItem(int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(windows);
        ListView list = findView((View) roots.get(roots.size() - 1), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the open route that shows that stop (null while the pager has none). */
    public static StopFragment stopPage(DetailRouteActivity activity, int stopId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StopFragment && f.getView() != null
                    && ((StopFragment) f).getmStop().getId() == stopId) {
                return (StopFragment) f;
            }
        }
        return null;
    }
}
