/*
 * Shows a full-screen dialog where the user searches the students of a route and adds them one at
 * a time. A search is posted to the SEARCH_CHILDREN service in two cases: when the user submits a
 * query of three or more characters, or with an empty query on open if the route's late_bus is 1.
 * The parsed students, minus ids already added, fill StudentSearchAdapter. Tapping a row's add
 * button removes that row and calls onStudentSelected. That method passes the student to the
 * caller's listener and records its id, so later results leave it out.
 */
package com.dorromex.traceusmon.subscriptions;

import android.app.Dialog;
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
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONObject;

public class SearchStudentsDialogFragment extends DialogFragment implements
        StudentSearchAdapter.StudentSearchAdapterListener {
    @BindView(R.id.searchview_users)
    SearchView mSearchView;
    @BindView(R.id.progressbar_search_users)
    ProgressBar mProgressBar;
    @BindView(R.id.rv_users_search)
    RecyclerView mRvUsersSearch;

    /**
     * The list is the caller's own, assigned without copying. Ids added here are therefore visible
     * to the caller, and ids the caller already holds filter every result.
     */
    private final List<Integer> mUsersIdsPreviouslyAdded;
    private final OnSearchUsersDialogListener mListener;
    /**
     * The constructor sets this to false, so every search sends false as the reference flag.
     */
    private final boolean mRefRequired;

    private StudentSearchAdapter mAdapter;
    private Route mRoute;

    private DBHelper mDb;
    private boolean downReturnType, upPickupType;


    public interface OnSearchUsersDialogListener {
        void onSelectUser(Student student);
    }

    /**
     * The adapter calls this after it has already removed the student's row.
     */
    @Override
    public void onStudentSelected(Student student) {
        if (mListener != null) {
            mListener.onSelectUser(student);
        }

        // The contains check keeps each id in the list only once.
        if (!mUsersIdsPreviouslyAdded.contains(student.getId())) {
            mUsersIdsPreviouslyAdded.add(student.getId());
        }

        // Once the last row has been added, the query text is cleared. Passing false means no
        // search is submitted.
        if (mAdapter.getItemCount() == 0) {
            mSearchView.setQuery("", false);
        }
    }


    public SearchStudentsDialogFragment(OnSearchUsersDialogListener listener,
                                        Route route, List<Integer> usersIdsPreviouslyAdded, boolean downReturn, boolean upPick) {
        mListener = listener;
        mRoute = route;
        mUsersIdsPreviouslyAdded = usersIdsPreviouslyAdded;
        mRefRequired = false;
    }

    /**
     * Used by the system to re-create the dialog. The caller's route and listener are then gone,
     * so the dialog closes as soon as its view is created.
     */
    public SearchStudentsDialogFragment() {
        this(null, null, new ArrayList<>(), false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // MATCH_PARENT for both width and height makes the dialog window fill the screen.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setLayout(width, height);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_users_dialog, container, false);
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mRoute == null) {
            dismiss();
            return;
        }

        mDb = new DBHelper(getContext());

        mAdapter = new StudentSearchAdapter(this);
        mRvUsersSearch.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvUsersSearch.setAdapter(mAdapter);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The length check alone already excludes empty text; for example, "ab" is ignored
                // and "abc" is searched. A visible progress bar means a search is still running,
                // so the submit is ignored. Returning false leaves SearchView's default submit
                // handling in place.
                if (!query.isEmpty() && query.length() >= 3
                        && mProgressBar.getVisibility() != View.VISIBLE) {
                    searchUsers(query, mRefRequired);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text empties the results. Any other edit leaves them until the next
                // submit.
                if (newText.isEmpty()) {
                    mAdapter.removeAll();
                }
                return false;
            }
        });

        // For routes with late_bus equal to 1, the list loads at once with an empty query,
        // bypassing the three-character rule of onQueryTextSubmit.
        if (mRoute.getLate_bus() == 1) {
            searchUsers("", mRefRequired);
        }
    }

    private void searchUsers(String query, boolean requiredReference) {


        // The request carries the session id stored in DBHelper, the route id as a string, the
        // route's late_bus value, the query, the reference flag and the app version.
        String params = ParamsJson.paramsSearchUsers(mDb.getObject("session_id"),
                String.valueOf(mRoute.getId()), mRoute.getLate_bus(), query, requiredReference, Utils.getVersionApp(getContext()));
        Services.post(getContext(), Services.SEARCH_CHILDREN, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // A visible bar is what makes onQueryTextSubmit ignore further submits until the
                // response arrives.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                ArrayList<Student> users = new ArrayList<>();
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Only a response that statusRight accepts is parsed. Otherwise, or when
                    // parsing throws, users stays an empty list.
                    if (Utils.statusRight(jsonResponse)) {
                        users = ParserJson.parseStudentsSearch(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because this runs in finally, the list is refreshed and the bar hidden even
                    // after an exception. A bad response then shows an empty list instead of a
                    // progress bar stuck on screen.
                    mAdapter.setUsers(clearListUsers(users));
                    mAdapter.notifyDataSetChanged();
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // A failed request clears any earlier results before the error toast is shown.
                mAdapter.removeAll();
                // A dismissed dialog has no context left to show the error in.
                if (!isAdded()) {
                    return;
                }

                String stringError = getString(R.string.connection_error);
                Toast.makeText(getContext(), stringError, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Removes matches in place through the iterator and returns the same list object. For example,
     * results with ids 4, 7 and 9, with [7] already added, become 4 and 9.
     */
    private ArrayList<Student> clearListUsers(ArrayList<Student> listUsers) {
        for (ListIterator<Student> iterator = listUsers.listIterator(); iterator.hasNext(); ) {
            Student student = iterator.next();
            if (mUsersIdsPreviouslyAdded.contains(student.getId())) {
                iterator.remove();
            }
        }
        return listUsers;
    }

}
