package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Fotoapparat's CameraView (io.fotoapparat:fotoapparat 1.x, not served by the registry): the preview
 * area. It is black until the stand-in camera shows the last frame handed to it as the background.
 */
public class CameraView extends View {

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
