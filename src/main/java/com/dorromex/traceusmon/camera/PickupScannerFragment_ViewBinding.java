/*
 * Assigns the pickup scanner fragment's four annotated view fields from views found by id, and
 * nulls them again in unbind. Each lookup throws if its id is missing or the view has another
 * type, so the layout must supply all four. unbind may run only once, because a second call finds
 * target already cleared and throws.
 */
package com.dorromex.traceusmon.camera;

import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PickupScannerFragment_ViewBinding implements Unbinder {
  private PickupScannerFragment target;

  public PickupScannerFragment_ViewBinding(PickupScannerFragment target, View source) {
    this.target = target;

    target.feedback = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedback'", ImageView.class);
    target.mScannerView = Utils.findRequiredViewAsType(source, R.id.mScannerView, "field 'mScannerView'", ZXingScannerView.class);
    target.flipCamera = Utils.findRequiredViewAsType(source, R.id.flipCamera, "field 'flipCamera'", ImageView.class);
    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.view_flipper_scan, "field 'mViewFlipper'", ViewFlipper.class);
  }

  @Override
  public void unbind() {
    PickupScannerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedback = null;
    target.mScannerView = null;
    target.flipCamera = null;
    target.mViewFlipper = null;
  }
}
