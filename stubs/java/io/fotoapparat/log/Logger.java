package io.fotoapparat.log;

/** Part of the Fotoapparat stand-in (io.fotoapparat:fotoapparat 1.x, not served by the registry): a log sink. */
public interface Logger {
    void log(String message);
}
