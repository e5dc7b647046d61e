/*
 * Shows a five-page tutorial in a ViewPager with a dot indicator and one button, then hands over
 * to LoginActivity. onCreate builds the section list, sizes the indicator to it and sets the
 * adapter. The page-change listener keeps currentPos, the dot and the button label in step with
 * the visible page. The button moves one page forward until the last page; there it records the
 * tutorial as seen in DBHelper and opens login.
 */
package com.dorromex.traceusmon.tutorial;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.customviews.ComponentViewPagerPoints;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.TutorialSection;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends BaseActivity {

    private List<TutorialSection> data;

    @BindView(R.id.pager)
    ViewPager mPager;

    @BindView(R.id.button_understood)
    Button mUnderstood;

    @BindView(R.id.pointspager)
    ComponentViewPagerPoints mPointPager;

    private DBHelper mDb;
    /**
     * Starts at 0 and changes only in onPageSelected, so button presses and swipes share the same
     * position.
     */
    private int currentPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Must follow setContentView so that the bound views exist.
        ButterKnife.bind(this);
        mDb = new DBHelper(getApplicationContext());

        configuredActionBar();
        // Must run before the indicator and the adapter read data, which is null until then.
        createDataTutorial();

        mPointPager.setTotalPoints(data.size());

        CustomPagerAdapter mAdapter = new CustomPagerAdapter(this, data);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPointPager.moveTo(position);
                currentPos = position;
                // With five sections, positions 0 to 3 show Next and position 4 shows the
                // understood label.
                if (position < data.size() - 1) {
                    mUnderstood.setText(getString(R.string.next));
                } else {
                    mUnderstood.setText(getString(R.string.understood));
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Until the first page change, the button shows whatever text its layout sets.
        mUnderstood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the last page, setCurrentItem scrolls forward, and onPageSelected then
                // updates currentPos.
                if (currentPos < data.size() - 1) {
                    mPager.setCurrentItem(currentPos + 1);
                } else {
                    // The flag is stored before leaving, and finish removes the tutorial from the
                    // back stack so that Back does not return to it.
                    mDb.save("tutorial", "true");
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });


    }

    /**
     * Replaces the action bar title with a bold TextView, centered vertically, of at most two
     * lines and ellipsized at the end.
     */
    private void configuredActionBar() {

        ActionBar actionBar = getSupportActionBar();
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        textView.setText(R.string.title_tutorial);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        // setDisplayOptions with a single flag replaces the whole option set, which hides the
        // standard title; the next line turns the Up arrow back on.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Decodes all five section bitmaps up front, and they stay in memory as long as data does. The
     * fifth section reuses the changelog_3 image with the tutorial_4 text.
     */
    private void createDataTutorial() {
        data = new ArrayList<>();

        TutorialSection item = new TutorialSection(BitmapFactory.decodeResource(getResources(), R.drawable.changelog_0), getString(R.string.tutorial_0));
        data.add(item);

        item = new TutorialSection(BitmapFactory.decodeResource(getResources(), R.drawable.changelog_1), getString(R.string.tutorial_1));
        data.add(item);

        item = new TutorialSection(BitmapFactory.decodeResource(getResources(), R.drawable.changelog_2), getString(R.string.tutorial_2));
        data.add(item);

        item = new TutorialSection(BitmapFactory.decodeResource(getResources(), R.drawable.changelog_3), getString(R.string.tutorial_3));
        data.add(item);

        item = new TutorialSection(BitmapFactory.decodeResource(getResources(), R.drawable.changelog_3), getString(R.string.tutorial_4));
        data.add(item);


    }


}
