package io.fotoapparat.parameter;

/** Stand-in for Fotoapparat's LensPosition (io.fotoapparat:fotoapparat 1.x, not served by the registry): which camera. */
public enum LensPosition {
    FRONT,
    BACK
}
