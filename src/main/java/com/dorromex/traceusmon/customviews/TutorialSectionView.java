/*
 * Builds one tutorial page in code: a vertical, centred column whose image takes the spare height
 * and whose text sits below at its own height.
 */
package com.dorromex.traceusmon.customviews;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorromex.traceusmon.persintence.model.TutorialSection;

/**
 * One tutorial page: the section's image above its text, both centred.
 */
public class TutorialSectionView extends LinearLayout {

    public TutorialSectionView(Context context, TutorialSection section) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16 dp in pixels for this screen, also reused as the gap above the text.
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(context);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(section.getImage());
        // Zero height with weight 1 gives the image whatever height the text leaves, so longer
        // text shrinks the image.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(0, padding, 0, 0);
        text.setText(section.getText());
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to nearest; for example, 16
     * dp at density 2.0 gives 32 px.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
