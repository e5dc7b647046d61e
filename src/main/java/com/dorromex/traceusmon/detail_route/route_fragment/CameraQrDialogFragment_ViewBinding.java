/*
 * Binds the QR reader view, close button and switch icon of a CameraQrDialogFragment by id,
 * throwing if any is missing or of the wrong type; unbind clears them and its own target, so a
 * second call throws IllegalStateException.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dorromex.traceusmon.R;

public class CameraQrDialogFragment_ViewBinding implements Unbinder {
  private CameraQrDialogFragment target;

  public CameraQrDialogFragment_ViewBinding(CameraQrDialogFragment target, View source) {
    this.target = target;

    target.qrCodeReaderView = Utils.findRequiredViewAsType(source, R.id.qrdecoderview, "field 'qrCodeReaderView'", QRCodeReaderView.class);
    target.qrCameraClose = Utils.findRequiredViewAsType(source, R.id.qrCameraClose, "field 'qrCameraClose'", Button.class);
    target.switchCamera = Utils.findRequiredViewAsType(source, R.id.switchCamera, "field 'switchCamera'", ImageView.class);
  }

  @Override
  public void unbind() {
    CameraQrDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Runs only on the first unbind and drops the dialog's view references.
    target.qrCodeReaderView = null;
    target.qrCameraClose = null;
    target.switchCamera = null;
  }
}
