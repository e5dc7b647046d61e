/*
 * Runs one route end to end under Robolectric and then checks the survey screen. Route 1 is
 * started and finished through the route screen, which leads to the survey screen. That screen is
 * rebuilt from the intent TestSupport waits for, and its three question rows are answered one at a
 * time. The test checks that the backend records no answers until every question has one. A second
 * test opens the survey screen with no intent data and checks that the up button closes it.
 */
package com.dorromex.traceusmon.survey;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.customviews.SmartRatingBar;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;
import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/** The seed survey (yes/no, stars, smart rating) that opens once route 1 is finished. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    @Test
    public void answersAreSentOnlyOnceEveryQuestionIsAnswered() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        // The route has to be started before finishRoute is called, so that the backend has a
        // current travel for route 1 that the answers can point to.
        DetailRouteActivity route = TestSupport.openRoute(1);
        TestSupport.startRoute(route, backend, 1);
        ((RouteFragment) route.getSupportFragmentManager().findFragmentById(R.id.detail_route_container)).finishRoute();
        // Uses Robolectric's buildActivity(Class, Intent), so the survey receives the same extras
        // that finishing the route put in the intent it started.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, TestSupport.waitStarted(SurveyActivity.class)).setup().get();
        LinearLayout questions = survey.findViewById(R.id.questions_layout);
        assertEquals(View.GONE, questions.getChildAt(2).findViewById(R.id.rate).getVisibility()); // smart rating only

        // Only the first two rows are answered here. Saving must then be refused with a toast, and
        // nothing may reach the backend.
        questions.getChildAt(0).findViewById(R.id.yes).performClick();
        ((MaterialRatingBar) questions.getChildAt(1).findViewById(R.id.rate)).setRating(4);
        survey.findViewById(R.id.save).performClick();
        // Runs the main-looper work posted by the click, so that the toast exists before
        // ShadowToast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(survey.getString(R.string.must_answer_all_questions), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.surveyAnswers().size());

        ((SmartRatingBar) questions.getChildAt(2).findViewById(R.id.rating)).getChildAt(2).performClick();
        survey.findViewById(R.id.save).performClick();
        // The answers are read only once the screen is finishing, because the save closes the
        // survey after the backend accepts it.
        idleMainLooperUntil(survey::isFinishing);
        JsonArray answers = backend.surveyAnswers();
        assertEquals(3, answers.size());
        // Taking each value from its row: the yes button gives 1, setRating(4) gives 4, and
        // clicking child index 2 of the SmartRatingBar gives 3.
        int[] expected = {1, 4, 3}; // yes, four stars, option 3
        for (int i = 0; i < 3; i++) {
            // Question ids run 1 to 3, in the same order as the rows in questions_layout.
            assertEquals(i + 1, answers.get(i).getAsJsonObject().get("question_id").getAsInt());
            assertEquals(expected[i], answers.get(i).getAsJsonObject().get("answer").getAsInt());
        }
        // The travel id must be that of route 1's current travel, which was created when the route
        // was started.
        assertEquals(backend.travel(1).get("id").getAsString(), answers.get(0).getAsJsonObject().get("travel_id").getAsString());
        assertTrue(survey.isFinishing());
    }

    @Test
    public void upClosesTheScreenWhenThereIsNoSurvey() {
        // No intent is given, so the screen has no survey to show.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        shadowOf(survey).clickMenuItem(android.R.id.home);
        assertTrue(survey.isFinishing());
    }
}
