package io.fotoapparat.facedetector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import io.fotoapparat.facedetector.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Fotoapparat face detector's RectanglesView (io.fotoapparat:facedetector, not served by the
 * registry): draws the outline of each rectangle it is given, scaled to its own size. It reads no XML attributes
 * (the checked-in io/fotoapparat/facedetector/R.java is not used).
 */
public class RectanglesView extends View {

    private static final int COLOR = 0xFF4CAF50;
    private static final float STROKE_DP = 2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Rectangle> rectangles = new ArrayList<>();

    public RectanglesView(Context context) {
        super(context);
        init();
    }

    public RectanglesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(COLOR);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_DP,
                getResources().getDisplayMetrics()));
    }

    public void setRectangles(List<Rectangle> rectangles) {
        this.rectangles = new ArrayList<>(rectangles);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (Rectangle r : rectangles) {
            canvas.drawRect(r.getX() * width, r.getY() * height,
                    (r.getX() + r.getWidth()) * width, (r.getY() + r.getHeight()) * height, paint);
        }
    }
}
