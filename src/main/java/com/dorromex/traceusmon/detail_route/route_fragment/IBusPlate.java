/*
 * Callback that takes a bus plate and a driver, and gives back the hosting Activity.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Activity;

public interface IBusPlate {
    void sendBusPlate(String busPlate, String driver);

    Activity getActivityContext();
}
