/*
 * Supplies the rows of the associated-option popup, one per option in the given list, each showing
 * the option's name.
 */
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
import com.dorromex.traceusmon.persintence.model.AssociatedOption;

import java.util.ArrayList;

public class AssociatedOptionAdapterPopup extends ArrayAdapter<AssociatedOption>{
    private final LayoutInflater mInflater;
    private final ArrayList<AssociatedOption> mList;
    private final int layoutId;



    public AssociatedOptionAdapterPopup(Context context, int layoutId, ArrayList<AssociatedOption> list) {
        // Only the layout id reaches the superclass; counts and items come from mList through the
        // overrides below.
        super(context, layoutId);
        this.mList = list;
        this.layoutId = layoutId;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reports non-empty even when the list has no items.
     */
    public boolean isEmpty() {
        return false;
    }

    @Override
    public AssociatedOption getItem(int position) {return mList.get(position);}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AssociatedOption current = getItem(position);
        // A fresh row is inflated on every call and convertView is not reused, so a hidden divider
        // never carries over to another row.
        View vi = mInflater.inflate(layoutId , null);
        Holder holder = new Holder(vi);
        vi.setTag(holder);
        holder.name.setText(current.getAssociatedName());
        if(position==0)
            holder.divider.setVisibility(View.GONE);
        // Replaces the holder tag with the option itself. AddIncidenceActivity's click listener
        // casts the tag to AssociatedOption, so this must be the last setTag.
        vi.setTag(current);
        return vi;
    }
    public class Holder {
        @BindView(R.id.title)   TextView name;
        @BindView(R.id.divider)     View divider;

        public Holder(View view) {
            ButterKnife.bind(this,view);

        }
    }
}
