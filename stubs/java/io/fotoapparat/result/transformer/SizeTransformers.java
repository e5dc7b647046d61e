package io.fotoapparat.result.transformer;

import android.graphics.Bitmap;

/** Stand-in for Fotoapparat's SizeTransformers (io.fotoapparat:fotoapparat 1.x, not served by the registry). */
public final class SizeTransformers {

    private SizeTransformers() {
    }

    /** Scales width and height by factor (at least 1 pixel each). */
    public static SizeTransformer scaled(final float factor) {
        return new SizeTransformer() {
            @Override
            public Bitmap transform(Bitmap picture) {
                int width = Math.max(1, Math.round(picture.getWidth() * factor));
                int height = Math.max(1, Math.round(picture.getHeight() * factor));
                return Bitmap.createScaledBitmap(picture, width, height, true);
            }
        };
    }
}
