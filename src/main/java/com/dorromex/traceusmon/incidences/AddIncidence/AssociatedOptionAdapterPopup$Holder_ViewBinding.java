/*
 * Binds a popup row's divider and name views to an AssociatedOptionAdapterPopup.Holder, and nulls
 * them on unbind, which may run only once.
 */
package com.dorromex.traceusmon.incidences.AddIncidence;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class AssociatedOptionAdapterPopup$Holder_ViewBinding implements Unbinder {
	private AssociatedOptionAdapterPopup.Holder target;

	public AssociatedOptionAdapterPopup$Holder_ViewBinding(AssociatedOptionAdapterPopup.Holder target, View source) {
		this.target = target;

		// The divider is bound as a plain View, since only its visibility is used.
		target.divider = Utils.findRequiredView(source, R.id.divider, "field 'divider'");
		target.name = Utils.findRequiredViewAsType(source, R.id.title, "field 'name'", TextView.class);
	}

	@Override
	public void unbind() {
		AssociatedOptionAdapterPopup.Holder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.divider = null;
		target.name = null;
	}
}
