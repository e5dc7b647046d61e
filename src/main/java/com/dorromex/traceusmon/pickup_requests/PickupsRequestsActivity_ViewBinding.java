/*
 * Fills PickupsRequestsActivity's list and emptyView fields with the views whose ids are
 * personList and emptyView, and sets the fields to null on unbind. The one-argument constructor
 * looks them up in the activity window's decor view.
 */
package com.dorromex.traceusmon.pickup_requests;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class PickupsRequestsActivity_ViewBinding implements Unbinder {
    private PickupsRequestsActivity target;

    @UiThread
    public PickupsRequestsActivity_ViewBinding(PickupsRequestsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PickupsRequestsActivity_ViewBinding(PickupsRequestsActivity target, View source) {
        this.target = target;

        // The quoted field name goes into the error raised when the view is missing or has another
        // type.
        target.list = Utils.findRequiredViewAsType(source, R.id.personList, "field 'list'", ListView.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'emptyView'", TextView.class);
    }

    @Override
    public void unbind() {
        PickupsRequestsActivity target = this.target;
        // A null target means unbind already ran, so a second call throws instead of clearing
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.list = null;
        target.emptyView = null;
    }
}
