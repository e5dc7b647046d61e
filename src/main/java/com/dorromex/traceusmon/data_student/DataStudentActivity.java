package com.dorromex.traceusmon.data_student;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.TutorInfo;

/**
 * A traveller's detail, opened from a student row of an active route: name, course, seat,
 * observations and tutors, plus the monitor's annotations. Saving returns RESULT_OK with "id" and
 * "annotations" to StopFragment (request 10100), which sends them with the stop. In reading mode the
 * annotations can't be changed.
 */
public class DataStudentActivity extends BaseActivity {

    private EditText etAnnotations;

    private Student mStudent;
    private boolean readingMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_student);

        // The keys are the ones ComponentStudent puts.
        mStudent = (Student) getIntent().getSerializableExtra("children");
        readingMode = getIntent().getBooleanExtra("Modo lectura", false);
        Route route = (Route) getIntent().getSerializableExtra("route");

        if (getSupportActionBar() != null) {
            configuratedActionbar(getString(R.string.data_student_title));
        }

        ((TextView) findViewById(R.id.data_student_name)).setText(mStudent.getName());
        ((TextView) findViewById(R.id.data_student_route)).setText(route != null ? route.getName() : "");
        showOptional(R.id.data_student_course, mStudent.getCourse());
        showOptional(R.id.data_student_seat, mStudent.getSeat() != null && !mStudent.getSeat().isEmpty()
                ? getString(R.string.seat, mStudent.getSeat()) : null);
        showOptional(R.id.data_student_observations, mStudent.getObservations());
        showTutors();

        etAnnotations = findViewById(R.id.data_student_annotations);
        etAnnotations.setText(mStudent.getAnnotations());
        etAnnotations.setEnabled(!readingMode);
    }

    /**
     * An empty value hides its line.
     */
    private void showOptional(int textViewId, String value) {
        TextView textView = findViewById(textViewId);
        if (value == null || value.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
        }
    }

    /**
     * One line per tutor: name and phone.
     */
    private void showTutors() {
        LinearLayout llTutors = findViewById(R.id.data_student_tutors);
        if (mStudent.getTutorsInfo() == null || mStudent.getTutorsInfo().isEmpty()) {
            findViewById(R.id.data_student_tutors_title).setVisibility(View.GONE);
            llTutors.setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (TutorInfo tutor : mStudent.getTutorsInfo()) {
            TextView tvTutor = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, llTutors, false);
            String phone = tutor.getPhone() != null && !tutor.getPhone().isEmpty() ? "\n" + tutor.getPhone() : "";
            tvTutor.setText(tutor.getName() + phone);
            llTutors.addView(tvTutor);
        }
    }

    /*
     * ACTION BAR
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!readingMode) {
            getMenuInflater().inflate(R.menu.menu_data_student, menu);
            setMenuTextColor(menu, R.id.save, getMainColor());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            saveAnnotations();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveAnnotations() {
        Intent data = new Intent();
        data.putExtra("id", mStudent.getId());
        data.putExtra("annotations", etAnnotations.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
