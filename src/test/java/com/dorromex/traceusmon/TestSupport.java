package com.dorromex.traceusmon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.persintence.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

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
        return backend;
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

    public static DBHelper db() {
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    /** Logs in as the seed's monitor through LoginActivity's two pages, as a user does; returns the session id. */
    public static String login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_editText_user)).setText("monitor");
        login.findViewById(R.id.login_button_login).performClick();
        ViewFlipper flipper = login.findViewById(R.id.viewflipper_login);
        idleMainLooperUntil(() -> flipper.getDisplayedChild() == 1);
        ((EditText) login.findViewById(R.id.login_editText_password)).setText("1234");
        ((Button) login.findViewById(R.id.login_button_login)).performClick();
        idleMainLooperUntil(() -> db().getObject("session_id") != null);
        return db().getObject("session_id");
    }
}
