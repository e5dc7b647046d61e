/*
 * Adapter that turns a list of Lists records into rows for an AdapterView in MainActivity. For
 * each position, getView inflates a fresh row and binds its views through ViewHolder. It then
 * fills in the name, a state label, a rounded badge coloured by state, and an icon tinted with the
 * main colour. The data list is held by reference and setData only swaps it, so rows change on
 * screen only after the adapter is told its data changed.
 */
package com.dorromex.traceusmon.main;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.model.Lists;

import java.util.ArrayList;

public class AdapterLists extends BaseAdapter {

    private ArrayList<Lists> mData;
    private final MainActivity mActivity;

    public AdapterLists(MainActivity activity, ArrayList<Lists> data) {
        this.mData = data;
        this.mActivity = activity;
    }

    /**
     * Replaces the list reference without notifying observers, so the caller must call
     * notifyDataSetChanged for the list to redraw. The list must not be null, since getCount reads
     * its size.
     */
    public void setData(ArrayList<Lists> mData) {
        this.mData = mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * The id is the row position, so it stays stable only while the list order does not change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflating with attachToRoot false applies the parent's layout params while leaving it to
        // the list to add the row.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_list_lists, parent, false);
        ViewHolder holder = new ViewHolder(view);

        final Lists lists = (Lists) getItem(position);

        if (lists != null) {

            holder.textViewName.setText(lists.getName());
            // States 0, 1 and 2 map to pending, started and finished. Any other value leaves the
            // label as the layout inflated it.
            switch (lists.getState()) {
                case 0:
                    holder.textViewState .setText(mActivity.getString(R.string.list_pending));
                    break;
                case 1:
                    holder.textViewState .setText(mActivity.getString(R.string.list_started));
                    break;
                case 2:
                    holder.textViewState .setText(mActivity.getString(R.string.list_finished));
                    break;
            }

            // Type is fixed at 3 here, so the badge colour depends on the state alone.
            addColorState(holder.layoutState, lists.getState(), 3);

            //Icono
            Drawable drawableIcon = DrawableCompat .wrap(AppCompatResources.getDrawable(mActivity, R.drawable.icon_list));
            DrawableCompat.setTint(drawableIcon, ColorUtils.getMainColor(mActivity));
            holder.imageViewIcon.setImageDrawable(drawableIcon);

        }
        return view;
    }

    /**
     * Builds a rectangle with a 50-pixel corner radius, filled with the colour Utils.getColor
     * picks for the state and type, and sets it as the badge background. API levels below Jelly
     * Bean lack setBackground, so they use the older setBackgroundDrawable.
     */
    private void addColorState(LinearLayout layoutState, int state, int type) {

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(50);
        shape.setColor(Utils.getColor(mActivity, state, type));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            layoutState.setBackgroundDrawable(shape);
        } else {
            layoutState.setBackground(shape);
        }

    }

    private String getTextState(int state, int type) {

        String text = "";
        text = state == 0 ? mActivity.getString(R.string.main_text_state_inactive) : mActivity.getString(R.string.detail_route_text_state_finished);
        text = state == 1 ? type == 1 ? mActivity.getString(R.string.main_text_state_delivery) : mActivity.getString(R.string.main_text_state_collected) : text;

        return text;
    }


    /**
     * holds references to resources for a single list item
     */
    public static class ViewHolder {

        @BindView(R.id.item_route_textView_name_route)
        TextView textViewName;
        @BindView(R.id.item_route_textView_state)
        TextView textViewState;
        @BindView(R.id.main_layout_state)
        LinearLayout layoutState;
        @BindView(R.id.item_route_imageView_icon)
        ImageView imageViewIcon;


        public ViewHolder(View view) {

            ButterKnife.bind(this,view);

        }
    }


}
