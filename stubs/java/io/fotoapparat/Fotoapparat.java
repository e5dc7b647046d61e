package io.fotoapparat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.facedetector.Rectangle;
import io.fotoapparat.facedetector.processor.FaceDetectorProcessor;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.selector.LensPositionSelector;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fotoapparat (io.fotoapparat:fotoapparat 1.x, not served by the registry). A camera is a device, so
 * this is a plain camera with no hardware behind it:
 * <ul>
 * <li>A lens is "present" when the device declares its feature: {@link PackageManager#FEATURE_CAMERA} for the back
 * lens, {@link PackageManager#FEATURE_CAMERA_FRONT} for the front one (under Robolectric a test declares them with
 * {@code shadowOf(context.getPackageManager()).setSystemFeature(...)}). {@link #isAvailable()} is true when the
 * selected lens is present, and only then does {@code start()} open the camera.</li>
 * <li>Frames come only from a test: {@link #deliverFrame(Bitmap, List)} is the test entry point. It hands the frame
 * to the running camera, shows it in the CameraView, and passes the faces to the FaceDetectorProcessor's
 * listener on the main thread.</li>
 * <li>{@link #takePicture()} returns the last frame handed over as the picture.</li>
 * </ul>
 * Only the members the app calls are here, plus the test entry point.
 */
public class Fotoapparat {

    /** Frames handed to the stand-in are taken as upright. */
    private static final int ROTATION_DEGREES = 0;

    /** The camera started last and not stopped since, or null. */
    private static Fotoapparat running;

    private final Context context;
    private final CameraView cameraView;
    private final LensPositionSelector lensSelector;
    private final FaceDetectorProcessor frameProcessor;
    private final Logger logger;
    private Bitmap lastFrame;

    Fotoapparat(Context context, CameraView cameraView, LensPositionSelector lensSelector,
                FaceDetectorProcessor frameProcessor, Logger logger) {
        this.context = context;
        this.cameraView = cameraView;
        this.lensSelector = lensSelector;
        this.frameProcessor = frameProcessor;
        this.logger = logger;
    }

    public static FotoapparatBuilder with(Context context) {
        return new FotoapparatBuilder(context);
    }

    /**
     * Test entry point: the running camera sees frame, and its face detector finds faces in it (each rectangle in
     * fractions 0..1 of the frame). The listener runs on the main thread, at once when called there. Returns false,
     * doing nothing, when no camera is running.
     */
    public static boolean deliverFrame(final Bitmap frame, List<Rectangle> faces) {
        final Fotoapparat camera = running;
        if (camera == null) {
            return false;
        }
        final List<Rectangle> found = new ArrayList<>(faces);
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                camera.lastFrame = frame;
                camera.log("Frame " + frame.getWidth() + "x" + frame.getHeight() + ", faces: " + found.size());
                if (camera.cameraView != null) {
                    camera.cameraView.setBackground(new BitmapDrawable(camera.context.getResources(), frame));
                }
                if (camera.frameProcessor != null) {
                    camera.frameProcessor.process(found);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
        return true;
    }

    /** True when the device has the lens this camera selects. */
    public boolean isAvailable() {
        return selectedLens() != null;
    }

    /** The last frame handed to this camera, as a picture; null before any frame. */
    public PhotoResult takePicture() {
        if (lastFrame == null) {
            log("takePicture: no frame yet");
            return null;
        }
        log("takePicture");
        return new PhotoResult(lastFrame, ROTATION_DEGREES);
    }

    void start() {
        LensPosition lens = selectedLens();
        if (lens == null) {
            log("start: no camera present for the selected lens");
            return;
        }
        running = this;
        log("start: " + lens);
    }

    void stop() {
        if (running == this) {
            running = null;
        }
        log("stop");
    }

    private LensPosition selectedLens() {
        List<LensPosition> present = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            present.add(LensPosition.BACK);
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            present.add(LensPosition.FRONT);
        }
        if (lensSelector == null) {
            return present.isEmpty() ? null : present.get(0);
        }
        return lensSelector.select(Collections.unmodifiableList(present));
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
