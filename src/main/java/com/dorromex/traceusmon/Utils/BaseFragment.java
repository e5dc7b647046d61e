/*
 * Fragment base class that recolors a screen with the color stored as the app's main color.
 * colorizeViews reads that color once, sets the status bar through setStatusBarColor, then styles
 * each view in the list by its exact runtime class. prepareProgressDialog gives a progress
 * dialog's spinner the same tint. Colors come from ColorUtils on each lookup. The activity is
 * cached in onCreate, so the helpers that use the cache need onCreate to have run first.
 */
package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import com.dorromex.traceusmon.persintence.model.Configuration;

import java.util.ArrayList;

public class BaseFragment extends Fragment {
    /**
     * Null before onCreate; getMainColor, setStatusBarColor and prepareProgressDialog read it.
     */
    private Activity mActivity;
    public Configuration moduleConfig;


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mActivity = getActivity();
    }

    protected int getMainColor(){
        return ColorUtils.getMainColor(mActivity);
    }

    /**
     * Goes through getActivity() instead of the cached field and returns black or white, whichever
     * contrasts with the main color.
     */
    protected int getContraryColor(){
        return ColorUtils.getContrastColor(getActivity());
    }

    protected void setStatusBarColor(int color ){
        // setStatusBarColor is available only from API 21; earlier versions skip the whole block.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            final Window window = mActivity.getWindow();
            // The bar color only shows when the window draws system bar backgrounds and
            // translucent status is off.
            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
            window.setStatusBarColor( color );

            // A dark color clears just the light-status-bar bit and keeps the rest, giving light
            // icons; a light color overwrites all flags with that bit alone, giving dark icons and
            // dropping other visibility flags.
            if( ColorUtils.isDark( color ) ){
                window.getDecorView().setSystemUiVisibility( window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            }else{
                window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            }
        }
    }

    protected void prepareProgressDialog( ProgressDialog pd ){
        // Without mutate(), the color filter would also reach other progress bars sharing this
        // drawable's state.
        Drawable drawable = new ProgressBar( mActivity ).getIndeterminateDrawable().mutate();
        drawable.setColorFilter(
                getMainColor(), PorterDuff.Mode.SRC_IN );
        pd.setIndeterminateDrawable( drawable );
    }

    protected void colorizeViews( ArrayList<View> views ){
        // Fetched once for all views, while getContraryColor is fetched again for every button.
        int mainColor = getMainColor();
        setStatusBarColor( mainColor );
        for( View v : views ){
            // Each branch tests for one exact class with equals, so subclasses fall through every
            // branch unchanged.
            if( AppCompatButton.class.equals( v.getClass() ) ){
                Button button = (Button) v;
                button.setBackgroundColor( mainColor );
                button.setTextColor( getContraryColor() );
            }else if( AppCompatTextView.class.equals( v.getClass() ) ){
                TextView tv = (TextView) v;
                tv.setTextColor(mainColor);
            }else if( AppCompatEditText.class.equals( v.getClass() ) ){
                ColorStateList colStateList = ColorStateList.valueOf(mainColor);
                // Tinting the background requires API 21 or later; the highlight color is applied
                // regardless.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                    ( (EditText)v ).setBackgroundTintList( colStateList );
                }
                ( (EditText)v ).setHighlightColor(mainColor);
            }else if( CompoundButton.class.equals( v.getClass() ) ){
                Button button = (Button) v;
                button.setBackgroundColor( mainColor );
                button.setTextColor( getContraryColor() );
            }else if( AppCompatRadioButton.class.equals( v.getClass() ) ){
                ColorStateList colStateList = ColorStateList.valueOf( mainColor );
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    ( (RadioButton)v ).setButtonTintList( colStateList );
                }
            }else if( AppCompatCheckBox.class.equals( v.getClass() ) ){
                // Older devices use the compat helper for the tint, and API 21 and later call the
                // widget directly.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                    CompoundButtonCompat.setButtonTintList( ( (CheckBox)v ),
                            ColorStateList.valueOf(mainColor) );
                }else{
                    ( (CheckBox)v ).setButtonTintList(ColorStateList.valueOf(mainColor));
                }
            }else if( View.class.equals( v.getClass() ) ){
                v.setBackgroundColor( mainColor );
            }
        }
    }
}
