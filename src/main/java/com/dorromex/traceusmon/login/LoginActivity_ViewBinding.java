/*
 * Assigns LoginActivity's view fields by finding each required id under a root view and checking
 * its type, and clears them again on unbind. The one-argument constructor uses the activity
 * window's decor view as that root.
 */
package com.dorromex.traceusmon.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Delegates with the decor view, so every id must be present in the content set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Each lookup names its field so that a missing or wrongly typed view can be reported.
    target.etUser = Utils.findRequiredViewAsType(source, R.id.login_editText_user, "field 'etUser'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.login_editText_password, "field 'etPassword'", EditText.class);
    target.butLogin = Utils.findRequiredViewAsType(source, R.id.login_button_login, "field 'butLogin'", Button.class);
    target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.login_version, "field 'mTvVersion'", TextView.class);
    target.mTvManual = Utils.findRequiredViewAsType(source, R.id.login_manual, "field 'mTvManual'", TextView.class);
    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.viewflipper_login, "field 'mViewFlipper'", ViewFlipper.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // unbind may run only once; a second call throws because target is already null.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUser = null;
    target.etPassword = null;
    target.butLogin = null;
    target.mTvVersion = null;
    target.mTvManual = null;
    target.mViewFlipper = null;
    target.logo = null;
  }
}
