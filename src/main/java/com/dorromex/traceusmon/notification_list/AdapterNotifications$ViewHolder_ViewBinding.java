/*
 * Binds the three text views of a notification row into an AdapterNotifications.ViewHolder and
 * releases them again: the constructor fills the fields from the row view and unbind clears them.
 */
package com.dorromex.traceusmon.notification_list;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class AdapterNotifications$ViewHolder_ViewBinding implements Unbinder {
  private AdapterNotifications.ViewHolder target;

  public AdapterNotifications$ViewHolder_ViewBinding(AdapterNotifications.ViewHolder target,
      View view) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(view, R.id.date, "field 'date'", TextView.class);
    target.text = Utils.findRequiredViewAsType(view, R.id.text, "field 'text'", TextView.class);
  }

  @Override
  public void unbind() {
    AdapterNotifications.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call has already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.date = null;
    target.text = null;
  }
}
