package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

public class NfcUtils {

    /**
     * True when the device has an NFC reader, on or off.
     */
    public static boolean hasNfc(Activity activity) {
        return NfcAdapter.getDefaultAdapter(activity) != null;
    }

    public static boolean nfcIsEnabled(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens the system NFC settings; the activity gets requestCode back when the user returns.
     */
    public static void enableNfc(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_NFC_SETTINGS), requestCode);
    }
}
