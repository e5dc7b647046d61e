/*
 * Recolors the views in an item layout that carry the tag "colorize". colorizeItems reads the main
 * color, gathers the tagged views with getViewsByTag, and tints text views and check boxes whose
 * class is exactly the AppCompat type. Tagged views of any other class are left unchanged.
 */
package com.dorromex.traceusmon.Utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseViewHolder {

    public void colorizeItems( Context con, ViewGroup layout ){
        int mainColor = ColorUtils.getMainColor( con );
        ArrayList<View> views = getViewsByTag( layout, "colorize" );
        Iterator<View> iterator = views.iterator();

        while( iterator.hasNext() ){
            View v = iterator.next();
            // Exact class comparison, so subclasses of these widgets are skipped.
            if( AppCompatTextView.class.equals( v.getClass() ) ){
                TextView tv = (TextView) v;
                tv.setTextColor(mainColor);
            }else if( AppCompatCheckBox.class.equals( v.getClass() ) ){
                // The compat helper covers devices below API 21.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                    CompoundButtonCompat.setButtonTintList( ( (CheckBox)v ),
                            ColorStateList.valueOf( mainColor ) );
                }else{
                    ( (CheckBox)v ).setButtonTintList( ColorStateList.valueOf(mainColor) );
                }
            }
        }
    }

    //region PROVIDED METHODS
    private ArrayList<View> getViewsByTag( ViewGroup root, String tag ){
        // Depth-first: a nested group's tagged descendants are added before the group itself is
        // checked, and the root is never tested. Tags are compared with equals against the string,
        // and a layout with no children returns an empty list.
        ArrayList<View> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for( int i=0; i<childCount; i++ ){
            final View child = root.getChildAt(i);
            if( child instanceof ViewGroup ){
                views.addAll( getViewsByTag( (ViewGroup)child, tag ) );
            }
            final Object tagObj = child.getTag();
            if( tagObj != null && tagObj.equals(tag) ){
                views.add(child);
            }
        }
        return views;
    }
    //endregion
}
