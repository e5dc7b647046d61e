package com.dorromex.traceusmon.main;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

/**
 * The application. It starts Firebase and Picasso itself instead of relying on their manifest content providers.
 */
public class TraceusMonitoresApplication extends Application {

    /** True while a scanner fragment is on screen; the scanner fragments set and clear it. */
    public static boolean scannerEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Reads the options from the google-services string resources; returns the app when it already exists.
        FirebaseApp.initializeApp(this);
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // The singleton lives as long as the process, so an earlier Application may have set it.
        }
    }
}
