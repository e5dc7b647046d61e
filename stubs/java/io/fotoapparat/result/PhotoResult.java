package io.fotoapparat.result;

import android.graphics.Bitmap;
import android.util.Log;

import io.fotoapparat.photo.BitmapPhoto;
import io.fotoapparat.result.transformer.SizeTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for Fotoapparat's PhotoResult (io.fotoapparat:fotoapparat 1.x, not served by the registry): the picture
 * the stand-in camera took, which is the last frame handed to it (see Fotoapparat.deliverFrame).
 */
public class PhotoResult {

    private static final String TAG = "Fotoapparat";
    private static final int JPEG_QUALITY = 90;

    private final Bitmap picture;
    private final int rotationDegrees;

    public PhotoResult(Bitmap picture, int rotationDegrees) {
        this.picture = picture;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Writes the picture as JPEG to file (creating its folder) before returning. On a write error the error is
     * logged, and the file may be missing or empty.
     */
    public PendingResult<Void> saveToFile(File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save photo to " + file, e);
        }
        return new PendingResult<>(null);
    }

    /** The picture resized by transformer. */
    public PendingResult<BitmapPhoto> toBitmap(SizeTransformer transformer) {
        return new PendingResult<>(new BitmapPhoto(transformer.transform(picture), rotationDegrees));
    }
}
