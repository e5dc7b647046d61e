/*
 * Binds the dialog's search view, progress bar and result list by id from the inflated root.
 * unbind nulls the same three fields and drops the target. Every view is required, so a layout
 * missing one fails when binding.
 */
package com.dorromex.traceusmon.subscriptions;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class SearchStudentsDialogFragment_ViewBinding implements Unbinder {
  private SearchStudentsDialogFragment target;

  public SearchStudentsDialogFragment_ViewBinding(SearchStudentsDialogFragment target, View source) {
    this.target = target;

    target.mSearchView = Utils.findRequiredViewAsType(source, R.id.searchview_users, "field 'mSearchView'", SearchView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressbar_search_users, "field 'mProgressBar'", ProgressBar.class);
    target.mRvUsersSearch = Utils.findRequiredViewAsType(source, R.id.rv_users_search, "field 'mRvUsersSearch'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    SearchStudentsDialogFragment target = this.target;
    // Unbinding twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchView = null;
    target.mProgressBar = null;
    target.mRvUsersSearch = null;
  }
}
