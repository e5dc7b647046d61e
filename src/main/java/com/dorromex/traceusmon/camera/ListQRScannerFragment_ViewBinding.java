/*
 * Assigns the fragment's annotated view fields from the inflated layout and clears them again.
 * Each lookup finds its view by id in the root view and throws if the view is missing or has
 * another type. Every id used here must therefore exist in the fragment's layout.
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

public class ListQRScannerFragment_ViewBinding implements Unbinder {
  private ListQRScannerFragment target;

  public ListQRScannerFragment_ViewBinding(ListQRScannerFragment target, View source) {
    this.target = target;

    target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", ImageView.class);
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.mScannerView, "field 'mScannerView'", ZXingScannerView.class);
    target.flipCamera = Utils.findRequiredViewAsType(source, R.id.flipCamera, "field 'flipCamera'", ImageView.class);
    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.view_flipper_scan, "field 'mViewFlipper'", ViewFlipper.class);
    target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'cameraView'", CameraView.class);
    target.switchCameraButton = Utils.findRequiredView(source, R.id.switchCamera, "field 'switchCameraButton'");
  }

  @Override
  public void unbind() {
    ListQRScannerFragment target = this.target;
    // unbind may run only once, because the first call clears target and any later call throws
    // here.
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
