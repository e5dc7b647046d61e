/*
 * Fills the divider and title fields of a popup row holder from an inflated row, looking up each
 * view by resource id and failing with the quoted field description if the id is absent; unbind
 * clears both fields and may run only once, because a second call finds target already null and
 * throws.
 */
package com.dorromex.traceusmon.incidences.AddIncidence;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class TypeIncidenceAdapterPopup$Holder_ViewBinding implements Unbinder {
    private TypeIncidenceAdapterPopup.Holder target;

    public TypeIncidenceAdapterPopup$Holder_ViewBinding(TypeIncidenceAdapterPopup.Holder target, View source) {
        this.target = target;

        target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
        target.name = Utils.findRequiredViewAsType(source, R.id.title, "field 'name'", TextView.class);
    }

    @Override
    public void unbind() {
        TypeIncidenceAdapterPopup.Holder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.divider = null;
        target.name = null;
    }
}
