/*
 * A full-screen dialog that searches students on the server and passes a tapped student to the
 * listener it was built with. A submitted query of three or more characters is posted together
 * with the session id and the app version, and the reply fills StudentSearchPickupAdapter. The
 * progress bar's visibility doubles as the busy flag: it blocks a new search until the reply or
 * the failure hides the bar. Clearing the search text empties the results, and a selected student
 * reaches the listener, if there is one, through onStudentSelected.
 */
package com.dorromex.traceusmon.pickup_requests;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchStudentsPickupDialogFragment extends DialogFragment implements StudentSearchPickupAdapter.StudentSearchPickupAdapterListener {

    public interface OnSearchUsersDialogListener {

        void onSelectUser(Student student);

    }

    @BindView(R.id.searchview_users)
    SearchView mSearchView;

    @BindView(R.id.progressbar_search_users)
    ProgressBar mProgressBar;

    @BindView(R.id.rv_users_search)
    RecyclerView mRvUsersSearch;

    private StudentSearchPickupAdapter mAdapter;

    /**
     * May be null, so onStudentSelected checks it before each use.
     */
    private final OnSearchUsersDialogListener mListener;

    private DBHelper mDb;

    /**
     * Used by the system when it re-creates the dialog (rotation, process restore). The re-created
     * dialog has no listener, so choosing a student there hands it to no one.
     */
    public SearchStudentsPickupDialogFragment() {
        this(null);
    }

    public SearchStudentsPickupDialogFragment(OnSearchUsersDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onStart() {

        super.onStart();

        int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        // MATCH_PARENT on both sides makes the dialog fill the screen instead of wrapping its
        // content.
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_users_pickup_dialog, container, false);

        // Binds the annotated fields to views in the inflated layout before onViewCreated uses
        // them.
        ButterKnife.bind(this,view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mDb = new DBHelper(getContext());
        this.mAdapter = new StudentSearchPickupAdapter(this);
        this.mRvUsersSearch.setLayoutManager(new LinearLayoutManager(getContext()));
        this.mRvUsersSearch.setAdapter(mAdapter);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (query.isEmpty()) {
                    // Returning false from both callbacks lets SearchView go on with its own
                    // handling of the event.
                    return false;
                }

                // Search only with at least 3 characters and no search in progress
                if (query.length() >= 3 && mProgressBar.getVisibility() != View.VISIBLE) {
                    // For example, "ab" is ignored and "abc" searches; a submit made while the bar
                    // is visible is dropped, not queued.
                    searchUsers(query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (newText.isEmpty()) {
                    // Only an empty query clears the results; editing to other text keeps the old
                    // results until the next submit.
                    mAdapter.removeAll();
                }

                return false;
            }
        });

    }

    private void searchUsers(String query) {

        String session = mDb.getObject("session_id");
        String params = ParamsJson.paramsStudents(session, query, Utils.getVersionApp(getContext()));

        Services.post(getContext(), Services.URL + "students", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() { mProgressBar.setVisibility(View.VISIBLE); }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String dataResponse = new String(response);
                // Starts empty so that a parse error or a bad status still ends with an empty list
                // in the adapter.
                ArrayList<Student> data = new ArrayList<Student>();

                try {

                    JSONObject jsonResponse = new JSONObject(dataResponse);

                    // A reply that is valid JSON but fails statusRight also leaves the list empty.
                    if (Utils.statusRight(jsonResponse)) {
                        data = ParserJson.parseStudents(dataResponse);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                    // The finally block runs after parse errors too, so the list is replaced and
                    // the bar hidden, which allows the next search.
                    mAdapter.setUsers(data);
                    mAdapter.notifyDataSetChanged();
                    mProgressBar.setVisibility(View.INVISIBLE);

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                // A failure also clears the results and unblocks searching. A dialog already
                // closed has no context for the message.
                mProgressBar.setVisibility(View.INVISIBLE);
                mAdapter.removeAll();
                if (!isAdded()) {
                    return;
                }

                String message = getString(R.string.connection_error);
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            }

        });

    }

    @Override
    public void onStudentSelected(Student student) {

        if (mListener != null) {
            mListener.onSelectUser(student);
        }

        // Resets the search box only when no results are listed; with results present, the query
        // and the list stay for another pick.
        if (mAdapter.getItemCount() == 0) {
            mSearchView.setQuery("", false);
        }

    }

}
