package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SegmentedButton library's SegmentedButtonGroup (com.addisonelliott:SegmentedButton, not served
 * by the registry). A horizontal LinearLayout whose children are ordinary Views (the app's layout puts two
 * TextViews in it): tapping a child selects it and reports its position. The selected child is drawn on the
 * selected-background colour, with a border around the group, dividers between the children and a ripple on touch.
 * Only the members the app calls are here.
 */
public class SegmentedButtonGroup extends LinearLayout {

    /** Told the new position whenever a tap selects another child. */
    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private static final int DEFAULT_SELECTED_BACKGROUND = 0xFF9E9E9E;

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /** Text colours the children had before the selection recoloured them. */
    private final Map<TextView, ColorStateList> originalTextColors = new HashMap<>();

    private OnPositionChangedListener listener;
    private int position = 0;

    private int borderWidth = 0;
    private int dividerWidth = 0;
    private int dividerRadius = 0;
    private int dividerPadding = 0;
    private int selectedBackground = DEFAULT_SELECTED_BACKGROUND;
    private Integer rippleColor = null;

    public SegmentedButtonGroup(Context context) {
        super(context);
        init();
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(selectedBackground);
        borderPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    /** Index of the selected child; 0 until a tap selects another one. */
    public int getPosition() {
        return position;
    }

    /** Border around the whole group; a dash width and gap above 0 draw it dashed. */
    public void setBorder(int width, int color, int dashWidth, int dashGap) {
        borderWidth = width;
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(width);
        borderPaint.setPathEffect(dashWidth > 0 && dashGap > 0
                ? new DashPathEffect(new float[]{dashWidth, dashGap}, 0) : null);
        invalidate();
    }

    /** Line between neighbouring children: colour, width, corner radius, and padding from top and bottom. */
    public void setDivider(int color, int width, int radius, int padding) {
        dividerPaint.setColor(color);
        dividerWidth = width;
        dividerRadius = radius;
        dividerPadding = padding;
        invalidate();
    }

    /** Touch ripple colour of every child. */
    public void setRipple(int color) {
        rippleColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            applyRipple(getChildAt(i));
        }
    }

    /** Colour drawn behind the selected child. */
    public void setSelectedBackground(int color) {
        selectedBackground = color;
        selectedPaint.setColor(color);
        updateChildren();
        invalidate();
    }

    /** Every addView variant ends here, XML inflation included. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setClickable(true);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(indexOfChild(v));
            }
        });
        applyRipple(child);
        updateChildren();
    }

    private void select(int newPosition) {
        if (newPosition < 0 || newPosition == position) {
            return;
        }
        position = newPosition;
        updateChildren();
        invalidate();
        if (listener != null) {
            listener.onPositionChanged(position);
        }
    }

    private void applyRipple(View child) {
        if (rippleColor != null) {
            child.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null,
                    new ColorDrawable(Color.WHITE)));
        }
    }

    /** The selected TextView gets a text colour that reads on the selected background; the others get theirs back. */
    private void updateChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == position);
            if (!(child instanceof TextView)) {
                continue;
            }
            TextView text = (TextView) child;
            if (!originalTextColors.containsKey(text)) {
                originalTextColors.put(text, text.getTextColors());
            }
            if (i == position) {
                text.setTextColor(isDark(selectedBackground) ? Color.WHITE : Color.BLACK);
            } else {
                text.setTextColor(originalTextColors.get(text));
            }
        }
    }

    private static boolean isDark(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 150;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Selected background below the children, dividers and border above them.
        View selected = getChildAt(position);
        if (selected != null && selected.getVisibility() == VISIBLE) {
            canvas.drawRect(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom(),
                    selectedPaint);
        }
        super.dispatchDraw(canvas);
        if (dividerWidth > 0) {
            View previous = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                if (previous != null) {
                    float centre = child.getLeft();
                    rect.set(centre - dividerWidth / 2f, dividerPadding,
                            centre + dividerWidth / 2f, getHeight() - dividerPadding);
                    canvas.drawRoundRect(rect, dividerRadius, dividerRadius, dividerPaint);
                }
                previous = child;
            }
        }
        if (borderWidth > 0) {
            float inset = borderWidth / 2f;
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawRect(rect, borderPaint);
        }
    }
}
