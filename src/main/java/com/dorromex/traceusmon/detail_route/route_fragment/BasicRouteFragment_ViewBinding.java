/*
 * Connects the views of a route detail layout to the fields of a BasicRouteFragment and later
 * disconnects them. The constructor finds each view by id under source and casts it to the field's
 * type, throwing when a view is absent or of another type; the description string names the field
 * in that error. unbind may be called only once, and afterwards every bound field of the fragment
 * is null, so the fragment must not touch them after unbinding.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class BasicRouteFragment_ViewBinding implements Unbinder {
  /**
   * Kept until unbind so the same fragment can be cleared; null means the bindings were already
   * cleared.
   */
  private BasicRouteFragment target;

  /**
   * Must run after the layout is inflated, with source as its root; a missing view fails here at
   * binding time rather than at first use.
   */
  public BasicRouteFragment_ViewBinding(BasicRouteFragment target, View source) {
    this.target = target;

    target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.background_route, "field 'mRootBackground'", RelativeLayout.class);
    target.lyState = Utils.findRequiredViewAsType(source, R.id.detail_route_layout_state, "field 'lyState'", LinearLayout.class);
    target.tvState = Utils.findRequiredViewAsType(source, R.id.detail_route_textView_state, "field 'tvState'", TextView.class);
    target.tvPlate = Utils.findRequiredViewAsType(source, R.id.text_plate, "field 'tvPlate'", TextView.class);
    target.tvDriverName = Utils.findRequiredViewAsType(source, R.id.driver_name, "field 'tvDriverName'", TextView.class);
    target.llPlate = Utils.findRequiredViewAsType(source, R.id.layout_plate, "field 'llPlate'", LinearLayout.class);
    target.lyChangeState = Utils.findRequiredViewAsType(source, R.id.detail_route_state_route, "field 'lyChangeState'", LinearLayout.class);
    target.tvDemo = Utils.findRequiredViewAsType(source, R.id.main_text_demo, "field 'tvDemo'", TextView.class);
    target.route_map = Utils.findRequiredViewAsType(source, R.id.detail_route_map, "field 'route_map'", ImageButton.class);
    target.resume_places = Utils.findRequiredViewAsType(source, R.id.resume_places, "field 'resume_places'", RelativeLayout.class);
    target.mChronometer = Utils.findRequiredViewAsType(source, R.id.chronometer_route, "field 'mChronometer'", Chronometer.class);
    // The chronometer reset and play-pause controls are bound as TextView, so the fragment handles
    // them through the TextView API.
    target.mButtonResetChronometer = Utils.findRequiredViewAsType(source, R.id.button_chronometer_reset, "field 'mButtonResetChronometer'", TextView.class);
    target.mButtonPlayPauseChronometer = Utils.findRequiredViewAsType(source, R.id.button_chronometer_play_pause, "field 'mButtonPlayPauseChronometer'", TextView.class);
    target.layoutEmptyKm = Utils.findRequiredViewAsType(source, R.id.layoutEmptyKm, "field 'layoutEmptyKm'", RelativeLayout.class);
    target.finishRecordEmptyKm = Utils.findRequiredViewAsType(source, R.id.finish_record_empty_km, "field 'finishRecordEmptyKm'", Button.class);
    target.reset_route = Utils.findRequiredViewAsType(source, R.id.reset_route, "field 'reset_route'", Button.class);
    target.emptyKm = Utils.findRequiredViewAsType(source, R.id.empty_km, "field 'emptyKm'", TextView.class);
    target.emptyTime = Utils.findRequiredViewAsType(source, R.id.empt_time, "field 'emptyTime'", TextView.class);
    target.layout_chrono = Utils.findRequiredViewAsType(source, R.id.layout_chrono, "field 'layout_chrono'", LinearLayout.class);
    target.totalPlaces = Utils.findRequiredViewAsType(source, R.id.total_places, "field 'totalPlaces'", TextView.class);
    target.freePlaces = Utils.findRequiredViewAsType(source, R.id.free_places, "field 'freePlaces'", TextView.class);
    target.travellersCount = Utils.findRequiredViewAsType(source, R.id.travellers_count, "field 'travellersCount'", TextView.class);
    target.routeIcon = Utils.findRequiredViewAsType(source, R.id.route_icon, "field 'routeIcon'", ImageView.class);
    target.routeName = Utils.findRequiredViewAsType(source, R.id.route_name, "field 'routeName'", TextView.class);
    target.stopsLayout = Utils.findRequiredViewAsType(source, R.id.stopsLayout, "field 'stopsLayout'", LinearLayout.class);
    target.scrollStops = Utils.findRequiredViewAsType(source, R.id.scrollStops, "field 'scrollStops'", ScrollView.class);
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling the field first makes a second unbind throw instead of
    // clearing twice.
    BasicRouteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping each view reference stops the fragment from holding the view tree once its view is
    // gone.
    target.mRootBackground = null;
    target.lyState = null;
    target.tvState = null;
    target.tvPlate = null;
    target.tvDriverName = null;
    target.llPlate = null;
    target.lyChangeState = null;
    target.tvDemo = null;
    target.route_map = null;
    target.resume_places = null;
    target.mChronometer = null;
    target.mButtonResetChronometer = null;
    target.mButtonPlayPauseChronometer = null;
    target.layoutEmptyKm = null;
    target.finishRecordEmptyKm = null;
    target.reset_route = null;
    target.emptyKm = null;
    target.emptyTime = null;
    target.layout_chrono = null;
    target.totalPlaces = null;
    target.freePlaces = null;
    target.travellersCount = null;
    target.routeIcon = null;
    target.routeName = null;
    target.stopsLayout = null;
    target.scrollStops = null;
  }
}
