package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.facedetector.processor.FaceDetectorProcessor;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.selector.LensPositionSelector;
import io.fotoapparat.view.CameraView;

/** Stand-in for Fotoapparat's builder (io.fotoapparat:fotoapparat 1.x, not served by the registry). */
public class FotoapparatBuilder {

    private final Context context;
    private CameraView cameraView;
    private LensPositionSelector lensSelector;
    private FaceDetectorProcessor frameProcessor;
    private Logger logger;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView cameraView) {
        this.cameraView = cameraView;
        return this;
    }

    public FotoapparatBuilder lensPosition(LensPositionSelector selector) {
        this.lensSelector = selector;
        return this;
    }

    public FotoapparatBuilder frameProcessor(FaceDetectorProcessor processor) {
        this.frameProcessor = processor;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * Builds even without into(), giving a camera with no view; Fotoapparat's own builder throws
     * IllegalStateException then.
     */
    public Fotoapparat build() {
        return new Fotoapparat(context, cameraView, lensSelector, frameProcessor, logger);
    }
}
