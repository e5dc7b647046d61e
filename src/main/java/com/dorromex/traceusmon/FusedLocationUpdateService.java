/*
 * Runs a foreground location service that subscribes to fused location updates and keeps one
 * ongoing notification (id 1001) showing a counter, the time and rounded coordinates. A start
 * action launches a TrackerServices background task. That task's location callback, the first
 * fused fix and broadcasts sent to "PUBLISH_NOTIFICATION_TEXT" all go through publishNotification,
 * which rewrites the same notification. The latest fix, the route-started flag and the counter
 * live in static fields, so other classes can read them without binding. onDestroy removes the
 * location callback, unregisters the receiver, cancels the task and clears the notification.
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

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.detail_route.TrackerServices;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Stop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FusedLocationUpdateService extends Service {

    private static final String LOG_TAG = "TrackerRealService";
    /**
     * Filled only by onBind from the serializable "stops" extra, so it is null until something
     * binds.
     */
    public static ArrayList<Stop> stops;
    public static final int NOTIFICATION_ID = 1001;
    /**
     * Latest fix from the fused callback, kept static so other classes can read it while the
     * service runs.
     */
    public static Location mLocation;
    public static HashMap<String, Stop> geofences = new HashMap<>();
    public static HashMap<String, Location> lastLocs = new HashMap<>();
    private static final int LOCATION_INTERVAL = 10*1000;
    /**
     * Turns true on the first fused result, and nothing in this class resets it. After that, only
     * the tracker task and the broadcast receiver change the notification text.
     */
    private static boolean isLocate = false;
    /**
     * Read from the "refreshRate" extra, or 20 when the extra is missing. A null intent from a
     * sticky restart keeps the previous value.
     */
    public static int mRefreshRate;
    /**
     * Set true by every start command and false by onDestroy. It is exposed through the static
     * getter and setter at the end of the class.
     */
    private static boolean routeStarted= false;
    /**
     * Shown as "(n)" in each notification, incremented per publish and reset to 0 by a start
     * action.
     */
    public static int count=0;

    private DBHelper mDb;

    public static boolean isLocate() {
        return isLocate;
    }
    NotificationManager mNotificationManager;

    /**
     * At most one tracker task is started per service. A new one is created only when none exists
     * or the previous one was cancelled.
     */
    TrackerServices mTrackerService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new DBHelper is created on every start command. It supplies the GPS priority used
        // below.
        mDb = new DBHelper(getApplicationContext());

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The system redelivers a null intent when it restarts a START_STICKY service, so every
        // intent access is guarded.
        if (intent != null) {
            mRefreshRate = intent.getIntExtra("refreshRate", 20);
        }
        // On O and later the "TRACEUS_BUS" channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel();
        routeStarted = true;;
        // Si recibo órdenes de parar o iniciar el servicio, lo hago
        if (intent != null && intent.getAction().equals(Constants.ACTION_START_SERVICE)) {
            Log.i(LOG_TAG, "Received Start Foreground Intent ");
            // Restarting numbering here makes the first message after a start show "(1)".
            count=0;
            // A repeated start action while the task is still running keeps the existing task
            // rather than running two.
            if(mTrackerService == null || mTrackerService.isCancelled()) {
                mTrackerService = new TrackerServices(this, new TrackerServices.OnUpdateLocationOk() {
                    @Override
                    public void onUpdateLocation(Location location) {
                        publishNotification(location);
                    }
                });
                // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
                // queueing it on the default serial executor.
                mTrackerService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (intent != null && intent.getAction().equals(Constants.ACTION_STOP_SERVICE)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }

        // Creamos la notificación y ponemos este servicio en primer plano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the location foreground service type is passed explicitly. The receiver is
            // registered as not exported, so only this app's broadcasts reach it.
            startForeground(NOTIFICATION_ID, getNotification(getString(R.string.updating_location_no_coordinates)), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            getApplicationContext().registerReceiver(notificationTextReceiver, new IntentFilter("PUBLISH_NOTIFICATION_TEXT"),Context.RECEIVER_NOT_EXPORTED );
        }else{
            startForeground(NOTIFICATION_ID, getNotification(getString(R.string.updating_location_no_coordinates)));
            getApplicationContext().registerReceiver(notificationTextReceiver, new IntentFilter("PUBLISH_NOTIFICATION_TEXT"));
        }

        //FUSED_LOCATION_CLIENT
        // A repeated start command registers a new callback below, so the earlier one stops first.
        if (mLocationCallback != null) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        locationRequest = new LocationRequest();


        // Accuracy priority comes from the stored configuration rather than a fixed value.
        locationRequest.setPriority(mDb.getPriorityConfigGps());
        locationRequest.setInterval(5);
        locationRequest.setFastestInterval(2);
        // Fixes are delivered only after the device has moved at least 10 metres.
        locationRequest.setSmallestDisplacement(10f);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if (locationResult != null) {
                    // getLastLocation is the most recent fix in the delivered batch.
                    mLocation = locationResult.getLastLocation();
                    Log.d("LocationUpdateService", "Location changed: " + mLocation);
                    if (!isLocate) {
                        publishNotification(mLocation);
                    }
                    isLocate=true;

                }
            }
        };

        // Updates are requested only when fine and coarse location are granted and
        // checkBackgroundLocation passes. Otherwise no callback is registered, and the
        // notification keeps its "no coordinates" text.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkBackgroundLocation()) {
            // onStartCommand runs on the main thread, so myLooper delivers fused callbacks on the
            // main looper.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }

        return START_STICKY; // Si el sistema mata el servicio, lo vuelve a crear
    }

    /**
     * On API 34 and later this checks the location foreground-service permission. On 29 to 33 it
     * checks background location, and older releases pass because neither permission exists there.
     */
    public boolean checkBackgroundLocation() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            return ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Builds "(count) HH:mm:ss | ..." text. For example, the third call at 14:05:09 with a fix
     * gives "(3) 14:05:09 | Coordenadas válidas: " plus the rounded latitude and longitude. A null
     * location gives the "Sin coordenadas válidas" form instead.
     */
    public void publishNotification(Location location) {
        Calendar c = Calendar.getInstance();
        // The counter is incremented before the text is built, so the first message after a reset
        // shows 1.
        count++;
        String currentTime = sdf.format(c.getTime());
        String msgNoCoordinates =    "(" + count + ")" + " " + currentTime + "  | Sin coordenadas válidas" ;
        String msgNotification = location != null
                ? "(" + count + ")" + " " + currentTime + " | " + "Coordenadas válidas:" + " " + Utils.round(location.getLatitude()) + "," + Utils.round(location.getLongitude())
                : msgNoCoordinates;
        Notification notification = getNotification(msgNotification);
        String NOTIFICATION_CHANNEL_ID = "TRACEUS_BUS";
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose id already exists does not replace its importance, so
            // repeating this on every publish is harmless.
            mNotificationManager.createNotificationChannel(channel);
        }
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a new one.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Builds the notification on the "TRACEUS_BUS" channel with the shared title. Tapping it opens
     * MainActivity.
     */
    private Notification getNotification(String message) {
        Notification.Builder builder;

        String title = getString(R.string.updating_location);

        PendingIntent pendingIntent = null;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // From S a PendingIntent must declare its mutability, or getActivity throws.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.map_icon_bus_0);

        String NOTIFICATION_CHANNEL_ID = "TRACEUS_BUS";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one created in createNotificationChannel, or the
            // notification has no channel on O and later.
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder
                .setVibrate(new long[]{0})
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.appbar_gps_on_0)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    private final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    FusedLocationProviderClient fusedLocationProviderClient;
    LocationCallback mLocationCallback;
    LocationRequest locationRequest;

    /**
     * Expects a Parcelable "location" extra. A broadcast without it yields null, which publishes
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
    public void onDestroy() {
        super.onDestroy();

        if (fusedLocationProviderClient != null) {
            // Stops the fused callback first, so no fix arrives after the service is torn down.
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }

        getApplicationContext().unregisterReceiver(notificationTextReceiver);
        routeStarted = false;

        if (mTrackerService != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            mTrackerService.cancel(true);
            mTrackerService.isCancelled();
            // quitamos la notificación
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String NOTIFICATION_CHANNEL_ID = "TRACEUS_BUS";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.

                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                mNotificationManager.createNotificationChannel(channel);
            }

            // The notification is removed only when a tracker task exists, that is, after at least
            // one start action.
            mNotificationManager.cancel(NOTIFICATION_ID);
        }


    }

    /**
     * Binding only stores the stop list; returning null gives clients no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        stops = (ArrayList<Stop>) intent.getSerializableExtra("stops");
        return null;
    }

    /**
     * Channel creation is needed only on O and later. Its id is shared with getNotification and
     * publishNotification.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("TRACEUS_BUS", getString(R.string.updating_location), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    //*************Getters and Setters of routeStarted variable
    public static boolean isRouteStarted() {
        return routeStarted;
    }

    public static void setRouteStarted(boolean routeStarted) {
        // Another class can change the flag here; the next start command sets it to true again,
        // and onDestroy sets it to false.
        FusedLocationUpdateService.routeStarted = routeStarted;

    }
    //**********************************************************
}
