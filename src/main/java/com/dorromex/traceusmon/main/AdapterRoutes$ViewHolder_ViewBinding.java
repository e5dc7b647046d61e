/*
 * Binds the eight views of one route row to the fields of an AdapterRoutes.ViewHolder and releases
 * them. The constructor looks up each view by id under the row root and casts it to the field's
 * type. If a view is missing or of another type, the error names the quoted field. unbind nulls
 * the same eight fields once.
 */
package com.dorromex.traceusmon.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class AdapterRoutes$ViewHolder_ViewBinding implements Unbinder {
  private AdapterRoutes.ViewHolder target;

  public AdapterRoutes$ViewHolder_ViewBinding(AdapterRoutes.ViewHolder target, View source) {
    this.target = target;

    target.layoutState = Utils.findRequiredViewAsType(source, R.id.main_layout_state, "field 'layoutState'", LinearLayout.class);
    target.textViewName = Utils.findRequiredViewAsType(source, R.id.item_route_textView_name_route, "field 'textViewName'", TextView.class);
    target.textViewState = Utils.findRequiredViewAsType(source, R.id.item_route_textView_state, "field 'textViewState'", TextView.class);
    target.imageViewIcon = Utils.findRequiredViewAsType(source, R.id.item_route_imageView_icon, "field 'imageViewIcon'", ImageView.class);
    // The subscription control is bound as an ImageView, so the layout must hold an ImageView or a
    // subclass at this id.
    target.buttonSubscription = Utils.findRequiredViewAsType(source, R.id.main_layout_subscription, "field 'buttonSubscription'", ImageView.class);
    target.travellersDisabledView = Utils.findRequiredViewAsType(source, R.id.item_travellers_disabled, "field 'travellersDisabledView'", ImageView.class);
    target.travelDate = Utils.findRequiredViewAsType(source, R.id.item_route_textView_date, "field 'travelDate'", TextView.class);
    target.textViwPassengersCount = Utils.findRequiredViewAsType(source, R.id.item_route_textView_passengers, "field 'textViwPassengersCount'", TextView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field is cleared first, so a repeated unbind throws
    // rather than nulling the fields a second time.
    AdapterRoutes.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutState = null;
    target.textViewName = null;
    target.textViewState = null;
    target.imageViewIcon = null;
    target.buttonSubscription = null;
    target.travellersDisabledView = null;
    target.travelDate = null;
    target.textViwPassengersCount = null;
  }
}
