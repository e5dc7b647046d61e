/*
 * Supplies the theme colors. The main color is the stored "main_color" entry, or the app_color
 * resource when that entry is null or empty, parsed with Color.parseColor, which throws on
 * unparseable text. The contrast and darkness checks are derived from it.
 */
package com.dorromex.traceusmon.Utils;

import android.content.Context;
import android.graphics.Color;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.DBHelper;

public class ColorUtils {

    private static int getContrastColor( int color ){
        // Weighted brightness from 0 to 255. For example, pure red gives 255*299/1000 = 76, below
        // 140, so WHITE; white gives 255, so BLACK.
        int lum = Color.red(color) * 299 + Color.green(color) * 587 +
                Color.blue(color) * 114;
        lum /= 1000;
        return lum >= 140 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor( Context con ){
        int color = getMainColor( con );
        int lum = Color.red(color) * 299 + Color.green(color) * 587 +
                Color.blue(color) * 114;
        lum /= 1000;
        return lum >= 140 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor(Context con, int color){
        int lum = Color.red(color) * 299 + Color.green(color) * 587 +
                Color.blue(color) * 114;
        lum /= 1000;
        return lum >= 140 ? Color.BLACK : Color.WHITE;
    }

    private static String getMainColorString(Context con ){
        // Opens a new DBHelper on every lookup, so each getMainColor call reads storage again.
        DBHelper dbHelper = new DBHelper( con );
        String colStr = dbHelper.getObject( "main_color" );
        if( colStr != null && !colStr.isEmpty() ){
            return colStr;
        }
        return con.getString( R.color.app_color );
    }

    public static int getMainColor( Context con ){
        return Color.parseColor(getMainColorString(con));
    }

    public static boolean isDark( int color ){
        // Relative luminance below 0.5 counts as dark.
        return androidx.core.graphics.ColorUtils.calculateLuminance( color ) < 0.5;
    }
}
