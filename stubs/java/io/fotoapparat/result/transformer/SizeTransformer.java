package io.fotoapparat.result.transformer;

import android.graphics.Bitmap;

/**
 * Part of the Fotoapparat stand-in (io.fotoapparat:fotoapparat 1.x, not served by the registry): resizes a picture.
 * Built by {@link SizeTransformers}.
 */
public interface SizeTransformer {
    Bitmap transform(Bitmap picture);
}
