/*
 * Looks up the activity's expanding list by id and assigns it to the activity's field, failing if
 * the view is missing; unbind clears that field and the stored target.
 */
package com.dorromex.traceusmon.subscriptions;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.diegodobelo.expandingview.ExpandingList;
import com.dorromex.traceusmon.R;

public class SubscriptionListActivity_ViewBinding implements Unbinder {
  private SubscriptionListActivity target;

  public SubscriptionListActivity_ViewBinding(SubscriptionListActivity target) {
    // This form searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SubscriptionListActivity_ViewBinding(SubscriptionListActivity target, View source) {
    this.target = target;

    target.mExpandingList = Utils.findRequiredViewAsType(source, R.id.expanding_list_main, "field 'mExpandingList'", ExpandingList.class);
  }

  @Override
  public void unbind() {
    SubscriptionListActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mExpandingList = null;
  }
}
