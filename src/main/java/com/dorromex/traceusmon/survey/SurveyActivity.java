/*
 * Walks the user through the surveys passed in the launching Intent, one survey per screen, and
 * posts every answer together when the last one is saved. onCreate reads the surveys, route id and
 * travel id. showNextSurvey then renders the survey at currentSurvey through initSurvey and wires
 * the button as Next or Save. The per-question listeners that initSurvey adds write into the
 * shared answersList. allQuestionsAreAnswered reads that list to gate each button press and the Up
 * action. saveAnswers sends answersList with session data and closes the screen only when the
 * request succeeds.
 */
package com.dorromex.traceusmon.survey;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.customviews.SmartRatingBar;
import com.dorromex.traceusmon.dto.SurveyAnswer;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.SurveyItem;
import com.dorromex.traceusmon.persintence.model.SurveyQuestion;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Shows the surveys from the "surveys" extra one at a time. Answers from every survey pile up in
 * answersList and are posted in one request from the last survey.
 */
public class SurveyActivity extends BaseActivity {

    ArrayList<SurveyItem> surveys;
    @BindView(R.id.survey_description)
    TextView surveyDescription;
    @BindView(R.id.questions_layout)
    LinearLayout questionsLayout;
    @BindView(R.id.save)
    Button save;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    String travelId;
    /**
     * Formats the moment each answer is recorded as year/month/day and 24-hour time, using the
     * default locale and time zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Is -1 when the Intent has no "route_id" extra; it is sent unchanged with the answers.
     */
    int routeId;
    DBHelper mDb;
    /**
     * Index into surveys of the survey on screen; only the Next listener advances it, so it stays
     * below surveysCount while a survey is shown.
     */
    int currentSurvey = 0;
    /**
     * Stays 0 when the "surveys" extra is missing, which makes showNextSurvey render nothing.
     */
    int surveysCount = 0;
    /**
     * Holds one entry per answered question across all surveys shown so far; the rows of earlier
     * surveys are removed, but their answers stay here until posted.
     */
    private final ArrayList<SurveyAnswer> answersList = new ArrayList<>();
    /**
     * Created on the first send attempt and reused by later attempts.
     */
    ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // Must follow setContentView, since the bindings look the views up in the inflated
        // content.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.survey);
        mDb = new DBHelper(this);
        // Unchecked cast; the extra must hold an ArrayList of SurveyItem.
        surveys = (ArrayList<SurveyItem>) getIntent().getSerializableExtra("surveys");
        routeId = getIntent().getIntExtra("route_id", -1);
        travelId = getIntent().getStringExtra("travel_id");
        if (surveys != null) {
            surveysCount = surveys.size();
        }
        // Shows index 0 at once; with no surveys the button keeps its layout text and gets no
        // listener here.
        showNextSurvey(currentSurvey);
    }

    private void showNextSurvey(int currentSurvey) {
        try {
            // Reads the field this.currentSurvey, which the Next listener increments before
            // calling back here.
            if (this.currentSurvey < surveysCount) {
                initSurvey(surveys.get(this.currentSurvey));
                // The last survey gets Save and every earlier one gets Next; with 3 surveys,
                // indices 0 and 1 show Next and index 2 shows Save, and a single survey shows Save
                // straight away.
                if ((this.currentSurvey + 1) == surveysCount) {
                    save.setText(getString(R.string.save));
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (allQuestionsAreAnswered()) {
                                saveAnswers();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.must_answer_all_questions), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    save.setText(getString(R.string.next));
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(allQuestionsAreAnswered()){
                                // Advances only once the current survey is complete; the answers
                                // of the survey being left stay in answersList.
                                SurveyActivity.this.currentSurvey++;
                                showNextSurvey(SurveyActivity.this.currentSurvey);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.must_answer_all_questions), Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any failure while building a survey is logged, and the screen stays as it was.
            ex.printStackTrace();
            Log.e("Survey","Error al cargar la encuesta", ex);
        }
    }

    /**
     * Returns true when every question of the survey at currentSurvey has an entry in answersList
     * with its id, and a survey with no questions passes. Matching uses question_id alone, so an
     * answer with the same id from an earlier survey also counts. For questions 7 and 9 with only
     * 7 answered, the check fails at 9. currentSurvey must index an existing survey, because
     * surveys.get is called unguarded.
     */
    private boolean allQuestionsAreAnswered() {
        for (SurveyQuestion question : surveys.get(currentSurvey).getQuestions()) {
            boolean exist = false;
            for (SurveyAnswer answer : answersList) {
                if (answer.getQuestion_id() == question.getId()) {
                    exist = true;
                }
            }
            if(!exist){
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the question rows with one row per question of the given survey. Each row holds
     * three answer widgets, and the question type decides which one stays visible and gets a
     * listener. Any other type value gets no listener, so no answer for that question can reach
     * answersList.
     */
    private void initSurvey(SurveyItem survey) {
        setTitle(survey.getSurvey().getName());
        // Clears the rows of the previous survey; without this the new rows would be appended
        // below them.
        questionsLayout.removeAllViews();
        surveyDescription.setText(survey.getSurvey().getDescription());
        for (SurveyQuestion question : survey.getQuestions()) {
            View rowView = LayoutInflater.from(this).inflate(R.layout.item_question, null);
            TextView questionTitle = rowView.findViewById(R.id.questionTitle);
            RadioGroup answer = rowView.findViewById(R.id.answer);
            SmartRatingBar rating = rowView.findViewById(R.id.rating);
            MaterialRatingBar rate = rowView.findViewById(R.id.rate);

            questionTitle.setText(question.getQuestion());

            switch (question.getType()) {
                // YESNO
                case 0:
                    // The question travels on the view's tag so the listener can read it back from
                    // the group it is handed.
                    answer.setTag(question);
                    answer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            SurveyAnswer answerModel = new SurveyAnswer();
                            SurveyQuestion question = (SurveyQuestion) group.getTag();
                            answerModel.setSurvey_id(question.getSurvey_id());
                            answerModel.setQuestion_id(question.getId());
                            answerModel.setDate(sdf.format(new Date()));
                            // Yes records 1 and no records 0; any other checked id leaves the
                            // answer at SurveyAnswer's default.
                            switch (checkedId) {
                                case R.id.yes:
                                    answerModel.setAnswer(1);
                                    break;
                                case R.id.no:
                                    answerModel.setAnswer(0);
                                    break;
                            }

                            // contains and indexOf go through SurveyAnswer.equals to find an
                            // earlier entry; when one matches, only its value changes, and it
                            // keeps the date it was first given.
                            if (!answersList.contains(answerModel)) {
                                answersList.add(answerModel);
                            } else {
                                answersList.get(answersList.indexOf(answerModel)).setAnswer(checkedId == R.id.yes ? 1:0);
                            }
                        }
                    });
                    rating.setVisibility(View.GONE);
                    rate.setVisibility(View.GONE);
                    break;

                //STARS
                case 1:
                    // Type 1 keeps only the MaterialRatingBar visible.
                    answer.setVisibility(View.GONE);
                    rating.setVisibility(View.GONE);
                    rate.setTag(question);
                    rate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            SurveyAnswer answerModel = new SurveyAnswer();
                            SurveyQuestion question = (SurveyQuestion) ratingBar.getTag();
                            answerModel.setSurvey_id(question.getSurvey_id());
                            answerModel.setQuestion_id(question.getId());
                            answerModel.setDate(sdf.format(new Date()));
                            // The float rating is truncated, so 3.5 stars is recorded as 3.
                            int value = (int) rating;
                            answerModel.setAnswer(value);

                            if (!answersList.contains(answerModel)) {
                                answersList.add(answerModel);
                            } else {
                                answersList.get(answersList.indexOf(answerModel)).setAnswer(value);
                            }
                        }
                    });

                    break;

                // Type 2 keeps only the SmartRatingBar visible and records its value the same way
                // as type 1.
                case 2:
                    answer.setVisibility(View.GONE);
                    rate.setVisibility(View.GONE);
                    rating.setTag(question);
                    rating.setOnRatingBarChangeListener(new SmartRatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(SmartRatingBar ratingBar, float rating) {

                            SurveyAnswer answerModel = new SurveyAnswer();
                            SurveyQuestion question = (SurveyQuestion) ratingBar.getTag();
                            answerModel.setSurvey_id(question.getSurvey_id());
                            answerModel.setQuestion_id(question.getId());
                            answerModel.setDate(sdf.format(new Date()));
                            int value = (int) rating;
                            answerModel.setAnswer(value);

                            if (!answersList.contains(answerModel)) {
                                answersList.add(answerModel);
                            } else {
                                answersList.get(answersList.indexOf(answerModel)).setAnswer(value);
                            }

                        }
                    });
                    break;
            }

            questionsLayout.addView(rowView);
        }
    }


    /**
     * Up closes the screen only once the current survey is fully answered, or at once when there
     * is no survey to show. Otherwise the press falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The count check comes first, so allQuestionsAreAnswered is never reached when no
                // survey is on screen and surveys.get(currentSurvey) has no element to return.
                if (currentSurvey >= surveysCount || allQuestionsAreAnswered()) {
                    finish();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAnswers() {
        // The body carries the stored session_id, the app version, every accumulated answer,
        // routeId and travelId; ParamsJson decides the JSON layout.
        String jsonParams = ParamsJson.paramsSurveyAnswered(mDb.getObject("session_id"),
                Utils.getVersionApp(getApplicationContext()),
                answersList,
                routeId,
                travelId);
        Services.post(getApplicationContext(), Services.SURVEY_ANSWERS, jsonParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is built once and shown again on each later send; it cannot be
                // cancelled, so the user waits for the response.
                if (pDialog == null) {
                    pDialog = new ProgressDialog(SurveyActivity.this);
                    pDialog. setMessage(getString(R.string.dialog_send_progress));
                    pDialog.setCancelable(false);
                }
                pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Only a successful post closes the screen.
                pDialog.dismiss();
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // On failure the dialog is closed and answersList is kept, so pressing Save again
                // resends the same answers.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }

        });
    }
}
