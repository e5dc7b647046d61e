/*
 * Builds five tappable number views once in init, then keeps them in step with one shared rating
 * field. Each tap goes through select, which stores the value, repaints every option with a fresh
 * circle and then tells the listener, if one is set. The bar starts at rating 0, so all five are
 * grey until the first tap.
 */
package com.dorromex.traceusmon.customviews;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A 1 to 5 rating as a row of five round, numbered options. Tapping one selects it, colours it (red for 1 up to
 * green for 5; the others stay grey) and reports its value to the listener.
 */
public class SmartRatingBar extends LinearLayout {

    /** Told the picked value, 1 to 5, on every tap. */
    public interface OnRatingBarChangeListener {
        void onRatingChanged(SmartRatingBar ratingBar, float rating);
    }

    /**
     * Must equal the length of SELECTED_COLORS, because paint indexes that array with the same
     * loop counter.
     */
    private static final int OPTIONS = 5;
    private static final int SIZE_DP = 40;
    private static final int MARGIN_DP = 4;
    private static final int TEXT_COLOR = 0xFF212121;
    private static final int UNSELECTED_COLOR = 0xFFE0E0E0;
    /** Light enough for the dark text to read on each. */
    private static final int[] SELECTED_COLORS = {0xFFEF5350, 0xFFFFA726, 0xFFFFEE58, 0xFF9CCC65, 0xFF66BB6A};

    /**
     * Index i holds the option showing i + 1; filled in init before the first paint reads it.
     */
    private final TextView[] options = new TextView[OPTIONS];
    private OnRatingBarChangeListener listener;
    /**
     * 0 means nothing picked; only a tap changes it.
     */
    private int rating = 0;

    public SmartRatingBar(Context context) {
        super(context);
        init();
    }

    public SmartRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = dp(SIZE_DP);
        int margin = dp(MARGIN_DP);
        for (int i = 0; i < OPTIONS; i++) {
            // A final copy per pass, so each click listener keeps its own value from 1 to 5.
            final int value = i + 1;
            TextView option = new TextView(getContext());
            option.setText(String.valueOf(value));
            option.setGravity(Gravity.CENTER);
            option.setTextColor(TEXT_COLOR);
            option.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(value);
                }
            });
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(option, params);
            options[i] = option;
        }
        paint();
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A repeated value is not skipped: tapping the picked option again repaints and notifies
     * again.
     */
    private void select(int value) {
        rating = value;
        paint();
        if (listener != null) {
            listener.onRatingChanged(this, rating);
        }
    }

    private void paint() {
        for (int i = 0; i < OPTIONS; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // For rating 3, only i = 2 gets SELECTED_COLORS[2] and the other four get
            // UNSELECTED_COLOR.
            circle.setColor(i + 1 == rating ? SELECTED_COLORS[i] : UNSELECTED_COLOR);
            options[i].setBackground(circle);
            options[i].setSelected(i + 1 == rating);
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 40 dp at density 2.0 gives 80 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
