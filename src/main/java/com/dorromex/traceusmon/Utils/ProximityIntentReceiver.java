/*
 * Handles a broadcast whose boolean "entering" extra says whether an area was entered or left. It
 * logs the direction and shows a long Toast with the matching word.
 */
package com.dorromex.traceusmon.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class ProximityIntentReceiver extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 1000;
    private String bidId;
    public Context mcontext;

    public ProximityIntentReceiver() {
    }

    public ProximityIntentReceiver(String bidId) {
        this.bidId = bidId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = "entering";

        // A missing extra defaults to false, so it is reported as leaving. The key matches
        // LocationManager.KEY_PROXIMITY_ENTERING.
        Boolean entering = intent.getBooleanExtra(key, false);


            if (entering) {
                Log.d(getClass().getSimpleName(),"entering");
            } else {
                Log.d(getClass().getSimpleName(),"exiting");
            }

        sendNotification(context, entering ? " entrando " : " saliendo ");
    }


    public void sendNotification(Context context, String msg) {

        Toast.makeText(context, "Estás "+msg, Toast.LENGTH_LONG).show();
    }
}
