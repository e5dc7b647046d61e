/*
 * Backs a ListView of pickup requests and shows only those whose status matches one selected
 * filter. The full list handed in is kept as mAllData, and updateFilter copies the matching
 * entries into mData, which is what getCount, getItem and getView read. The constructor leaves
 * mData empty, so no rows appear until updateFilter or refreshData runs. getView inflates a row
 * for each call and sets its labels, status badge and visibility from the request's status and
 * done flag. refreshData swaps in a new full list and reapplies the current filter.
 */
package com.dorromex.traceusmon.pickup_requests;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseViewHolder;
import com.dorromex.traceusmon.persintence.model.PickupRequest;

import java.util.ArrayList;
import java.util.List;

public class PickupRequestAdapter extends BaseAdapter {

    /**
     * Holds one row's views while getView binds that row; getView fills a new holder on every
     * call.
     */
    public static class ViewHolder extends BaseViewHolder {

        public TextView travellerName, tutorName, pickup_request_status, teacherLabel, pickupRequestDate, status, teacher, requestId;
        public TextView doneText;
        public LinearLayout approvedLayout, statusDateLayout;

    }

    /**
     * Each constant carries the numeric code it must equal in PickupRequest.getStatus: PENDING
     * keeps requests with 0, APPROVED keeps 1 and DENIED keeps 2.
     */
    public enum FilterStatus {

        PENDING(0), APPROVED(1), DENIED(2);

        private final int status;

        FilterStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

    }

    /**
     * The filtered subset on screen; positions given to getItem and getView index into this list,
     * not into mAllData.
     */
    private List<PickupRequest> mData;
    /**
     * Every request last handed to the adapter. The adapter keeps the caller's list object rather
     * than its own copy, and each filter pass reads from it.
     */
    private List<PickupRequest> mAllData;
    private PickupsRequestsActivity mActivity;
    /**
     * The filter that updateFilter last applied, starting as PENDING; refreshData reuses it so new
     * data keeps the user's choice.
     */
    private FilterStatus selectedFilter;

    public PickupRequestAdapter(PickupsRequestsActivity activity, List<PickupRequest> data) {
        this.mActivity = activity;
        this.mAllData = data;
        this.mData = new ArrayList<PickupRequest>();
        this.selectedFilter = FilterStatus.PENDING;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * Rebuilds mData from scratch in one pass over mAllData and keeps the original order. For
     * example, statuses [0, 1, 0, 2] with APPROVED leave mData holding only the entry with status
     * 1. A request whose status is not 0, 1 or 2 matches no filter and is never shown.
     */
    public void updateFilter(FilterStatus filter) {

        this.selectedFilter = filter;
        mData.clear();

        for (PickupRequest pickup : mAllData) {

            if (pickup.getStatus() == this.selectedFilter.getStatus()) {
                mData.add(pickup);
            }

        }

        // Without this call the ListView would keep the row count and rows of the previous filter.
        notifyDataSetChanged();

    }

    @Override
    public PickupRequest getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes whenever the filter or the data changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View rowView;

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        rowView = inflater.inflate(R.layout.item_pickup, parent, false);
        PickupRequest pickup = getItem(position);
        holder.pickup_request_status = rowView.findViewById(R.id.pickup_request_status);
        holder.pickupRequestDate = rowView.findViewById(R.id.pickup_request_date);
        holder.travellerName = rowView.findViewById(R.id.traveller_name);
        holder.tutorName = rowView.findViewById(R.id.tutor_name);
        holder.status = rowView.findViewById(R.id.status);
        holder.teacherLabel = rowView.findViewById(R.id.teacherLabel);
        holder.teacher = rowView.findViewById(R.id.teacher);
        holder.requestId = rowView.findViewById(R.id.requestId);
        holder.doneText = rowView.findViewById(R.id.doneText);
        holder.approvedLayout = rowView.findViewById(R.id.approvedLayout);
        holder.statusDateLayout = rowView.findViewById(R.id.statusDateLayout);

        holder.pickupRequestDate.setText(pickup.getRequest_date());
        holder.travellerName.setText(pickup.getTraveller_name());
        holder.tutorName.setText(pickup.getTutor_name());
        // Visible by default; the status switch below hides it again for pending requests.
        holder.approvedLayout.setVisibility(View.VISIBLE);
        holder.teacher.setText(pickup.getTeacher());
        holder.pickupRequestDate.setText(pickup.getRequest_date());
        // This view shows the resolution date, which is visible only in approved or denied rows,
        // where statusDateLayout is shown.
        holder.pickup_request_status.setText(pickup.getResolution_date());
        holder.requestId.setText(pickup.getRequest_id());

        // 0 = pending, 1 = approved, 2 = denied
        switch (pickup.getStatus()) {
            // Pending rows hide both the teacher block and the resolution-date block.
            case 0:
                holder.approvedLayout.setVisibility(View.GONE);
                holder.statusDateLayout.setVisibility(View.GONE);
                holder.status.setBackgroundResource(R.drawable.status_pending);
                holder.status.setText(R.string.pickup_request_status_pending);
                break;
            case 1:
                holder.approvedLayout.setVisibility(View.VISIBLE);
                holder.statusDateLayout.setVisibility(View.VISIBLE);
                // The same teacher field is labelled as approver here and as the one who denied in
                // case 2.
                holder.teacherLabel.setText(R.string.pickup_request_approved_by);
                holder.status.setBackgroundResource(R.drawable.status_approved);
                holder.status.setText(R.string.pickup_request_status_approved);
                break;
            case 2:
                holder.approvedLayout.setVisibility(View.VISIBLE);
                holder.statusDateLayout.setVisibility(View.VISIBLE);
                holder.teacherLabel.setText(R.string.pickup_request_denied_by);
                holder.status.setBackgroundResource(R.drawable.status_denied);
                holder.status.setText(R.string.pickup_request_status_denied);
                break;
        }

        // Done is a flag separate from status: a row whose getDone() is 1 gets a line such as "*
        // <done label>: <done date>", and any other value hides it.
        if (pickup.getDone() == 1) {

            holder.doneText.setVisibility(View.VISIBLE);
            holder.doneText.setText("* " + mActivity.getString(R.string.pickup_request_done) + ": " + pickup.getDone_date());

        } else {
            holder.doneText.setVisibility(View.GONE);
        }

        return rowView;

    }

    /**
     * Replaces the full list and reruns the saved filter, so the visible rows come from the new
     * data. Callers pass the complete, unfiltered list.
     */
    public void refreshData(List<PickupRequest> data) {

        this.mAllData = data;
        updateFilter(selectedFilter);
        notifyDataSetChanged();

    }

}
