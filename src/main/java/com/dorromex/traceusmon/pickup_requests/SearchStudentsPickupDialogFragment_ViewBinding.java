/*
 * Fills the search fragment's SearchView, ProgressBar and RecyclerView fields from the inflated
 * view, matched by the ids searchview_users, progressbar_search_users and rv_users_search, and
 * sets them to null on unbind. ButterKnife.bind in the fragment's onCreateView leads here, before
 * onViewCreated reads the fields.
 */
package com.dorromex.traceusmon.pickup_requests;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class SearchStudentsPickupDialogFragment_ViewBinding implements Unbinder {
    private SearchStudentsPickupDialogFragment target;

    /**
     * Each lookup fails with its field's name when the view is missing or has another type.
     */
    public SearchStudentsPickupDialogFragment_ViewBinding(SearchStudentsPickupDialogFragment target, View source) {
        this.target = target;

        target.mSearchView = Utils.findRequiredViewAsType(source, R.id.searchview_users, "field 'mSearchView'", SearchView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar_search_users, "field 'mProgressBar'", ProgressBar.class);
        target.mRvUsersSearch = Utils.findRequiredViewAsType(source, R.id.rv_users_search, "field 'mRvUsersSearch'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SearchStudentsPickupDialogFragment target = this.target;
        // A cleared target means unbind already ran, so a repeated call throws instead of doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSearchView = null;
        target.mProgressBar = null;
        target.mRvUsersSearch = null;
    }
}
