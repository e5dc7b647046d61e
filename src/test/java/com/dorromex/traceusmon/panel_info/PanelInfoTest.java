/*
 * Checks the information panel that PanelInfoActivity shows when LoginActivity or MainActivity
 * starts it. The home test expects a cancelable panel to open without clearing the task and to be
 * recorded as seen in the DB. It also expects the next home screen not to open it again. The login
 * test changes the seeded panel so it cannot be cancelled, then expects it in a new, cleared task
 * with its link, image and background colour, and expects it shown again although seen. Each test
 * builds the panel itself from the intent it caught, with Robolectric.
 */
package com.dorromex.traceusmon.panel_info;

import static com.dorromex.traceusmon.TestSupport.db;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static com.dorromex.traceusmon.TestSupport.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The information panel (panel_info) opened by LoginActivity and MainActivity, shown by PanelInfoActivity. */
@RunWith(RobolectricTestRunner.class)
public class PanelInfoTest {

    /**
     * The panel's main layout background is read as a ColorDrawable; a background of any other
     * drawable type would make this cast throw.
     */
    private static int background(PanelInfoActivity panel) {
        return ((ColorDrawable) panel.findViewById(R.id.mainBackground).getBackground()).getColor();
    }

    @Test
    public void homePanelShowsItsTitleTextAndColoursOncePerId() throws Exception {
        TestSupport.backend();
        // Location permissions are granted before home() builds the home screen, so that screen
        // runs with location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        TestSupport.home();
        Intent intent = waitStarted(PanelInfoActivity.class);
        // A panel opened from the home screen must not clear the task, so the home screen stays
        // beneath it.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PanelInfoActivity panel = Robolectric.buildActivity(PanelInfoActivity.class, intent).setup().get();
        assertEquals("Bienvenida al nuevo curso", panel.getSupportActionBar().getTitle().toString());
        TextView text = panel.findViewById(R.id.panelText);
        assertEquals("Recuerda revisar las paradas de tus rutas antes de empezar el primer viaje.", text.getText().toString());
        // These are the colours expected when the seed's colours are left as they are; only the
        // login test overrides the background.
        assertEquals(0xFF202020, text.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, background(panel));
        assertEquals(android.view.View.GONE, panel.findViewById(R.id.panelUrl).getVisibility());
        assertEquals(android.view.View.GONE, panel.findViewById(R.id.panelImg).getVisibility());
        // The key is panel_info_ followed by the panel's id, and its value "true" is what keeps
        // the next home screen from showing the panel.
        assertEquals("true", db().getObject("panel_info_1"));
        panel.onBackPressed();
        // Back on a cancelable panel finishes it.
        assertTrue(panel.isFinishing());

        // Seen once: the next home screen does not open it again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView routes = again.findViewById(R.id.main_listView_listRoutes);
        // The wait lasts until the routes list has more than one row and at least 1.5 s of wall
        // clock has passed, giving the home screen time to start any panel before the started
        // intents are scanned.
        long until = System.currentTimeMillis() + 1500;
        idleMainLooperUntil(() -> routes.getCount() > 1 && System.currentTimeMillis() > until);
        // Drains every intent the second home screen started; an intent without a component is
        // compared as the empty string, so it never matches.
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNotEquals(PanelInfoActivity.class.getName(), i.getComponent() == null ? "" : i.getComponent().getClassName());
        }
    }

    @Test
    public void loginPanelThatCannotBeCancelledShowsLinkAndImageEveryTime() throws Exception {
        // The JsonObject from panel() is changed before LoginActivity is built, and the assertions
        // below expect these values on the panel that login shows.
        JsonObject seed = TestSupport.backend().panel();
        seed.addProperty("solo_con_sesion", false);
        seed.addProperty("panel_cancelable", false);
        seed.addProperty("panel_url", "https://app.backend.example/avisos/1");
        seed.addProperty("panel_img_url", "https://app.backend.example/fotos/QR001.jpg");
        seed.addProperty("panel_background_color", "#fff3e0");
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent intent = waitStarted(PanelInfoActivity.class);
        // Only these two flags are masked in, so the intent may carry others, but NEW_TASK and
        // CLEAR_TASK must both be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        PanelInfoActivity panel = Robolectric.buildActivity(PanelInfoActivity.class, intent).setup().get();
        // The six-digit #fff3e0 from the seed is expected as the opaque colour 0xFFFFF3E0.
        assertEquals(0xFFFFF3E0, background(panel));
        TextView link = panel.findViewById(R.id.panelUrl);
        assertEquals("https://app.backend.example/avisos/1", link.getText().toString());
        // The link is underlined, and a click on it starts an ACTION_VIEW intent for the same URL.
        assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        link.performClick();
        Intent browser = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.backend.example/avisos/1", browser.getDataString());
        ImageView image = panel.findViewById(R.id.panelImg);
        // Picasso batches its results with a 200 ms delay on its own looper: let the (paused) clock run.
        idleMainLooperUntil(() -> {
            // Each check first moves the paused clock by 100 ms, so after a couple of passes the
            // batch delay has passed; the loop ends once the image has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });

        panel.onBackPressed();
        // Back on a panel that cannot be cancelled leaves it open.
        assertFalse(panel.isFinishing());
        // Not cancelable: shown again although it was seen.
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The wait is the assertion: it fails if login does not start the panel a second time.
        waitStarted(PanelInfoActivity.class);
    }
}
