/*
 * Binds the background layout, title, text, image, link and close button fields of
 * PanelInfoActivity to their views by id. It looks them up in the window's decor view or a given
 * source view, and releases them on unbind.
 */
package com.dorromex.traceusmon.panel_info;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class PanelInfoActivity_ViewBinding implements Unbinder {
  private PanelInfoActivity target;

  public PanelInfoActivity_ViewBinding(PanelInfoActivity target) {
    // With no source given, the views are looked up under the activity's window decor view, so the
    // content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public PanelInfoActivity_ViewBinding(PanelInfoActivity target, View source) {
    this.target = target;

    target.mainBackground = Utils.findRequiredViewAsType(source, R.id.mainBackground, "field 'mainBackground'", RelativeLayout.class);
    target.panelTitle = Utils.findRequiredViewAsType(source, R.id.panelTitle, "field 'panelTitle'", TextView.class);
    target.panelText = Utils.findRequiredViewAsType(source, R.id.panelText, "field 'panelText'", TextView.class);
    target.panelImg = Utils.findRequiredViewAsType(source, R.id.panelImg, "field 'panelImg'", ImageView.class);
    target.panelUrl = Utils.findRequiredViewAsType(source, R.id.panelUrl, "field 'panelUrl'", TextView.class);
    target.closeButton = Utils.findRequiredViewAsType(source, R.id.closeButton, "field 'closeButton'", Button.class);
  }

  @Override
  public void unbind() {
    PanelInfoActivity target = this.target;
    // Calling unbind twice throws, because the first call clears target before every field is set
    // to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainBackground = null;
    target.panelTitle = null;
    target.panelText = null;
    target.panelImg = null;
    target.panelUrl = null;
    target.closeButton = null;
  }
}
