package com.dorromex.traceusmon.fcm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives the messaging token. No service takes the token on its own: it is kept in the cache (key Utils.KEY_TOKEN_GCM,
 * which Utils.getTokenGCM reads) and reaches the server with the next login.
 */
public class TokenRegiserService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        sendRegistrationToServer(this, token);
    }

    /** Stores the token; a later token replaces it. */
    public static void sendRegistrationToServer(Context context, String token) {
        new DBHelper(context).save(Utils.KEY_TOKEN_GCM, token);
    }
}
