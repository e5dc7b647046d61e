/*
 * Checks SettingsActivity opened from the home drawer. With nothing saved, it shows the QR
 * settings block, with the back camera and the first GPS accuracy checked. Clicking another option
 * saves it to the DB at once, without a separate save step. A second SettingsActivity built from
 * the same intent then reads the saved choices back.
 */
package com.dorromex.traceusmon.settings;

import static com.dorromex.traceusmon.TestSupport.db;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings from the home screen's drawer: default camera and GPS accuracy kept in the DB and read back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void cameraAndAccuracyAreStoredAndReadBack() throws Exception {
        TestSupport.backend();
        MainActivity main = TestSupport.home();
        ((NavigationView) main.findViewById(R.id.nav_view_parent)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent intent = TestSupport.nextStarted(main, SettingsActivity.class);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.qrSettings).getVisibility());
        assertEquals(R.id.back_camera, ((RadioGroup) settings.findViewById(R.id.cameraQR)).getCheckedRadioButtonId());
        assertEquals(R.id.gps_1, ((RadioGroup) settings.findViewById(R.id.gpsAccuracy)).getCheckedRadioButtonId());
        settings.findViewById(R.id.front_camera).performClick();
        settings.findViewById(R.id.gps_3).performClick();
        // The values are in the DB right after the clicks, so each choice is stored on click.
        assertEquals("front", db().getObject("default_camera"));
        // The third GPS option is stored as accuracy_low.
        assertEquals("accuracy_low", db().getObject("default_accuracy"));
        // getPriorityConfigGps turns the stored accuracy_low into 104.
        assertEquals(104, db().getPriorityConfigGps()); // what LocationUpdateService asks the location client for

        // A new activity from the same intent, so its checked buttons can only come from what the
        // DB holds.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(R.id.front_camera, ((RadioGroup) again.findViewById(R.id.cameraQR)).getCheckedRadioButtonId());
        assertEquals(R.id.gps_3, ((RadioGroup) again.findViewById(R.id.gpsAccuracy)).getCheckedRadioButtonId());
    }
}
