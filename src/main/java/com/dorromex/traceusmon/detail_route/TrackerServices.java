/*
 * Runs a background polling loop that, while a route is started, reads the current location from
 * LocationUpdateService, posts it as JSON over HTTPS, resends earlier failed posts and broadcasts
 * stop entry and exit events. Each pass rereads session, travel and refresh-rate preferences,
 * hands the location to the OnUpdateLocationOk callback, then sleeps refreshRate milliseconds.
 * sendData is the only network call: on failure it rebuilds a LocationUpdates from its own JSON
 * and queues it in a static list that the retry step drains. Stop detection reads and writes the
 * geofences and lastLocs maps of LocationUpdateService, keyed by travelId and stop id. The loop
 * stops once the task is cancelled or isExecuting is cleared.
 */
package com.dorromex.traceusmon.detail_route;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorromex.traceusmon.LocationUpdateService;

import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.LocationUpdates;
import com.dorromex.traceusmon.persintence.model.Stop;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServices extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "TrackerService";
    private final Context context;
    private boolean isExecuting;
    private String travelId;
    private String sessionId;
    /**
     * Holds the last location whose post succeeded.
     */
    private Location mLastLocation;
    public Location lastLocationEntered;
    /**
     * Updates waiting to be resent; the field is static, so this queue is shared by every
     * TrackerServices instance and outlives any single task.
     */
    private static final ArrayList<LocationUpdates> locationUpdates = new ArrayList<>();
    /**
     * Sleep between passes, in milliseconds as passed to Thread.sleep; it stays zero until the
     * first pass with a started route reads the preference.
     */
    private int refreshRate;
    /**
     * Defaults used when no module configuration is loaded: radius in metres, as compared with
     * Location.distanceTo, and speed in km/h, as produced by calculateSpeed.
     */
    private static final int DEFAULT_EVENT_STOP_RADIUS = 50;
    private static final int DEFAULT_EVENT_STOP_MAX_SPEED = 5;
    private OnUpdateLocationOk onUpdateLocationOk;
    private DBHelper mDb;
    /**
     * Parsed from the modules_config entry in the database; only the two-argument constructor
     * loads it, otherwise the stop defaults apply.
     */
    private Configuration moduleConfig;

    public void setOnUpdateLocationOk(OnUpdateLocationOk onUpdateLocationOk) {
        this.onUpdateLocationOk = onUpdateLocationOk;
    }

    /**
     * The configuration is read once here, so a later change to modules_config takes effect only
     * in a new task.
     */
    public TrackerServices(Context context, OnUpdateLocationOk onUpdateLocationOk) {
        this.context = context;
        this.isExecuting = true;
        this.onUpdateLocationOk = onUpdateLocationOk;

        this.mDb = new DBHelper(context);
        this.moduleConfig = ParserJson.parseConfiguration(mDb.getObject("modules_config"));
    }


    /**
     * Sets no callback, database or configuration; the callback must be given through
     * setOnUpdateLocationOk before execution, since each pass with a started route calls it.
     */
    public TrackerServices(Context context) {
        this.context = context;
        this.isExecuting = true;
    }



    @Override
    protected Void doInBackground(Void... params) {
        Location mLocation;

        Log.d(TAG, "Start Loop");
        // When the route is not started, a pass does nothing but sleep.
        while (isExecuting && !isCancelled()) {

            if (LocationUpdateService.isRouteStarted()) {
                // Preferences are reread on every pass so a new session, travel or refresh rate
                // takes effect without restarting the task.
                sessionId = PreferencesTraceus.getPref(context, "session_id");
                travelId = PreferencesTraceus.getPref(context, "travelId");
                refreshRate = PreferencesTraceus.getIntPref(context, "refresh_rate", Constants.DEFAULT_REFRESH_RATE);

                mLocation = LocationUpdateService.mLocation;

                Log.d(TAG, "Getting location = " + ((mLocation != null) ? "location obtenida" : "No hay location"));

                // The callback receives the location even when it is null, and before any upload.
                onUpdateLocationOk.onUpdateLocation(mLocation);

                if(mLocation != null) {
                    // Speed is in km/h; the same value is uploaded and compared with the stop
                    // thresholds.
                    double speed = calculateSpeed(mLocation);
                    String locationParams = ParamsJson.paramsUpdateLocation(sessionId, travelId,
                            mLocation.getLatitude(),
                            mLocation.getLongitude(),
                            speed,
                            Utils.formatDate(mLocation.getTime()),
                            Utils.getVersionApp(context));

                    Log.d(TAG, "Sending location");

                    // mLastLocation advances only when the post succeeds; a failed post is queued
                    // inside sendData instead.
                    if(sendData(locationParams)) {
                        mLastLocation = mLocation;
                    }

                    // Retry the updates that failed earlier
                    if(locationUpdates != null && locationUpdates.size() > 0) {
                        // Successes are collected first and removed after the loop, because
                        // removing from the list while a for-each walks it would throw
                        // ConcurrentModificationException.
                        ArrayList<LocationUpdates> uploaded = new ArrayList<>();
                        for (LocationUpdates locationUpdate : locationUpdates) {
                            String text = ParamsJson.paramsUpdateLocationErrors(
                                locationUpdate.getSessionId(),
                                locationUpdate.getTravelId(),
                                locationUpdate.getLatitude(),
                                locationUpdate.getLongitude(),
                                locationUpdate.getSpeed(),
                                locationUpdate.getLocationDate(),
                                Utils.getVersionApp(context));

                            if(sendData(text))
                                uploaded.add(locationUpdate);
                        }

                        for(LocationUpdates updated : uploaded) {
                            locationUpdates.remove(updated);
                        }
                    }

                    // Exceptions here are caught and printed so a bad stop entry does not end the
                    // loop.
                    try {
                        if (LocationUpdateService.stops != null && LocationUpdateService.stops.size() > 0) {
                            for (Stop stop : LocationUpdateService.stops) {
                                Location targetLocation = new Location("GPS");
                                targetLocation.setLatitude(stop.getLatitude());
                                targetLocation.setLongitude(stop.getLongitude());

                                float metros = targetLocation.distanceTo(mLocation);

                                int radius = DEFAULT_EVENT_STOP_RADIUS;
                                if(this.moduleConfig != null) {
                                    radius = this.moduleConfig.getEventStopRadius();
                                }

                                int maxSpeed = DEFAULT_EVENT_STOP_MAX_SPEED;
                                if(this.moduleConfig != null) {
                                    maxSpeed = this.moduleConfig.getEventStopMaxSpeed();
                                }


                                // Entered means within radius and at or below max speed. With the
                                // defaults, 30 m away at 4 km/h counts as entered; 30 m away at 8
                                // km/h does not.
                                if (metros <= radius && speed <= maxSpeed) {
                                    // The geofences key travelId_stopId makes onStopEntered fire
                                    // once per stop and travel; later qualifying passes only
                                    // refresh lastLocs. geofences keeps the key on exit, so a
                                    // re-entry sends no second onStopEntered.
                                    if (!LocationUpdateService.geofences.containsKey(travelId + "_" + stop.getId())) {
                                        LocationUpdateService.geofences.put(travelId + "_" + stop.getId(), stop);

                                        sendRouteEventBroadcast("onStopEntered", stop, mLocation, travelId);
                                    }
                                    LocationUpdateService.lastLocs.put(travelId + "_" + stop.getId(), mLocation);
                                } else {
                                    // Exit needs an entry already recorded in lastLocs and speed
                                    // at or above maxSpeed. With the defaults, 80 m away at 3 km/h
                                    // sends nothing and keeps the entry; at 20 km/h it removes the
                                    // key and sends onStopExited.
                                    if (LocationUpdateService.lastLocs.containsKey(travelId + "_" + stop.getId())) {
                                        if (speed >= maxSpeed) {
                                            LocationUpdateService.lastLocs.remove(travelId + "_" + stop.getId());

                                            sendRouteEventBroadcast("onStopExited", stop, mLocation, travelId);
                                        }
                                    }
                                }

                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }

                }
            }

            try {
                // Thread.interrupted clears the interrupt flag; an interrupted sleep is only
                // printed, and the loop then checks cancellation again.
                if(!Thread.interrupted()) {
                    Thread.sleep(refreshRate);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts text as the request body to the update-location endpoint and returns true once the
     * response body is read; any exception makes it return false.
     */
    private boolean sendData(String text) {
        JSONObject jsonInfo = null;
        try {
            jsonInfo = new JSONObject(text);
            URL url = new URL(Services.getBaseURL(context, Services.UPDATE_LOCATION));
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            // The body is written and its streams closed before connect and getInputStream, which
            // send the request and wait for the reply.
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(text);
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            //get the returned data from the server
            InputStream in = urlConnection.getInputStream();
            // An HTTP error status makes getInputStream throw, so it counts as a failure and lands
            // in the catch below.
            StringBuffer sb = new StringBuffer();
            String readerLine;
            BufferedReader br;

            if (in != null) {
                br = new BufferedReader(new InputStreamReader(in));
                while ((readerLine = br.readLine()) != null) {
                    readerLine += "\n";
                    sb.append(readerLine);
                }
                if (sb.length() == 0) {
                    Log.d(TAG, "Send location" + sb);
                }
            }
            return true;
        } catch (Exception e) {
            // Keep the failed update so it is sent again on the next loop
            if(!jsonInfo.has("loc_update_error")) {
                Log.e(TAG, e.getMessage());
                LocationUpdates locationUpdate = new LocationUpdates();
                locationUpdate.setSessionId(sessionId);
                locationUpdate.setTravelId(travelId);
                try {
                    // The payload must carry latitude, longitude, velocity and location_date; if
                    // any is missing, JSONException is printed and nothing is queued.
                    double latitude = jsonInfo.getDouble("latitude");
                    double longitude = jsonInfo.getDouble("longitude");
                    double speed = jsonInfo.getDouble("velocity");
                    String date = jsonInfo.getString("location_date");

                    locationUpdate.setLatitude(latitude);
                    locationUpdate.setLongitude(longitude);
                    locationUpdate.setSpeed(speed);
                    locationUpdate.setLocationDate(date);

                    locationUpdates.add(locationUpdate);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * The broadcast action is the event name, so receivers register for onStopEntered or
     * onStopExited to get the stop, coordinates and travel id.
     */
    public void sendRouteEventBroadcast(String routeEvent, Stop stop, Location location, String travelId) {
        Intent intent = new Intent(routeEvent);
        intent.putExtra("stop", stop);
        intent.putExtra("latitude", location.getLatitude());
        intent.putExtra("longitude", location.getLongitude());
        intent.putExtra("travelId", travelId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // m/s to km/h
    private double calculateSpeed(Location location) {
        // Example: 5 m/s gives 5 * 3600 / 1000 = 18 km/h.
        return (location.getSpeed() * 3600) / 1000;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371,000 m. Example: two
     * points 0.001 degrees of latitude apart on one meridian give about 111 m.
     */
    private static Double distance(Location source, Location destine) {

        int R = 6371000; // em m

        Double dLat = toRad(destine.getLatitude() - source.getLatitude());
        Double dLon = toRad(destine.getLongitude() - source.getLongitude());

        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2)
                * Math.cos(toRad(source.getLatitude())) * Math.cos(toRad(destine.getLatitude()));
        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }

    private static double toRad(Double value) {
        // Example: 180 degrees gives π.
        return value * Math.PI / 180;
    }


    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls this on the main thread after doInBackground returns when the task was
        // cancelled.
        this.isExecuting = false;
    }

    /**
     * Called from the background thread on each pass with a started route, possibly with null;
     * implementers must move to the main thread before touching views.
     */
    public interface OnUpdateLocationOk {
        void onUpdateLocation(Location location);
    }
}
