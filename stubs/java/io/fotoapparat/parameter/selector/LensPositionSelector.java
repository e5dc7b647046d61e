package io.fotoapparat.parameter.selector;

import io.fotoapparat.parameter.LensPosition;

import java.util.Collection;

/**
 * Part of the Fotoapparat stand-in (io.fotoapparat:fotoapparat 1.x, not served by the registry): picks a lens out
 * of those the device has, or null when none fits. Built by {@link LensPositionSelectors}.
 */
public interface LensPositionSelector {
    LensPosition select(Collection<LensPosition> available);
}
