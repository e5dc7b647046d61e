package com.dorromex.traceusmon.incidences.AddIncidence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.model.IncidenceConfig;

import java.util.ArrayList;

/**
 * Items come only from mList. The superclass is built with no list, so ArrayAdapter's own add,
 * remove and clear calls leave the shown rows unchanged.
 */
public class TypeIncidenceAdapterPopup extends ArrayAdapter<IncidenceConfig> {
    private final ArrayList<IncidenceConfig> mList;
    private final LayoutInflater mInflater;
    private final int layoutId;

    public TypeIncidenceAdapterPopup(Context context, int resource, ArrayList<IncidenceConfig> values) {
        super(context, resource);
        // The caller's list is held by reference, not copied. Changes to it show after
        // notifyDataSetChanged.
        this.mList = values;
        this.layoutId = resource;
        mInflater = LayoutInflater.from(context);
    }

    // this overrides the ListAdapter getCount() method.
    @Override
    public int getCount() {
        return mList.size();
    }

    // this overrides the ListAdapter getItem(int) method to an object.
    @Override
    public IncidenceConfig getItem(int position) {
        return mList.get(position);
    }

    // this overrides the ListAdapters getItemId(int) method to return
    // the position passed in as the param.
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even when mList has no items. An AdapterView using this
        // adapter therefore never switches to its empty view.
        return false;
    }

    // we override the getView method which is what Android calls
    // to render this view on the screen.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IncidenceConfig item = getItem(position);
        // Every call inflates a new row and ignores convertView. No divider state carries over
        // from a recycled row.
        View view = mInflater.inflate(layoutId, null);
        Holder viewHolder = new Holder(view);
        view.setTag(viewHolder);// save the data
        viewHolder.name.setText(item.getName());
        // Only row 0 hides its divider. Rows are never reused, so other rows need no reset to
        // VISIBLE.
        if (position==0){//no mostramos la barra de separacion al primer elemento
            viewHolder.divider.setVisibility(View.GONE);
        }
        // Replaces the Holder tag set above. Code reading the row's tag gets the IncidenceConfig,
        // not the Holder.
        view.setTag(item);
        return view;
    }



    public class Holder {

        @BindView(R.id.title)
        TextView name;
        @BindView(R.id.divider)
        View divider;
        public Holder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
