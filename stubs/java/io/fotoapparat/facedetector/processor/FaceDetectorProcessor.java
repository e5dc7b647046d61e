package io.fotoapparat.facedetector.processor;

import android.content.Context;

import io.fotoapparat.facedetector.Rectangle;

import java.util.List;

/**
 * Stand-in for the Fotoapparat face detector's FaceDetectorProcessor (io.fotoapparat:facedetector, not served by
 * the registry). A face detector is a device, so nothing is detected here: the stand-in camera hands over the faces
 * a test gives it (io.fotoapparat.Fotoapparat.deliverFrame), and they go to the listener.
 */
public class FaceDetectorProcessor {

    public interface OnFacesDetectedListener {
        void onFacesDetected(List<Rectangle> faces);
    }

    private final OnFacesDetectedListener listener;

    private FaceDetectorProcessor(OnFacesDetectedListener listener) {
        this.listener = listener;
    }

    /** The context is not needed by the stand-in. */
    public static Builder with(Context context) {
        return new Builder();
    }

    /** Called by the stand-in camera with the faces found in a frame. */
    public void process(List<Rectangle> faces) {
        if (listener != null) {
            listener.onFacesDetected(faces);
        }
    }

    public static class Builder {

        private OnFacesDetectedListener listener;

        private Builder() {
        }

        public Builder listener(OnFacesDetectedListener listener) {
            this.listener = listener;
            return this;
        }

        public FaceDetectorProcessor build() {
            return new FaceDetectorProcessor(listener);
        }
    }
}
