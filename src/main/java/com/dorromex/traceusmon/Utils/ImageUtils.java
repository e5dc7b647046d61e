package com.dorromex.traceusmon.Utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ImageUtils {

    /**
     * Loads an image URL into the view. A null or empty URL leaves the view as it is.
     */
    public static void loadImage(Context context, String url, ImageView view) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Picasso.get().load(url).into(view);
    }
}
