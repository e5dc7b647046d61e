package com.dorromex.traceusmon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;
import cz.msebera.android.httpclient.Header;

@RunWith(RobolectricTestRunner.class)
public class BackendScratch {

    static void idle(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("no callback within " + timeoutMs + " ms");
            Thread.sleep(10);
        }
    }

    static String post(Context ctx, String url, String params, boolean fixed) throws Exception {
        AtomicReference<String> out = new AtomicReference<>();
        AsyncHttpResponseHandler h = new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int s, Header[] hs, byte[] b) { out.set(new String(b)); }
            @Override public void onFailure(int s, Header[] hs, byte[] b, Throwable e) { out.set("FAIL " + s + " " + e); }
        };
        if (fixed) Services.postFixed(ctx, url, params, h); else Services.post(ctx, url, params, h);
        idle(() -> out.get() != null, 20000);
        System.out.println("<< " + url + " " + out.get().substring(0, Math.min(200, out.get().length())));
        return out.get();
    }

    @Test
    public void loginAndRoute() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context ctx = RuntimeEnvironment.getApplication();
        DBHelper db = new DBHelper(ctx);

        String base = post(ctx, Services.GET_URL_BASE, ParamsJson.paramsGetBaseURL("monitor"), true);
        assertEquals("https://app.backend.example", ParserJson.parserBaseUrl(activity, base));
        assertEquals(1, ParserJson.getAppVersion(base));
        // A base_url of another host proves prepareURL now rewrites the call sites' URLs.
        db.save("base_url", "https://localhost");

        String login = post(ctx, Services.LOGIN, ParamsJson.paramsLogin("monitor", "1234", "tok", "dev1", "1"), false);
        String session = ParserJson.parserLogin(activity, login);
        assertNotNull(login, session);
        String bad = post(ctx, Services.LOGIN, ParamsJson.paramsLogin("monitor", "9999", "tok", "dev1", "1"), false);
        assertEquals(0, new JSONObject(bad).getInt("status"));

        String data = post(ctx, Services.ROUTE, ParamsJson.paramsRoute(session, 1, null, null, "1"), false);
        Route route = ParserJson.parserRoute(activity, data);
        assertNotNull(data, route);
        assertEquals(3, route.getStops().size());
        assertEquals(2, route.getStops().get(0).getListStudent().size());
        assertEquals("QR001", route.getStops().get(0).getListStudent().get(0).getRef());

        data = post(ctx, Services.UPDATE_ROUTE, ParamsJson.paramsUdapteRoute(session, 1, null, 1, null, "1"), false);
        route = ParserJson.parserRoute(activity, data);
        assertEquals(1, route.getState());
        assertFalse(route.getTravelId().isEmpty());
        assertEquals(1, backend.travel(1).get("estado").getAsInt());

        String other = post(ctx, Services.ROUTE, ParamsJson.paramsRoute("nope", 1, null, null, "1"), false);
        assertEquals(0, new JSONObject(other).getInt("status"));
        System.out.println(backend.travel(1));
        System.out.println(backend.sessions());
    }
}
