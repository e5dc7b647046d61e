/*
 * Binds the views of a scanner screen into fields of a SimpleScannerFragment and later releases
 * them. The constructor looks up each view by id under the given root view and stores it on the
 * fragment. unbind clears every one of those fields and can succeed only once per binding. Each
 * lookup is passed a description string that names the target field, so a failure points at that
 * field.
 */
package com.dorromex.traceusmon.camera;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

import io.fotoapparat.facedetector.view.RectanglesView;
import io.fotoapparat.view.CameraView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SimpleScannerFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled here; unbind sets it to null, which marks this binding as
   * spent.
   */
  private SimpleScannerFragment target;

  public SimpleScannerFragment_ViewBinding(SimpleScannerFragment target, View source) {
    this.target = target;

    // A required lookup throws if the id is not found under source or the view is not of the
    // requested class, so the layout must contain every one of these ids.
    target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", ImageView.class);
    target.ivIconStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_icon_stop, "field 'ivIconStop'", ImageView.class);
    target.tvNameStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_stop_name, "field 'tvNameStop'", TextView.class);
    target.tvCountStudents = Utils.findRequiredViewAsType(source, R.id.stop_fragment_count_students, "field 'tvCountStudents'", TextView.class);
    target.ivLocationStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_location_stop, "field 'ivLocationStop'", ImageView.class);
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.mScannerView, "field 'mScannerView'", ZXingScannerView.class);
    target.flipCamera = Utils.findRequiredViewAsType(source, R.id.flipCamera, "field 'flipCamera'", ImageView.class);
    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.view_flipper_scan, "field 'mViewFlipper'", ViewFlipper.class);
    target.backStop = Utils.findRequiredViewAsType(source, R.id.backStop, "field 'backStop'", Button.class);
    target.nextStop = Utils.findRequiredViewAsType(source, R.id.nextStop, "field 'nextStop'", Button.class);
    target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'cameraView'", CameraView.class);
    target.rectanglesView = Utils.findRequiredViewAsType(source, R.id.rectanglesView, "field 'rectanglesView'", RectanglesView.class);
    // This view is looked up without a type, so the field receives a plain View.
    target.switchCameraButton = Utils.findRequiredView(source, R.id.switchCamera, "field 'switchCameraButton'");
    target.resultImageView = Utils.findRequiredViewAsType(source, R.id.resultImage, "field 'resultImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    SimpleScannerFragment target = this.target;
    // A second unbind call fails here, because the first call nulled target before clearing the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view reference means the fragment no longer holds any of these views once
    // unbind has run.
    target.feedback = null;
    target.ivIconStop = null;
    target.tvNameStop = null;
    target.tvCountStudents = null;
    target.ivLocationStop = null;
    target.mScannerView = null;
    target.flipCamera = null;
    target.mViewFlipper = null;
    target.backStop = null;
    target.nextStop = null;
    target.cameraView = null;
    target.rectanglesView = null;
    target.switchCameraButton = null;
    target.resultImageView = null;
  }
}
