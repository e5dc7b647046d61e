/*
 * Adapter that renders a list of Route records as rows in MainActivity and reports taps on a row's
 * subscription button through OnRouteListListener. For each position, getView inflates a new row
 * and binds it through ViewHolder. It fills in the name, an optional travel date, a state label, a
 * state-coloured badge, a direction and transport icon, a passenger count and a
 * disabled-travellers marker. Each helper method sets one view from the route's state, type and
 * transport type. setData swaps the list by reference without notifying, so callers must refresh
 * the view themselves.
 */
package com.dorromex.traceusmon.main;

import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.model.Route;

import java.util.ArrayList;

public class AdapterRoutes extends BaseAdapter {

    private ArrayList<Route> mData;
    private final MainActivity mActivity;
    /**
     * May be null, in which case taps on the subscription button are ignored.
     */
    private final OnRouteListListener mListener;

    public AdapterRoutes(MainActivity activity, ArrayList<Route> data, OnRouteListListener listener) {
        this.mData = data;
        this.mActivity = activity;
        this.mListener = listener;
    }

    /**
     * Replaces the list reference only, so notifyDataSetChanged must follow for rows to redraw.
     * The list must not be null, since getCount reads its size.
     */
    public void setData(ArrayList<Route> mData) {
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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = LayoutInflater.from(mActivity).inflate(R.layout.item_list_routes, parent, false);
        ViewHolder holder = new ViewHolder(view);

        final Route route = (Route) getItem(position);

        if (route != null) {

            holder.textViewName.setText(route.getName());

            // The date is written only when present and non-empty. Otherwise the row keeps the
            // layout's default text.
            if (route.getTravel_date() != null && !route.getTravel_date().isEmpty()){
                holder.travelDate.setText(route.getTravel_date());
            }

            holder.textViewState.setText(getTextState(route.getState(),route.getType()));

            addColorState(holder.layoutState, route.getState(), route.getType());

            showIcon(holder.imageViewIcon,route.getState(), route.getType(), route.getTransport_type());

            showOrHideButtonSubscription(route, holder.buttonSubscription);
            // The passengers_count string serves as a format pattern, with the travellers count as
            // its one argument.
            holder.textViwPassengersCount.setText(String.format(mActivity.getString(R.string.passengers_count), route.getTravellers_count()));

            // The listener captures this row's route, so a tap reports the route shown at bind
            // time rather than a position.
            holder.buttonSubscription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSubscription(route);
                    }
                }
            });

            // Only the value 1 shows the disabled-travellers marker. Every other value hides it
            // with GONE, which also removes its space.
            if (route.getTravellers_disabled() == 1)
                holder.travellersDisabledView.setVisibility(View.VISIBLE);
            else
                holder.travellersDisabledView.setVisibility(View.GONE);

        }
        return view;
    }

    /**
     * The button shows only for an inactive route that is editable. SRC_IN tints it with the main
     * colour while keeping the image's shape. In every other case the button is GONE.
     */
    private void showOrHideButtonSubscription(Route route, ImageView imageView) {
        if (route.getState() == Constants.STATE_INACTIVE && route.isEditable()) {
            imageView.setColorFilter(ColorUtils.getMainColor(imageView.getContext()), PorterDuff.Mode.SRC_IN);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Routes whose type is not ROUTE_DELIVERY get the route_icon_go drawables, and delivery routes
     * get the route_icon_back ones. Transport type 1, 2 or 3 picks the plain, walk or bike
     * variant. Any other transport type leaves the inflated icon in place.
     */
    private void showIcon(ImageView imageViewIcon, int state, int type, int transportType) {

        if (type != Constants.ROUTE_DELIVERY) {
            switch (transportType) {
                case 1:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_go));
                    break;
                case 2:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_go_walk));
                    break;
                case 3:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_go_bike));
                    break;
            }
        } else {
            switch (transportType) {
                case 1:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_back));
                    break;
                case 2:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_back_walk));
                    break;
                case 3:
                    imageViewIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.route_icon_back_bike));
                    break;
            }
        }


    }

    /**
     * Draws the same badge as AdapterLists: a 50-pixel rounded rectangle in the colour
     * Utils.getColor gives for the state and type. It uses setBackgroundDrawable below Jelly Bean,
     * where setBackground is absent.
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

    /**
     * The first step gives the inactive text for STATE_INACTIVE and the finished text for anything
     * else. The second step overrides that for STATE_ACTIVATE: the delivery text when type is
     * ROUTE_DELIVERY, otherwise the collected text. So an active non-delivery route reads as
     * collected, and any state other than these two reads as finished.
     */
    private String getTextState(int state, int type) {

        String text = "";
        text = state == Constants.STATE_INACTIVE ? mActivity.getString(R.string.main_text_state_inactive) : mActivity.getString(R.string.detail_route_text_state_finished);
        text = state == Constants.STATE_ACTIVATE ? type == Constants.ROUTE_DELIVERY ? mActivity.getString(R.string.main_text_state_delivery) : mActivity.getString(R.string.main_text_state_collected) : text;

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
        @BindView(R.id.main_layout_subscription)
        ImageView buttonSubscription;
        @BindView(R.id.item_travellers_disabled)
        ImageView travellersDisabledView;
        @BindView(R.id.item_route_textView_date)
        TextView travelDate;
        @BindView(R.id.item_route_textView_passengers)
        TextView textViwPassengersCount;

        public ViewHolder(View view) {

            ButterKnife.bind(this, view);

        }
    }


    /**
     * Implemented by the adapter's owner to act when a route's subscription button is tapped.
     */
    public interface OnRouteListListener {
        void onSubscription(Route route);
    }

}
