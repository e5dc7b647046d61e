package io.fotoapparat;

/**
 * Stand-in for FotoapparatSwitcher (io.fotoapparat:fotoapparat 1.x, not served by the registry): holds one current
 * camera and moves a started session from one camera to another.
 */
public class FotoapparatSwitcher {

    private Fotoapparat current;
    private boolean started;

    private FotoapparatSwitcher(Fotoapparat current) {
        this.current = current;
    }

    public static FotoapparatSwitcher withDefault(Fotoapparat fotoapparat) {
        return new FotoapparatSwitcher(fotoapparat);
    }

    public void start() {
        started = true;
        current.start();
    }

    public void stop() {
        started = false;
        current.stop();
    }

    /** Makes fotoapparat current; when started, stops the old camera and starts the new one. */
    public void switchTo(Fotoapparat fotoapparat) {
        if (started) {
            current.stop();
            fotoapparat.start();
        }
        current = fotoapparat;
    }

    public Fotoapparat getCurrentFotoapparat() {
        return current;
    }
}
