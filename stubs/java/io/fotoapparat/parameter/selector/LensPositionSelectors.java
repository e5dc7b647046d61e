package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.LensPosition;

import java.util.Collection;

/** Stand-in for Fotoapparat's LensPositionSelectors (io.fotoapparat:fotoapparat 1.x, not served by the registry). */
public final class LensPositionSelectors {

    private LensPositionSelectors() {
    }

    /** Selects exactly the given lens, or nothing when the device lacks it. */
    public static LensPositionSelector lensPosition(final LensPosition position) {
        return new LensPositionSelector() {
            @Override
            public LensPosition select(Collection<LensPosition> available) {
                return available.contains(position) ? position : null;
            }
        };
    }
}
