/*
 * Runs a given task again and again on the main thread. The wrapping runnable calls the task and
 * then re-posts itself after the interval, so one start keeps the loop going by itself.
 * startUpdates and stopUpdates share the running flag, so repeated starts never stack a second
 * loop.
 */
package com.dorromex.traceusmon.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * This class is useful for doing something periodically, for example checking
 * the status of an AsyncTask, checking for location updates, etc
 **/
public class UIUpdater {

    public static UIUpdater mUiUpdater;
    private Handler mHandler;
    private Runnable mStatusChecker;
    private boolean running = false;
    private int updateInterval = 2000;

    public UIUpdater(final Runnable uiUpdater) {
        mHandler = new Handler(Looper.getMainLooper());
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                uiUpdater.run();
                mHandler.postDelayed(this, updateInterval);
            }
        };
    }

    public UIUpdater(final Runnable uiUpdater, int interval) {
        this(uiUpdater);
        this.updateInterval = interval;
    }

    public static UIUpdater getInstance(final Runnable uiUpdater, int interval) {
        // Only the first call's task and interval take effect; later arguments are ignored once
        // the shared instance exists.
        if (mUiUpdater == null) mUiUpdater = new UIUpdater(uiUpdater, interval);
        return mUiUpdater;
    }

    public synchronized void startUpdates() {
        if (!running) {
            running = true;
            // The first run happens at once on the calling thread; later runs happen on the main
            // looper.
            mStatusChecker.run();
        }
    }

    public synchronized void stopUpdates() {
        if (running) mHandler.removeCallbacks(mStatusChecker);
        running = false;
    }
}
