package com.github.florent37.rxgps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * Stand-in for the RxGps library (com.github.florent37:rxgps, not served by the registry): location updates as an
 * RxJava Observable, handed on to play-services-location's FusedLocationProviderClient (served). Only the members
 * the app calls are here.
 */
public class RxGps {

    /** Emitted when neither the fine nor the coarse location permission is granted. */
    public static class PermissionException extends Throwable {
        public PermissionException() {
            super("Location permission not granted");
        }
    }

    /** Emitted when GoogleApiAvailability reports that Google Play services cannot be used. */
    public static class PlayServicesNotAvailableException extends Throwable {
        public PlayServicesNotAvailableException(int connectionResult) {
            super("Google Play services not available: " + connectionResult);
        }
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
     * Low-power location updates at the set interval, delivered on the main thread. Disposing the subscription
     * removes the updates. Errors: {@link PermissionException}, {@link PlayServicesNotAvailableException}, or the
     * failure of the location request itself.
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
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (availability != ConnectionResult.SUCCESS) {
                    emitter.tryOnError(new PlayServicesNotAvailableException(availability));
                    return;
                }

                final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
                LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_LOW_POWER, intervalMillis)
                        .build();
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
                        client.removeLocationUpdates(listener);
                    }
                });
                client.requestLocationUpdates(request, listener, Looper.getMainLooper())
                        .addOnFailureListener(e -> emitter.tryOnError(e));
            }
        });
    }
}
