package com.dorromex.traceusmon.detail_route;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.detail_route.route_fragment.StopFragment;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a stop's student lists, one ComponentStudent per student. The route, the stop and the reading mode are
 * the ones given at creation; the module flags (delays, advanced options, phone calls) and the app version are read
 * from the cache when a row is built.
 *
 * A ComponentStudent registers its scan receiver only the first time one is built for a stop and student, and
 * StopFragment later reads and detaches the rows through getView(i, null, null). So each student keeps one row,
 * built once and handed out again (refilled each time, so a replaced or changed Student shows); the rows are never
 * recycled. Only a list asking for a row that is already shown in another list gets a row of its own.
 */
public class StudentQRAdapter extends BaseAdapter {

    private final DBHelper mDb;
    private final Route mRoute;
    private final Stop mStop;
    private final boolean mReadingMode;
    private final StopFragment mFragment;
    private final ComponentStudent.ComponentStudentListener mListener;
    private final ComponentStudent.ComponentStudentCallListener mCallListener;
    /** The row of each student, by student id. */
    private final SparseArray<ComponentStudent> mRows = new SparseArray<>();
    private List<Student> mStudents;

    public StudentQRAdapter(Activity activity, List<Student> students, Route route, Stop stop, boolean readingMode,
                            StopFragment fragment, ComponentStudent.ComponentStudentListener listener,
                            ComponentStudent.ComponentStudentCallListener callListener) {
        mDb = new DBHelper(activity);
        mStudents = students != null ? students : new ArrayList<Student>();
        mRoute = route;
        mStop = stop;
        mReadingMode = readingMode;
        mFragment = fragment;
        mListener = listener;
        mCallListener = callListener;
    }

    public void setData(List<Student> students) {
        mStudents = students != null ? students : new ArrayList<Student>();
    }

    /** The list itself, not a copy. */
    public List<Student> getAdapterStudents() {
        return mStudents;
    }

    @Override
    public int getCount() {
        return mStudents.size();
    }

    @Override
    public Student getItem(int position) {
        return mStudents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mStudents.get(position).getId();
    }

    /** Keeps the list's recycler away from the rows, which this adapter hands out again itself. */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Student student = mStudents.get(position);
        ComponentStudent row = mRows.get(student.getId());
        if (row == null) {
            row = buildRow(student);
            mRows.put(student.getId(), row);
        } else if (parent != null && row.getParent() != null && row.getParent() != parent) {
            return buildRow(student);
        } else {
            row.setStudent(student);
            row.inicialize();
        }
        return row;
    }

    private ComponentStudent buildRow(Student student) {
        return new ComponentStudent(mFragment, student, mRoute.getState(), mReadingMode, mDb.isDelayEnabled(),
                mStop.getId(), mStop.getType(), mRoute.getType(), mListener, mDb.getAppVersion(),
                mDb.isAdvancedOptionsEnabled(), mDb.isPhonecallEnabled(), mCallListener);
    }
}
