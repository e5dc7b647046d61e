package com.diegodobelo.expandingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.dorromex.traceusmon.R;

/**
 * Stand-in for the expanding-view library's ExpandingItem (com.diegodobelo:expandingview, not served by the
 * registry). One entry of an {@link ExpandingList}: a row made of a round indicator (colour and icon) and the
 * layout named by {@code app:item_layout}, above a container of sub-items, each inflated from
 * {@code app:sub_item_layout}. Tapping the row shows or hides the sub-items; they start hidden.
 * The attributes are declared in the app's res/values/attrs_standins.xml (styleable ExpandingItem), so this class
 * reads them through the app's R. Only the members the app calls are here; the view's tag is left to the app.
 */
public class ExpandingItem extends LinearLayout {

    private static final int DEFAULT_INDICATOR_SIZE_DP = 40;

    private final int subItemLayout;
    private final GradientDrawable indicatorShape = new GradientDrawable();
    private final ImageView indicator;
    private final LinearLayout subItems;

    public ExpandingItem(Context context) {
        this(context, null);
    }

    public ExpandingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_INDICATOR_SIZE_DP, getResources().getDisplayMetrics()));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandingItem);
        int itemLayout = a.getResourceId(R.styleable.ExpandingItem_item_layout, 0);
        subItemLayout = a.getResourceId(R.styleable.ExpandingItem_sub_item_layout, 0);
        int indicatorSize = a.getDimensionPixelSize(R.styleable.ExpandingItem_indicator_size, defaultSize);
        a.recycle();

        subItems = new LinearLayout(context);
        subItems.setOrientation(VERTICAL);
        subItems.setVisibility(GONE);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        indicatorShape.setShape(GradientDrawable.OVAL);
        indicator = new ImageView(context);
        indicator.setBackground(indicatorShape);
        indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int iconPadding = indicatorSize / 5;
        indicator.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        row.addView(indicator, new LayoutParams(indicatorSize, indicatorSize));

        if (itemLayout != 0) {
            View item = LayoutInflater.from(context).inflate(itemLayout, row, false);
            row.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subItems.setVisibility(subItems.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LayoutParams subParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        subParams.leftMargin = indicatorSize;
        addView(subItems, subParams);
    }

    public void setIndicatorColorRes(int colorRes) {
        indicatorShape.setColor(ContextCompat.getColor(getContext(), colorRes));
        indicator.invalidate();
    }

    public void setIndicatorIconRes(int iconRes) {
        indicator.setImageResource(iconRes);
    }

    /** Appends count sub-items. */
    public void createSubItems(int count) {
        for (int i = 0; i < count; i++) {
            createSubItem();
        }
    }

    /** Appends one sub-item and returns it; null when the item has no {@code app:sub_item_layout}. */
    public View createSubItem() {
        if (subItemLayout == 0) {
            return null;
        }
        View subItem = LayoutInflater.from(getContext()).inflate(subItemLayout, subItems, false);
        subItems.addView(subItem);
        return subItem;
    }

    public void removeSubItem(View subItem) {
        subItems.removeView(subItem);
    }

    /** The sub-item at index, or null outside 0..getSubItemsCount()-1. */
    public View getSubItemView(int index) {
        return subItems.getChildAt(index);
    }

    public int getSubItemsCount() {
        return subItems.getChildCount();
    }
}
