/*
 * Binds the four views of one list row to the fields of an AdapterLists.ViewHolder and clears them
 * again. The constructor looks up each view by id under the given row and stores it in the holder.
 * unbind nulls the same fields and may run only once per binding.
 */
package com.dorromex.traceusmon.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class AdapterLists$ViewHolder_ViewBinding implements Unbinder {
  private AdapterLists.ViewHolder target;

  public AdapterLists$ViewHolder_ViewBinding(AdapterLists.ViewHolder target, View source) {
    this.target = target;

    target.layoutState = Utils.findRequiredViewAsType(source, R.id.main_layout_state, "field 'layoutState'", LinearLayout.class);
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.item_route_textView_name_route, "field 'textViewName'", TextView.class);
    target.textViewState = Utils.findRequiredViewAsType(source, R.id.item_route_textView_state, "field 'textViewState'", TextView.class);
    target.imageViewIcon = Utils.findRequiredViewAsType(source, R.id.item_route_imageView_icon, "field 'imageViewIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    AdapterLists.ViewHolder target = this.target;
    // A second unbind finds target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutState = null;
    target.textViewName = null;
    target.textViewState = null;
    target.imageViewIcon = null;
  }
}
