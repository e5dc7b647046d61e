/*
 * Base activity that combines module feature flags with a theming pass. Every setContentView binds
 * ButterKnife views and then calls colorizeViews, which walks the content tree for views tagged
 * with the tag_colorize string and tints them by their exact class, mostly with the main color
 * from ColorUtils. Further helpers style the action bar, status bar, switches, menus and progress
 * dialogs. prepareStyleFromService saves the server's logo and main color through DBHelper and
 * recolors the views, and the JSON and error-dialog helpers serve network callers. Every feature
 * flag reads false until moduleConfig is set.
 */
package com.dorromex.traceusmon.Utils;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Style;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    /**
     * Public and assigned from outside this class; each is...Enabled method returns false while it
     * is null.
     */
    public Configuration moduleConfig;
    public boolean isAuditModeEnabled() {
        if (moduleConfig != null) {
            return moduleConfig.isAuditMode();
        }
        return false;
    }
    public boolean isVelocityEnabled() {
        if (moduleConfig != null) {
            return moduleConfig.isVelocity_enabled();
        }
        return false;
    }
    public boolean isAbsencesEnabled() {
        if (moduleConfig != null) {
            return moduleConfig.isAbsencesEnable();
        }
        return false;
    }
    public boolean isRouteChangeEnabled() {
        if (moduleConfig != null) {
            return moduleConfig.isRouteChangeEnabled();
        }
        return false;
    }
	public boolean isListingEnabled() {
        if (moduleConfig != null) {
            return moduleConfig.isListingEnabled();
        }
        return false;
    }

    public FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void setContentView(int layoutResID) {
        // Views exist only once super has inflated the layout, so binding and colorizing must
        // follow that call. This runs again for every layout set.
        super.setContentView(layoutResID);
        ButterKnife.bind(this);
        colorizeViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up arrow finishes the activity instead of navigating to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void showHomeUpButton() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Deletes the stored main_color and logo, then recolors the views with whatever getMainColor
     * returns afterwards.
     */
    protected void resetColors() {
        DBHelper db = new DBHelper(getApplicationContext());
        db.delete("main_color");
        db.delete("logo");
        colorizeViews();
    }

    /**
     * Método para colorizar vistas de acuerdo con el contraste
     **/
    protected void colorizeViews() {
        int color = getMainColor();
        // Buttons use the colorPrimary resource rather than the stored main color, and the status
        // bar always uses colorAccent.
        int primaryColor = getResources().getColor(R.color.colorPrimary);
        setStatusBarColor(getResources().getColor(R.color.colorAccent));
        for (View view : getViewsByTag()) {
            // Matching is by exact class, not instanceof, so a subclass such as MaterialButton is
            // skipped. The AppCompat classes match because AppCompatActivity inflates them in
            // place of the plain widgets.
            if (AppCompatButton.class.equals(view.getClass())) {
                ((Button) view).setBackgroundColor(primaryColor);
                ((Button) view).setTextColor(getContraryColor(primaryColor));
            } else if (AppCompatTextView.class.equals(view.getClass())) {
                ((TextView) view).setTextColor(color);
            } else if (AppCompatEditText.class.equals(view.getClass())) {
                ColorStateList colorStateList = ColorStateList.valueOf(color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((EditText) view).setBackgroundTintList(colorStateList);
                ((EditText) view).setHighlightColor(color);
            }  else if (Switch.class.equals(view.getClass())) {
                setSwitchColor((Switch) view, color);
            } else if (CompoundButton.class.equals(view.getClass())) {
                ((Button) view).setBackgroundColor(color);
                ((Button) view).setTextColor(getContraryColor());
            } else if (AppCompatRadioButton.class.equals(view.getClass())) {
                ColorStateList colorStateList = ColorStateList.valueOf(color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ((RadioButton) view).setButtonTintList(colorStateList);
            } else if (AppCompatCheckBox.class.equals(view.getClass())) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Por debajo de API 21 se usa CompoundButtonCompat
                    CompoundButtonCompat.setButtonTintList(((CheckBox) view), ColorStateList.valueOf(color));
                } else {
                    ((CheckBox) view).setButtonTintList(ColorStateList.valueOf(color));
                }
            } else if (View.class.equals(view.getClass())) {
                // Only plain View instances, such as dividers, get the main color as their
                // background.
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * A state list uses the first entry that matches, so state_checked must come before the empty
     * set, which matches every state. Example: for color 0xFF2196F3 the checked thumb is that
     * color, the unchecked thumb is white, and the checked track is 0x4D2196F3. Both track colors
     * use alpha 77 of 255.
     */
    public static void setSwitchColor(@NonNull Switch mySwitch, int color) {
        int mainColorTrack = Color.argb(77, Color.red(color), Color.green(color), Color.blue(color));

        //Changing ThumbDrawable
        int[] colors = { color, 0xFFFFFFFF};
        ColorStateList colorList = new  ColorStateList(
                new int[][] { new int[]{android.R.attr.state_checked}, new int[0]}, colors);
        DrawableCompat.setTintList(mySwitch.getThumbDrawable(), colorList);

        //Changing TrackDrawable
        int[] colorsTrack = { mainColorTrack, Color.parseColor("#4D000000")};
        ColorStateList colorListTrack = new  ColorStateList(
                new int[][] { new int[]{android.R.attr.state_checked}, new int[0]}, colorsTrack);
        DrawableCompat.setTintList(mySwitch.getTrackDrawable(), colorListTrack);
    }

    protected void setActionBarColor(int color) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
    }

    protected void setStatusBarColor(int color) {
        // Status bar colors need API 21. Light status bar icons are switched off for dark colors;
        // otherwise the light flag is set so the icons draw dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
            if (ColorUtils.isDark(color))
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    protected void setActionBar(int toolbarId) {
        // The toolbar must exist in the current layout; its title takes the contrast color.
        Toolbar toolbar = findViewById(toolbarId);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(getMainColor());
        toolbar.setTitleTextColor(getContraryColor());
    }

    private ArrayList<View> getViewsByTag() {
        return getViewsByTag((ViewGroup) findViewById(android.R.id.content), getString(R.string.tag_colorize));
    }

    /**
     * Depth-first: a tagged ViewGroup is added after its tagged descendants. The tag must equal
     * the string, so it has to be set as text, as android:tag does.
     */
    private ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    protected int getContraryColor() {
        return ColorUtils.getContrastColor(this);
    }

    protected int getContraryColor(int color) {
        return ColorUtils.getContrastColor(this, color);
    }

    public int getMainColor(){
        return ColorUtils.getMainColor(this);
    }

    /**
     * If the menu has no item with menuId, findItem returns null and the exception is printed and
     * ignored.
     */
    public static void setMenuTextColor(Menu menu, int menuId, int color) {
        try {
            MenuItem item = menu.findItem(menuId);
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
            item.setTitle(spanString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void prepareProgressDialog(ProgressDialog mProgressDialog) {
        ProgressBar progressBar = new ProgressBar(this);
        // mutate gives this drawable its own state, so tinting it does not change progress bars
        // that share the same drawable.
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_IN);
        mProgressDialog.setIndeterminateDrawable(drawable);
    }

    /**
     * A null stored value counts as a change. Only a new main color triggers recoloring, because
     * colorizeViews does not use the logo.
     */
    protected void prepareStyleFromService(Style style) {
        DBHelper mDb = new DBHelper(getApplicationContext());
        String mainColor = mDb.getObject("main_color");
        String logo = mDb.getObject("logo");

        if (logo == null || !logo.equals(style.getLogo())) {
            mDb.save("logo", style.getLogo());
        }
        if (mainColor == null || !mainColor.equals(style.getMain_color())) {
            mDb.save("main_color", style.getMain_color());
            colorizeViews();
        }

    }
    /**
     * Needs an action bar: unlike showHomeUpButton, this method does not check for null.
     */
    protected void configuredActionBarWithLogo() {

        ActionBar supportActionBar = getSupportActionBar();

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.appbar_logo));

        supportActionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.white));
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(imageView);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }
    /**
     * Same layout as configuredActionBarWithLogo, but with a black text title at 18 sp in place of
     * the logo.
     */
    protected void configuratedActionbar(String title) {

        ActionBar supportActionBar = getSupportActionBar();

        TextView titleTextView = new TextView(getApplicationContext());
        titleTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextView.setLayoutParams(params);
        titleTextView.setText(title);
        titleTextView.setTextSize(18);


        supportActionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.white));
        supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        supportActionBar.setCustomView(titleTextView);
        supportActionBar.setDisplayHomeAsUpEnabled(true);


        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

    }

    /**
     * Decodes the bytes with the platform default charset. Returns null for malformed JSON, which
     * showServerError accepts.
     */
    protected JSONObject parseJson(byte[] responseBody) {
        try {
            return new JSONObject(new String(responseBody));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the server's msg, or the generic parser error when there is none.
     */
    protected void showServerError(JSONObject json) {
        // A null json, a missing "msg" and an empty "msg" all fall back to the generic parser
        // error.
        String msg = json != null ? json.optString("msg", "") : "";
        if (msg.isEmpty()) {
            msg = getString(R.string.connection_parser_error);
        }
        new CustomDialogUtil(this, getString(R.string.dialog_login_title_error), msg).showDialog();
    }

    protected void showConnectionError() {
        // Skips the dialog while the activity is finishing, when its window may already be going
        // away.
        if (!isFinishing()) {
            new CustomDialogUtil(this, getString(R.string.dialog_login_title_error), getString(R.string.connection_error)).showDialog();
        }
    }
}
