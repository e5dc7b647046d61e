/*
 * Backs a notifications list with a BaseAdapter over a list of Notification items. It builds each
 * row from item_list_notifications and fills in the title, an optional subtitle and a local time
 * string. refreshData takes a new list and tells the list view to redraw.
 */
package com.dorromex.traceusmon.notification_list;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.model.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AdapterNotifications extends BaseAdapter {

	private final Activity mActivity;
	private List<Notification> mData;

	public AdapterNotifications(Activity activity, List<Notification> list) {
		mActivity = activity;
		this.mData = list;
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
	public long getItemId(int position) {
		// The row position doubles as the id, so an id only means something until the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row and holder are made on every call; convertView is not used.
		View rowView = LayoutInflater.from(mActivity).inflate(
				R.layout.item_list_notifications, parent, false);

		Notification item = (Notification) getItem(position);

		ViewHolder holder = new ViewHolder(rowView);
		
		// Rows with a null or empty subtitle hide the text view with GONE, so it takes no space.
		if ( item.getSubtitle() != null && !item.getSubtitle().isEmpty()){
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(item.getSubtitle());
		} else {
			holder.text.setVisibility(View.GONE);
		}
		
		holder.title.setText(item.getText());
		holder.date.setText(parseDate(item.getDate()));

		return rowView;
	}

	static public class ViewHolder {
		@BindView(R.id.title)
		TextView title;
		@BindView(R.id.date)
		TextView date;
		@BindView(R.id.text)
		TextView text;

		public ViewHolder(View rowView) {
			ButterKnife.bind(this, rowView);
		}
	}

	// Converts a UTC ISO timestamp into local "HH:mm dd/MM/yyyy"; empty on parse failure
	private String parseDate(String inDate) {
		String result = "";
		SimpleDateFormat inFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'");
		inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date parsed;
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));			
			parsed = inFormat.parse(inDate);
			calendar.setTime(parsed);
			
			// Changing the calendar's zone leaves the instant alone. The local rendering comes
			// from outFormat, which uses the default zone, so 10:30 UTC shows as 12:30 on a device
			// at UTC+2.
			calendar.setTimeZone(TimeZone.getDefault());
			
			SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
			result = outFormat.format(calendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Swaps in the new list reference and asks the attached views to rebuild their rows.
	 */
	public void refreshData(List<Notification> list) {
		mData = list;
		notifyDataSetChanged();
	}

}
