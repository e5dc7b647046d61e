/*
 * Runs the foreground service that tracks the device's location while a route is in progress. Each
 * start command first posts the ongoing notification. A start action then launches a
 * TrackerServices task whose updates refresh that notification, while a stop action takes the
 * service out of the foreground and stops it. Every command also registers a receiver for
 * "PUBLISH_NOTIFICATION_TEXT" and asks the fused provider for updates, keeping the best fix in the
 * static mLocation. Other classes share mLocation, routeStarted, mRefreshRate and count through
 * the class itself, and onDestroy releases the updates, the receiver and the task.
 */
package com.dorromex.traceusmon;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.detail_route.TrackerServices;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Stop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class LocationUpdateService extends Service {

    /**
     * startForeground, publishNotification and onDestroy all use this one id, so each update
     * replaces the ongoing notification instead of adding a new one.
     */
    public static final int NOTIFICATION_ID = 1001;
    public static HashMap<String, Stop> geofences = new HashMap<>();
    public static HashMap<String, Location> lastLocs = new HashMap<>();
    public static ArrayList<Stop> stops;
    private static final String LOG_TAG = "TrackerRealService";
    private static final int LOCATION_INTERVAL = 1000 * 10;
    /**
     * Private and only ever set to true, so within a process only the first location callback
     * publishes a notification.
     */
    private static boolean isLocate = false;
    /**
     * Time window in milliseconds that isBetterLocation uses to call a fix significantly newer or
     * older.
     */
    private static final int FIVE_SECONDS = 5 * 1000;
    private static boolean routeStarted = false;
    /**
     * Best fix so far and the baseline for isBetterLocation; the stop action clears it, so the
     * next fix received afterwards is accepted unconditionally.
     */
    public static Location mLocation;
    LocationRequest locationRequest;
    NotificationManager mNotificationManager;
    /**
     * Passed to setInterval as milliseconds and halved for the fastest interval; a value of 0
     * makes onStartCommand read the stored preference instead.
     */
    public static int mRefreshRate;
    private DBHelper mDb;
    TrackerServices mTrackerService;
    private boolean isTravellersDisabled = false;
    /**
     * Incremented by every publishNotification and shown as the "(n)" prefix; reset to 0 by each
     * start action.
     */
    public static int count = 0;
    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public static boolean isLocate() {
        return isLocate;
    }

    FusedLocationProviderClient fusedLocationProviderClient;
    LocationCallback mLocationCallback;

    /**
     * If the broadcast carries no "location" extra, publishNotification receives null and shows
     * the no-coordinates text.
     */
    public BroadcastReceiver notificationTextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            publishNotification(location);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // mNotificationManager must be assigned before this call, which dereferences it. From O the
        // channel must exist before startForeground posts its notification on it.
        createNotificationChannel();
        // startForeground runs next on every start command, including a stop request, so the
        // notification is up before any later step can fail; from Q the location service type is
        // declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, getNotification(getString(R.string.updating_location_no_coordinates)), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, getNotification(getString(R.string.updating_location_no_coordinates)));
        }

        // The helper is needed below to read the configured GPS priority for the request.
        mDb = new DBHelper(getApplicationContext());
        // Set even for a stop command; only onDestroy or setRouteStarted clear it.
        routeStarted = true;
        // A START_STICKY restart delivers a null intent, so neither branch runs and only the
        // location request below is rebuilt.
        if (intent != null && intent.getAction().equals(Constants.ACTION_START_SERVICE)) {
            // Defaults to 20 when the caller omits the extra.
            mRefreshRate = intent.getIntExtra("refreshRate", 20);
            isTravellersDisabled = intent.getIntExtra("travellers_disabled", 0) == 1;

            Log.i(LOG_TAG, "Received Start Foreground Intent ");
            count = 0;
            // Only one tracker task runs at a time: a repeated start action keeps the running
            // task, and a new one is created only after the old one was cancelled.
            if (mTrackerService == null || mTrackerService.isCancelled()) {
                mTrackerService = new TrackerServices(this, new TrackerServices.OnUpdateLocationOk() {
                    @Override
                    public void onUpdateLocation(Location location) {
                        publishNotification(location);
                    }
                });
                // The thread-pool executor lets this long-running task proceed in parallel instead
                // of waiting behind other AsyncTasks on the default serial executor.
                mTrackerService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (intent != null && intent.getAction().equals(Constants.ACTION_STOP_SERVICE)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Passing true removes the notification together with the foreground state.
            stopForeground(true);
            stopSelf();
            mLocation = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            getApplicationContext().registerReceiver(notificationTextReceiver, new IntentFilter("PUBLISH_NOTIFICATION_TEXT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(notificationTextReceiver, new IntentFilter("PUBLISH_NOTIFICATION_TEXT"));
        }
        // A repeated start command registers a new callback below, so the earlier one stops first.
        if (mLocationCallback != null) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(LocationUpdateService.this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(mDb.getPriorityConfigGps());
        // After a START_STICKY restart in a new process the static rate is still 0; the travel's
        // stored rate, which TrackerServices also reads, applies then.
        if (mRefreshRate == 0) {
            mRefreshRate = PreferencesTraceus.getIntPref(this, "refresh_rate", Constants.DEFAULT_REFRESH_RATE);
        }
        // Example: with mRefreshRate 10000 the request asks for a fix every 10 s, accepts one as
        // often as every 5 s, and only after 15 m of movement.
        locationRequest.setInterval(mRefreshRate);
        locationRequest.setFastestInterval(mRefreshRate / 2);
        locationRequest.setSmallestDisplacement(15);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    Location newLocation = locationResult.getLastLocation();
                    // getLastLocation gives the newest fix in the batch; a fix that is rejected
                    // still counts as a result for the isLocate step below.
                    if (isBetterLocation(newLocation, mLocation)) {
                        mLocation = newLocation;
                        // The fix goes out only as a local broadcast with the "location" extra, so
                        // other apps don't receive it.
                        if (isTravellersDisabled) {
                            Intent intent = new Intent("com.batonroute.location_changed");
                            intent.putExtra("location", mLocation);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                    // After this first notification, later ones come from the tracker task and the
                    // receiver.
                    if (!isLocate) {
                        publishNotification(mLocation);
                    }
                    isLocate = true;
                }
            }
        };
        // If any of the checks fails, no updates are requested, but the service keeps running in
        // the foreground.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkBackgroundLocation()) {
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
        // START_STICKY makes the system recreate the service with a null intent after it is
        // killed.
        return START_STICKY;

    }

    /**
     * The checks run in order: the age test decides first, and accuracy is weighed only within ±5
     * s. Example: current fix at t=0 with 10 m accuracy, new fix at t=3000 with 30 m from the same
     * provider. It is not significantly newer and is less accurate, but it is newer, less than 200
     * m worse and from the same provider, so the method returns true. From another provider it
     * would return false. Any fix at t=6000 wins regardless of accuracy.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // Una nueva ubicación es siempre mejor que ninguna ubicación
            return true;
        }

        // Comprueba cuánto tiempo ha pasado desde la ubicación actual a la más reciente.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > FIVE_SECONDS;
        boolean isSignificantlyOlder = timeDelta < -FIVE_SECONDS;
        boolean isNewer = timeDelta > 0;

        // Si la nueva ubicación es más de cinco segundos más reciente, es mejor.
        if (isSignificantlyNewer) {
            return true;
            // Si la nueva ubicación es más de cinco segundos más antigua, se descarta.
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Compruebe si la nueva ubicación es más o menos precisa
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Comprueba si el proveedor actual y el proveedor anterior coinciden
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determina si es una ubicación mejor
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Compruebe si los dos proveedores son iguales
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe: two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * From API 34 this checks the foreground-service location permission, and from API 29 to 33
     * the background location permission. Below API 29 there is no separate permission, so it
     * returns true.
     */
    public boolean checkBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int permissionCheck =
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE_LOCATION);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionCheck =
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Builds text such as "(3) 14:05:09 | Coordenadas válidas: " followed by the rounded latitude
     * and longitude. Posting under NOTIFICATION_ID updates the foreground notification in place.
     */
    public void publishNotification(Location location) {

        Calendar calendar = Calendar.getInstance();
        // The counter advances even when the location is null.
        count++;
        String time= sdf.format(calendar.getTime());
        Notification notification;
        String coordinates="";
        if (location != null) {
            coordinates = "Coordenadas válidas: " + Utils.round(location.getLatitude()) + "," + Utils.round(location.getLongitude());
            notification = getNotification("("+ count +") "+ time+" | "+coordinates);
        } else {
            coordinates = "Sin coordenadas válidas";
            notification = getNotification("("+ count +") "+ time+" "+" | "+coordinates);
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("TRACEUS_BUS", getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Used both by startForeground and by every publishNotification. From API 26 the builder must
     * use the channel id "TRACEUS_BUS", which createNotificationChannel and publishNotification
     * create.
     */
    private Notification getNotification(String text) {
        String title = getString(R.string.updating_location);
        PendingIntent intentMain;

        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there. Tapping the notification opens MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentMain = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            intentMain = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_ONE_SHOT);
        }

        Bitmap notificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.map_icon_bus_0);
        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, "TRACEUS_BUS");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setVibrate(new long[]{0});
        return builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.appbar_gps_on_0).setContentIntent(intentMain).build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is null when no start command ever ran, so there are no updates to remove.
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }

        // Unregistering a receiver that is not registered throws, so the call is guarded and only
        // logs the failure.
        try {
            if (notificationTextReceiver != null) {
                getApplicationContext().unregisterReceiver(notificationTextReceiver);
            }
        } catch (Exception e) {
            Log.e("LocationUpdate", "Error al desregistrar NotificationTextReceiver", e);
        }
        routeStarted = false;
        // The notification is cancelled only inside this block, that is, only when a tracker task
        // was created.
        if (mTrackerService != null) {
            mTrackerService.cancel(true);
            mTrackerService.isCancelled();

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("TRACEUS_BUS", getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mNotificationManager.createNotificationChannel(channel);
            }
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Stores the "stops" list from the binding intent in the static field. Returning null
        // gives binding clients no interface, so the call serves only to hand over the list.
        stops = (ArrayList<Stop>) intent.getSerializableExtra("stops");

        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder in getNotification takes
        // no channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("TRACEUS_BUS", getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    public static boolean isRouteStarted() {
        return routeStarted;
    }

    public static void setRouteStarted(boolean routeStarted) {
        LocationUpdateService.routeStarted = routeStarted;
    }
}
