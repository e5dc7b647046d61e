/*
 * Connects the fragment's annotated view fields to the views in its inflated layout and clears
 * them again. The constructor looks up each view by id in the source layout and fails if a
 * required one is missing or has the wrong type, and unbind sets the same fields back to null.
 */
package com.dorromex.traceusmon.camera;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

import io.fotoapparat.view.CameraView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class FinishRouteQRFragment_ViewBinding implements Unbinder {
    private FinishRouteQRFragment target;

    public FinishRouteQRFragment_ViewBinding(FinishRouteQRFragment target, View source) {
        this.target = target;

        target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", ImageView.class);
        target.mScannerView = Utils.findRequiredViewAsType(source, R.id.mScannerView, "field 'mScannerView'", ZXingScannerView.class);
        target.flipCamera = Utils.findRequiredViewAsType(source, R.id.flipCamera, "field 'flipCamera'", ImageView.class);
        target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.view_flipper_scan, "field 'mViewFlipper'", ViewFlipper.class);
        target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'cameraView'", CameraView.class);
        // The switch button is kept as a plain View, so only its presence is checked, not its
        // type.
        target.switchCameraButton = Utils.findRequiredView(source, R.id.switchCamera, "field 'switchCameraButton'");
    }

    @Override
    public void unbind() {
        FinishRouteQRFragment target = this.target;
        // A second unbind finds the target already cleared and throws, so it can run only once per
        // binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.feedback = null;
        target.mScannerView = null;
        target.flipCamera = null;
        target.mViewFlipper = null;
        target.cameraView = null;
        target.switchCameraButton = null;
    }
}
