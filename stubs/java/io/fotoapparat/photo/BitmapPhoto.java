package io.fotoapparat.photo;

import android.graphics.Bitmap;

/** Stand-in for Fotoapparat's BitmapPhoto (io.fotoapparat:fotoapparat 1.x, not served by the registry). */
public class BitmapPhoto {

    public final Bitmap bitmap;
    /** Clockwise rotation that turns the picture upright. */
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
