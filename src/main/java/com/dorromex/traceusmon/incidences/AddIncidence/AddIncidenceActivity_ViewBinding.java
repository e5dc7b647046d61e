/*
 * Binds six views of AddIncidenceActivity's layout to its fields, and nulls them again on unbind.
 */
package com.dorromex.traceusmon.incidences.AddIncidence;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class AddIncidenceActivity_ViewBinding implements Unbinder {
	private AddIncidenceActivity target;

	/**
	 * Searches the window's decor view, so it works only after setContentView has filled the
	 * window.
	 */
	public AddIncidenceActivity_ViewBinding(AddIncidenceActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	/**
	 * Each call finds a view by id and casts it. The quoted field name appears in the error thrown
	 * when the view is missing or has another type.
	 */
	public AddIncidenceActivity_ViewBinding(AddIncidenceActivity target, View source) {
		this.target = target;

		target.ivIconTypeIncidence = Utils.findRequiredViewAsType(source, R.id.add_incidence_icon_type_incidence, "field 'ivIconTypeIncidence'", ImageView.class);
		target.tvTypeIncidence = Utils.findRequiredViewAsType(source, R.id.add_incidence_type_incidence, "field 'tvTypeIncidence'", TextView.class);
		target.tvAssociatedOption = Utils.findRequiredViewAsType(source, R.id.add_incidence_associated_option, "field 'tvAssociatedOption'", TextView.class);
		target.etDescription = Utils.findRequiredViewAsType(source, R.id.add_incidences_description, "field 'etDescription'", EditText.class);
		target.layoutAssociatedOptions = Utils.findRequiredViewAsType(source, R.id.layout_associated_option, "field 'layoutAssociatedOptions'", LinearLayout.class);
		target.tvDemo = Utils.findRequiredViewAsType(source, R.id.main_text_demo, "field 'tvDemo'", TextView.class);
	}

	@Override
	public void unbind() {
		AddIncidenceActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.ivIconTypeIncidence = null;
		target.tvTypeIncidence = null;
		target.tvAssociatedOption = null;
		target.etDescription = null;
		target.layoutAssociatedOptions = null;
		target.tvDemo = null;
	}
}
