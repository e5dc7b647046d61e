/*
 * ButterKnife binding for RouteFragment. The constructor looks up each view in source by id,
 * assigns it to the fragment's package-visible fields and wires the QR/NFC button to the
 * fragment's onClickQr. Each required lookup throws if the id is absent or the view has another
 * type, so the inflated layout must contain all of them. unbind reverses this and may run only
 * once; a second call throws IllegalStateException.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.customviews.ComponentViewPagerPoints;
import com.dorromex.traceusmon.customviews.CustomViewPager;

public class RouteFragment_ViewBinding implements Unbinder {
    private RouteFragment target;

    /**
     * The QR/NFC button is kept as a plain View so that unbind can remove its click listener.
     */
    private View qrNfcBtnView;

    /**
     * target is final because the click listener below captures it.
     */
    public RouteFragment_ViewBinding(final RouteFragment target, View source) {
        this.target = target;

        target.mRootBackground = Utils.findRequiredViewAsType(source, R.id.background_route, "field 'mRootBackground'", RelativeLayout.class);
        target.lyState = Utils.findRequiredViewAsType(source, R.id.detail_route_layout_state, "field 'lyState'", LinearLayout.class);
        target.tvState = Utils.findRequiredViewAsType(source, R.id.detail_route_textView_state, "field 'tvState'", TextView.class);
        target.tvPlate = Utils.findRequiredViewAsType(source, R.id.text_plate, "field 'tvPlate'", TextView.class);
        target.tvDriverName = Utils.findRequiredViewAsType(source, R.id.driver_name, "field 'tvDriverName'", TextView.class);
        target.llPlate = Utils.findRequiredViewAsType(source, R.id.layout_plate, "field 'llPlate'", LinearLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", CustomViewPager.class);
        target.stopsEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'stopsEmptyView'", RelativeLayout.class);
        target.lyChangeState = Utils.findRequiredViewAsType(source, R.id.detail_route_state_route, "field 'lyChangeState'", LinearLayout.class);
        target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", ComponentViewPagerPoints.class);
        target.tvDemo = Utils.findRequiredViewAsType(source, R.id.main_text_demo, "field 'tvDemo'", TextView.class);
        target.route_map = Utils.findRequiredViewAsType(source, R.id.detail_route_map, "field 'route_map'", ImageButton.class);
        target.nextStopSelect = Utils.findRequiredViewAsType(source, R.id.nextStopSelect, "field 'nextStopSelect'", ImageButton.class);
        target.mChronometer = Utils.findRequiredViewAsType(source, R.id.chronometer_route, "field 'mChronometer'", Chronometer.class);
        target.mButtonResetChronometer = Utils.findRequiredViewAsType(source, R.id.button_chronometer_reset, "field 'mButtonResetChronometer'", TextView.class);
        target.mButtonPlayPauseChronometer = Utils.findRequiredViewAsType(source, R.id.button_chronometer_play_pause, "field 'mButtonPlayPauseChronometer'", TextView.class);
        target.layoutEmptyKm = Utils.findRequiredViewAsType(source, R.id.layoutEmptyKm, "field 'layoutEmptyKm'", RelativeLayout.class);
        target.finishRecordEmptyKm = Utils.findRequiredViewAsType(source, R.id.finish_record_empty_km, "field 'finishRecordEmptyKm'", Button.class);
        target.reset_route = Utils.findRequiredViewAsType(source, R.id.reset_route, "field 'reset_route'", Button.class);
        target.emptyKm = Utils.findRequiredViewAsType(source, R.id.empty_km, "field 'emptyKm'", TextView.class);
        target.emptyTime = Utils.findRequiredViewAsType(source, R.id.empt_time, "field 'emptyTime'", TextView.class);
        target.layout_chrono = Utils.findRequiredViewAsType(source, R.id.layout_chrono, "field 'layout_chrono'", LinearLayout.class);
        // The view is found and cast in two steps so the uncast view can be kept in qrNfcBtnView
        // as well as stored as an ImageButton.
        View view = Utils.findRequiredView(source, R.id.qr_nfc_btn, "field 'qrNfcButton'");
        target.qrNfcButton = Utils.castView(view, R.id.qr_nfc_btn, "field 'qrNfcButton'", ImageButton.class);
        qrNfcBtnView = view;
        // ButterKnife's debouncing listener drops clicks that arrive before it re-enables itself
        // on the main thread, so rapid taps do not all reach onClickQr.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickQr(clicked);
            }
        });
        target.qrFragment = Utils.findRequiredViewAsType(source, R.id.qrFragment, "field 'qrFragment'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        RouteFragment target = this.target;
        // target is cleared before the fields, so any later unbind sees null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling these fields drops the fragment's references to the views of the unbound layout.
        target.mRootBackground = null;
        target.lyState = null;
        target.tvState = null;
        target.tvPlate = null;
        target.tvDriverName = null;
        target.llPlate = null;
        target.viewPager = null;
        target.stopsEmptyView = null;
        target.lyChangeState = null;
        target.indicator = null;
        target.tvDemo = null;
        target.route_map = null;
        target.nextStopSelect = null;
        target.mChronometer = null;
        target.mButtonResetChronometer = null;
        target.mButtonPlayPauseChronometer = null;
        target.layoutEmptyKm = null;
        target.finishRecordEmptyKm = null;
        target.reset_route = null;
        target.emptyKm = null;
        target.emptyTime = null;
        target.layout_chrono = null;
        target.qrNfcButton = null;
        target.qrFragment = null;

        // The listener captures the fragment, so removing it stops the button from holding on to
        // the fragment; the button reference is then dropped as well.
        qrNfcBtnView.setOnClickListener(null);
        qrNfcBtnView = null;
    }
}
