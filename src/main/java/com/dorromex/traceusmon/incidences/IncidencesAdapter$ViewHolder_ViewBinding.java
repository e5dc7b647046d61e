/*
 * Binds the six views of an incidence list row to IncidencesAdapter.ViewHolder, and nulls them on
 * unbind.
 */
package com.dorromex.traceusmon.incidences;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class IncidencesAdapter$ViewHolder_ViewBinding implements Unbinder {
	private IncidencesAdapter.ViewHolder target;

	public IncidencesAdapter$ViewHolder_ViewBinding(IncidencesAdapter.ViewHolder target, View source) {
		this.target = target;

		// The icon view in the row layout must be a CircleImageView, or the cast fails with an
		// error naming the field.
		target.ivIcon = Utils.findRequiredViewAsType(source, R.id.incidence_icon, "field 'ivIcon'", CircleImageView.class);
		target.ivDelete = Utils.findRequiredViewAsType(source, R.id.incidence_delete, "field 'ivDelete'", ImageView.class);
		target.tvTypeName = Utils.findRequiredViewAsType(source, R.id.incidence_type_name, "field 'tvTypeName'", TextView.class);
		target.tvName = Utils.findRequiredViewAsType(source, R.id.incidence_name, "field 'tvName'", TextView.class);
		target.tvDate = Utils.findRequiredViewAsType(source, R.id.incidence_date, "field 'tvDate'", TextView.class);
		target.tvComment = Utils.findRequiredViewAsType(source, R.id.incidence_commnet, "field 'tvComment'", TextView.class);
	}

	@Override
	public void unbind() {
		// A second unbind throws, because the first one cleared target.
		IncidencesAdapter.ViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.ivIcon = null;
		target.ivDelete = null;
		target.tvTypeName = null;
		target.tvName = null;
		target.tvDate = null;
		target.tvComment = null;
	}
}
