/*
 * Feeds the incidence list. Each row shows the type name, the associated option name if any, the
 * time since the incidence in the main colour, and the comment. Its icon is chosen by type and
 * coloured by status. Pending rows get a delete button that passes the incidence to the
 * IListIncidence callback; the adapter does not remove it itself. Both lookup maps are filled in
 * the constructor before any row is drawn, and setData swaps the list and redraws.
 */
package com.dorromex.traceusmon.incidences;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.model.Incidences;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class IncidencesAdapter extends BaseAdapter {

	private final IListIncidence iListIncidence;
	private final IncidencesActivity mActivity;
	private ArrayList<Incidences> mData;
	private HashMap<Integer, Integer> mapDrawable;
	private HashMap<Integer, Integer> mapColorDrawable;

	public IncidencesAdapter(IncidencesActivity pActivity, ArrayList<Incidences> mData, IListIncidence pListIncidence) {
		// The given list is kept by reference, not copied.
		this.mData = mData;
		this.mActivity = pActivity;
		this.iListIncidence = pListIncidence;
		configDrawables();
		configColorDrawable();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi;
		// Every call inflates a new row and ignores convertView, so GONE set below never leaks
		// into other rows.
		vi = LayoutInflater.from(mActivity).inflate(R.layout.item_list_incidence, parent, false);
		ViewHolder holder = new ViewHolder(vi);

		final Incidences incidence = (Incidences) getItem(position);

		holder.tvTypeName.setText(incidence.getName());
		// The option line is hidden when there is no option or its name is empty.
		if (incidence.getAssociatedOption() != null && ! incidence.getAssociatedOption().getAssociatedName().isEmpty()) {
			holder.tvName.setText(incidence.getAssociatedOption().getAssociatedName());
		} else {
			holder.tvName.setVisibility(View.GONE);
		}
		holder.tvDate.setTextColor(ColorUtils.getMainColor(mActivity));
		holder.tvDate.setText(Utils.timeAgo(mActivity,incidence.getDate()));
		// Only pending incidences can be deleted; every other status hides the button.
		if (incidence.getStatusId() == Constants.STATUS_INCIDENCE_PENDING) {

			holder.ivDelete.setVisibility(View.VISIBLE);
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					iListIncidence.removeIncidence(incidence);
				}
			});
		} else {
			holder.ivDelete.setVisibility(View.GONE);
		}
		drawIcon(holder, incidence.getTypeId(), incidence.getStatusId());
		holder.tvComment.setText(incidence.getComment());

		return vi;
	}

	/**
	 * SRC_OUT keeps the status colour only where the icon is transparent and clears the icon's
	 * opaque pixels, so the shape appears cut out of the colour. Both ids must be keys of their
	 * maps.
	 */
	private void drawIcon(ViewHolder holder, int typeId, int statusId) {
		holder.ivIcon.setImageDrawable(mActivity.getResources().getDrawable(mapDrawable.get(typeId)));
		holder.ivIcon.setColorFilter(mapColorDrawable.get(statusId), PorterDuff.Mode.SRC_OUT);
	}

	/**
	 * Replaces the list reference and asks the list view to redraw.
	 */
	public void setData(ArrayList<Incidences> mData) {
		this.mData = mData;
		notifyDataSetChanged();
	}

	private void configDrawables() {
		mapDrawable = new HashMap<>();
		mapDrawable.put(Constants.INCIDENCE_PLATFORM, R.drawable.incidences_icon_1);
		mapDrawable.put(Constants.INCIDENCE_TRANSPORTE, R.drawable.incidences_icon_2);
		mapDrawable.put(Constants.INCIDENCE_MONITORES, R.drawable.incidences_icon_3);
		mapDrawable.put(Constants.INCIDENCE_STUDENTS, R.drawable.incidences_icon_4);
		mapDrawable.put(Constants.INCIDENCE_TUTORS, R.drawable.incidences_icon_5);
	}

	/**
	 * Colour values for four status ids, read from resources once.
	 */
	private void configColorDrawable() {
		mapColorDrawable = new HashMap<>();
		mapColorDrawable.put(Constants.STATUS_INCIDENCE_CANCELED, mActivity.getResources().getColor(R.color.incidence_canceled));
		mapColorDrawable.put(Constants.STATUS_INCIDENCE_CLOSE, mActivity.getResources().getColor(R.color.incidence_closed));
		mapColorDrawable.put(Constants.STATUS_INCIDENCE_IN_REVIEW, mActivity.getResources().getColor(R.color.incidence_in_review));
		mapColorDrawable.put(Constants.STATUS_INCIDENCE_PENDING, mActivity.getResources().getColor(R.color.incidence_pendign));
	}


	/**
	 * Fields stay package-private so the generated binding class can assign them.
	 */
	public static class ViewHolder {
		@BindView(R.id.incidence_type_name)        TextView     tvTypeName;
		@BindView(R.id.incidence_name)        TextView     tvName;
		@BindView(R.id.incidence_date)        TextView     tvDate;
		@BindView(R.id.incidence_commnet)     TextView     tvComment;
		@BindView(R.id.incidence_icon)        CircleImageView ivIcon;
		@BindView(R.id.incidence_delete)      ImageView    ivDelete;

		public ViewHolder(View view) {
			ButterKnife.bind(this, view);
		}
	}

	/**
	 * A row's position serves as its id.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
