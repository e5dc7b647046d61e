package com.lorrira.library.seleredlibrary.device_information;

import android.content.Context;
import android.provider.Settings;

/**
 * Device information
 */

public class DeviceInformation {

    /**
     * The given context is held for as long as this object lives, so passing an Activity keeps it
     * reachable.
     */
    private final Context mContext;

    /**
     * Manage the device information functions.
     * @param context to get information of the application.
     */
    public DeviceInformation(Context context){
        this.mContext = context;
    }

    /**
     * Get the Id of the device.
     * @return
     *      the ID of the device.
     */
    public String getDeviceId(){
        // The value is read from Settings.Secure on every call and is not cached here.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


}
