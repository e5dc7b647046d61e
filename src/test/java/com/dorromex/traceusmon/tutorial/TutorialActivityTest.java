/*
 * Walks TutorialActivity through its five pages. On each page it finds the page view by its text,
 * checks that the page's image holds a bitmap, checks the button label and taps the button. After
 * the last tap, the "tutorial" value must be stored, LoginActivity must be the next activity
 * started and the tutorial must be finishing.
 */
package com.dorromex.traceusmon.tutorial;

import static com.dorromex.traceusmon.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.customviews.TutorialSectionView;
import com.dorromex.traceusmon.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The five tutorial pages, then "understood" stores the flag and opens the login. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    /**
     * ViewPager keeps only some pages as children, so a page is found by the text of its second
     * child, not by its position. It returns null when no child matches, and the test then fails
     * at the bitmap check.
     */
    private static TutorialSectionView page(ViewPager pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TutorialSectionView page = (TutorialSectionView) pager.getChildAt(i);
            if (((TextView) page.getChildAt(1)).getText().toString().equals(text)) return page;
        }
        return null;
    }

    @Test
    public void pagesThenUnderstoodStoresTheFlagAndOpensLogin() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        Button button = tutorial.findViewById(R.id.button_understood);
        int[] texts = {R.string.tutorial_0, R.string.tutorial_1, R.string.tutorial_2, R.string.tutorial_3, R.string.tutorial_4};
        // The adapter must offer exactly as many pages as there are texts, which is five.
        assertEquals(texts.length, pager.getAdapter().getCount());
        for (int i = 0; i < texts.length; i++) {
            // Each tap must move the pager forward by exactly one page.
            assertEquals(i, pager.getCurrentItem());
            TutorialSectionView page = page(pager, tutorial.getString(texts[i]));
            assertNotNull(((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap());
            // The label on the first page is not checked. Pages 1 to 3 must read "Siguiente" and
            // page 4, the last one, must read "Entendido".
            if (i > 0) assertEquals(i < texts.length - 1 ? "Siguiente" : "Entendido", button.getText().toString());
            button.performClick();
            // Runs the page change posted by the click before the next loop pass reads the current
            // item.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stored value is the string "true", not a boolean.
        assertEquals("true", db().getObject("tutorial"));
        assertEquals(LoginActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }
}
