/*
 * Binds SettingsActivity's three view fields by id, from the window's decor view or from a given
 * root, and unbind clears them again. Every lookup is required, so a layout without one of these
 * ids fails when binding.
 */
package com.dorromex.traceusmon.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    target.cameraQRRadioGroup = Utils.findRequiredViewAsType(source, R.id.cameraQR, "field 'cameraQRRadioGroup'", RadioGroup.class);
    target.mQrSettingsLayout = Utils.findRequiredViewAsType(source, R.id.qrSettings, "field 'mQrSettingsLayout'", LinearLayout.class);
    target.mGpsAccuracy = Utils.findRequiredViewAsType(source, R.id.gpsAccuracy, "field 'mGpsAccuracy'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cameraQRRadioGroup = null;
    target.mQrSettingsLayout = null;
    target.mGpsAccuracy = null;
  }
}
