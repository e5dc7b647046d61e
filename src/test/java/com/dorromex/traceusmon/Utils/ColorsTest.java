/*
 * Runs two Robolectric checks. One stores a main colour setting and expects ColorUtils to read it
 * back. The other switches the status bar from white to black through both base fragment types and
 * expects the light status bar flag to end up cleared.
 */
package com.dorromex.traceusmon.Utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dorromex.traceusmon.persintence.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens' main colour (stored setting or app default) and the status bar the base fragments colour. */
@RunWith(RobolectricTestRunner.class)
public class ColorsTest {

    @Test
    public void aStoredMainColourIsTheMainColour() {
        // The colour is stored under the "main_color" key as a hex string, and the test compares
        // it as the ARGB int that Color.parseColor gives, 0xFF1E6FB8.
        new DBHelper(RuntimeEnvironment.getApplication()).save("main_color", "#1e6fb8");
        assertEquals(Color.parseColor("#1e6fb8"), ColorUtils.getMainColor(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aDarkStatusBarAfterALightOneEndsTheLightStatusBar() {
        BaseFragment fragment = new BaseFragment();
        BaseDialogFragment dialogFragment = new BaseDialogFragment();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches both view-less fragments to the activity at once, so each already has
        // the activity's window when setStatusBarColor is called.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "a").add(dialogFragment, "b").commitNow();
        View decor = activity.getWindow().getDecorView();

        fragment.setStatusBarColor(Color.WHITE);
        fragment.setStatusBarColor(Color.BLACK);
        // The mask keeps only the light status bar bit, so the result is 0 only when black has
        // cleared the bit that white set.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The dialog fragment repeats the sequence on the same decor view, so white sets the bit
        // again and black must clear it again.
        dialogFragment.setStatusBarColor(Color.WHITE);
        dialogFragment.setStatusBarColor(Color.BLACK);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
