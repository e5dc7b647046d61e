/*
 * ButterKnife binding for StopFragment. The constructor finds fifteen views in source by id and
 * stores them in the fragment's package-visible fields, and it sets no listeners. unbind clears
 * target first, so a second call throws IllegalStateException, and then nulls every bound field.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class StopFragment_ViewBinding implements Unbinder {
  private StopFragment target;

  /**
   * Each lookup throws if the id is missing from source or the view is not of the requested class.
   * A layout change that drops one of these ids therefore fails here when the fragment binds.
   */
  public StopFragment_ViewBinding(StopFragment target, View source) {
    this.target = target;

    target.ivIconStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_icon_stop, "field 'ivIconStop'", ImageView.class);
    target.tvNameStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_stop_name, "field 'tvNameStop'", TextView.class);
    target.tvCountStudents = Utils.findRequiredViewAsType(source, R.id.stop_fragment_count_students, "field 'tvCountStudents'", TextView.class);
    target.ivLocationStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_location_stop, "field 'ivLocationStop'", ImageView.class);
    target.tvCountDown = Utils.findRequiredViewAsType(source, R.id.stop_fragment_down_count, "field 'tvCountDown'", TextView.class);
    target.tvSendDownStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_send_down_stop, "field 'tvSendDownStop'", TextView.class);
    target.tvCountUp = Utils.findRequiredViewAsType(source, R.id.stop_fragment_up_count, "field 'tvCountUp'", TextView.class);
    target.ivDownAddTraveller = Utils.findRequiredViewAsType(source, R.id.stop_fragment_down_add_traveller, "field 'ivDownAddTraveller'", ImageView.class);
    target.ivUpAddTraveller = Utils.findRequiredViewAsType(source, R.id.stop_fragment_up_add_traveller, "field 'ivUpAddTraveller'", ImageView.class);
    target.tvSendUPStop = Utils.findRequiredViewAsType(source, R.id.stop_fragment_send_up_stop, "field 'tvSendUPStop'", TextView.class);
    target.llStudentsDown = Utils.findRequiredViewAsType(source, R.id.stop_fragment_students_down, "field 'llStudentsDown'", ListView.class);
    target.llStudentsUp = Utils.findRequiredViewAsType(source, R.id.stop_fragment_students_up, "field 'llStudentsUp'", ListView.class);
    target.rlHeaderDown = Utils.findRequiredViewAsType(source, R.id.stop_fragment_header_down, "field 'rlHeaderDown'", RelativeLayout.class);
    target.rlHeaderUp = Utils.findRequiredViewAsType(source, R.id.stop_fragment_header_up, "field 'rlHeaderUp'", RelativeLayout.class);
    target.tvStopNoGeolocated = Utils.findRequiredViewAsType(source, R.id.stop_fragment_stop_no_geolocated, "field 'tvStopNoGeolocated'", TextView.class);
  }

  @Override
  public void unbind() {
    StopFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the fields are cleared; the views themselves are left untouched.
    target.ivIconStop = null;
    target.tvNameStop = null;
    target.tvCountStudents = null;
    target.ivLocationStop = null;
    target.tvCountDown = null;
    target.tvSendDownStop = null;
    target.tvCountUp = null;
    target.ivDownAddTraveller = null;
    target.ivUpAddTraveller = null;
    target.tvSendUPStop = null;
    target.llStudentsDown = null;
    target.llStudentsUp = null;
    target.rlHeaderDown = null;
    target.rlHeaderUp = null;
    target.tvStopNoGeolocated = null;
  }
}
