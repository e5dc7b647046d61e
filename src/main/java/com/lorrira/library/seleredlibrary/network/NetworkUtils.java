/*
 * Answers connectivity questions through ConnectivityManager's NetworkInfo. One method checks
 * whether the active network is connected or still connecting, and the others check whether the
 * mobile or Wi-Fi network is fully connected.
 */
package com.lorrira.library.seleredlibrary.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkUtils {

    public static boolean networkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (cm != null) {
            // A network that is still connecting counts as available, so this can return true
            // before any traffic flows.
            return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
        } else {
            Log.d("NETWORK", "Sin conexion a intenet");
            return false;

        }

    }

    public static boolean isConectionMobile(Context context) {
        ConnectivityManager connect = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect != null) {
            // getNetworkInfo returns null on devices without that network type, which falls
            // through to false.
            NetworkInfo mMobile = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobile != null)
                if (mMobile.isConnected())
                    return true;
        }
        return false;
    }

    public static boolean isConectionWifi(Context context) {
        ConnectivityManager connect = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connect != null) {
            // Unlike networkAvailable, this requires a completed connection; connecting is not
            // enough.
            NetworkInfo mWifi = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi != null)
                if (mWifi.isConnected())
                    return true;
        }
        return false;
    }

}
