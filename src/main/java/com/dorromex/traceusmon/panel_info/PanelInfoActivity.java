/*
 * Shows one information panel, passed in the intent as a serializable PanelInfo under the key
 * panelInfo. It displays the panel's text, colors, optional link and image, and moves the title
 * into the action bar. Opening it records a panel_info_<id> flag in the local store. The panel's
 * cancelable flag decides whether back and the up arrow work, while the close button always
 * finishes.
 */
package com.dorromex.traceusmon.panel_info;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.BindView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.ImageUtils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.PanelInfo;

public class PanelInfoActivity extends BaseActivity {

    @BindView (R.id.mainBackground)
    RelativeLayout mainBackground;
    @BindView (R.id.panelTitle)
    TextView panelTitle;
    @BindView (R.id.panelText)
    TextView panelText;
    @BindView (R.id.panelImg)
    ImageView panelImg;
    @BindView (R.id.panelUrl)
    TextView panelUrl;
    @BindView (R.id.closeButton)
    Button closeButton;

    /**
     * Set once in onCreate; later methods and click handlers read it and expect it to be present.
     */
    private PanelInfo mPanelInfo;
    DBHelper mDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_info);
        mDb = new DBHelper(getApplicationContext());

        Intent intent = getIntent();
        mPanelInfo = (PanelInfo) intent.getSerializableExtra("panelInfo");

        panelTitle.setText(mPanelInfo.getPanel_title());
        // The title view is filled but hidden; the title is shown in the action bar instead.
        panelTitle.setVisibility(View.GONE);
        panelText.setText(mPanelInfo.getPanel_text());
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for anything else, so both color strings must be valid.
        panelText.setTextColor(Color.parseColor(mPanelInfo.getPanel_text_color()));
        mainBackground.setBackgroundColor(Color.parseColor(mPanelInfo.getPanel_background_color()));

        // A null URL hides the link. Any other value, even an empty one, is shown underlined and
        // opens through ACTION_VIEW on click.
        if (mPanelInfo.getPanel_url() != null) {
            panelUrl.setText(mPanelInfo.getPanel_url());
            panelUrl.setPaintFlags(panelUrl.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            panelUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPanelInfo.getPanel_url()));
                    startActivity(browserIntent);
                }
            });
        } else {
            panelUrl.setVisibility(View.GONE);
        }

        // The image view is hidden for a null or empty image URL; otherwise ImageUtils loads the
        // image into it.
        if (mPanelInfo.getPanel_img_url() != null && !mPanelInfo.getPanel_img_url().isEmpty()) {
            ImageUtils.loadImage(getApplicationContext(),mPanelInfo.getPanel_img_url(), panelImg);
        } else {
            panelImg.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        configActionBar();

        // Remember that this panel has already been shown
        mDb.save("panel_info_" + mPanelInfo.getId(), "true");
    }

    @Override
    public void onBackPressed() {
        // For a panel that is not cancelable the back press is swallowed, which leaves the close
        // button as the way out.
        if (mPanelInfo.isPanel_cancelable()) {
            super.onBackPressed();
        }
    }

    private void configActionBar() {
        ActionBar ab = getSupportActionBar();

        // The whole title is spanned in black, so it reads the same whatever the theme's title
        // color is.
        SpannableString s = new SpannableString(mPanelInfo.getPanel_title());
        s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(s);

        if (mPanelInfo.isPanel_cancelable()) {
            ab.setDisplayHomeAsUpEnabled(true);

            Drawable iconHomeAction = null;
            // If the support library's back arrow resource is not found, the app's own back icon
            // is used instead. Either icon is tinted with getMainColor before being set as the up
            // indicator.
            try {
                iconHomeAction = getResources().getDrawable(
                        R.drawable.abc_ic_ab_back_material);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                iconHomeAction = getResources().getDrawable(
                        R.drawable.traceus_icon_back);
            }

            iconHomeAction.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(iconHomeAction);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, just like the close button.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }
}
