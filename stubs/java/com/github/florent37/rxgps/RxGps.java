package com.github.florent37.rxgps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Stand-in for the RxGps library (com.github.florent37:rxgps, not served by the registry): location updates as an
 * RxJava Observable, taken from the platform's LocationManager (GPS provider). Only the members the app calls are here.
 */
public class RxGps {

    /** Emitted when neither the fine nor the coarse location permission is granted. */
    public static class PermissionException extends Throwable {
        public PermissionException() {
            super("Location permission not granted");
        }
    }

    /** The app checks for this error; the platform provider used here never raises it. */
    public static class PlayServicesNotAvailableException extends Throwable {
    }

    private static final long DEFAULT_INTERVAL_MILLIS = 10000;

    private final Context context;
    private long intervalMillis = DEFAULT_INTERVAL_MILLIS;

    public RxGps(FragmentActivity activity) {
        this.context = activity.getApplicationContext();
    }

    /** Time between updates, in milliseconds. */
    public void setInterval(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * GPS location updates at the set interval, delivered on the main thread. Disposing the subscription removes
     * the updates. Errors: {@link PermissionException}.
     */
    public Observable<Location> locationLowPower() {
        return Observable.create(new ObservableOnSubscribe<Location>() {
            @SuppressLint("MissingPermission")
            @Override
            public void subscribe(final ObservableEmitter<Location> emitter) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    emitter.tryOnError(new PermissionException());
                    return;
                }
                final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (!emitter.isDisposed()) {
                            emitter.onNext(location);
                        }
                    }
                };
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        manager.removeUpdates(listener);
                    }
                });
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0, listener,
                        Looper.getMainLooper());
            }
        });
    }
}
