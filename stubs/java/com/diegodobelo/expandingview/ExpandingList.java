package com.diegodobelo.expandingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for the expanding-view library's ExpandingList (com.diegodobelo:expandingview, not served by the
 * registry). A ScrollView holding a vertical list of {@link ExpandingItem}s that the app creates from a layout
 * whose root is an ExpandingItem. Only the members the app calls are here.
 */
public class ExpandingList extends ScrollView {

    private final LinearLayout container;

    public ExpandingList(Context context) {
        this(context, null);
    }

    public ExpandingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inflates the layout and appends its root to the list. Returns null, adding nothing, when the root is not an
     * ExpandingItem.
     */
    public ExpandingItem createNewItem(int layoutRes) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, container, false);
        if (!(view instanceof ExpandingItem)) {
            return null;
        }
        container.addView(view);
        return (ExpandingItem) view;
    }

    public int getItemsCount() {
        return container.getChildCount();
    }

    public ExpandingItem getItemByIndex(int index) {
        return (ExpandingItem) container.getChildAt(index);
    }
}
