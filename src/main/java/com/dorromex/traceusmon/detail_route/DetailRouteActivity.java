package com.dorromex.traceusmon.detail_route;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.detail_route.route_fragment.BasicRouteFragment;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.dorromex.traceusmon.main.TraceusMonitoresApplication;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;

import java.util.ArrayList;

/**
 * Hosts one route: BasicRouteFragment for a count-only route (travellers_disabled 1), RouteFragment
 * otherwise. The fragments drive the location tracking through activateGPS/disableGPS and tell the
 * travel and refresh rate that TrackerServices posts with. It also relays NFC tags to the scanner
 * dialogs (NfcReaderRelay) and what an external reader types to the route fragment.
 */
public class DetailRouteActivity extends BaseActivity {

    private Route mRoute;
    private boolean readingMode;
    private boolean recordingEmptyKm;
    /**
     * True while this screen's travel is the one being tracked.
     */
    private boolean gpsActive;
    private boolean serviceBound;
    private String mTravelId;
    private int mRefreshRate = Constants.DEFAULT_REFRESH_RATE;
    private DBHelper mDb;
    private NfcReaderRelay nfcReaderRelay;
    /** What the external reader has typed since its last Enter. */
    private final StringBuilder readerInput = new StringBuilder();

    /**
     * The binding only hands the stops to LocationUpdateService.onBind, which returns no binder.
     */
    private final ServiceConnection stopsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_route);

        mDb = new DBHelper(this);
        // The extra keys are the ones MainActivity.showRoute puts.
        mRoute = (Route) getIntent().getSerializableExtra("RouteSimple");
        readingMode = getIntent().getBooleanExtra("Modo lectura", false);
        mTravelId = mRoute.getTravelId();

        if (getSupportActionBar() != null) {
            configuratedActionbar(mRoute.getName());
        }

        // The fragments are retained, so a recreated activity finds its fragment already added.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (mRoute.getTravellers_disabled() == 1) {
                fragment = BasicRouteFragment.newInstance(mRoute, readingMode);
            } else {
                fragment = RouteFragment.newInstance(mRoute, readingMode);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_route_container, fragment)
                    .commit();
        }

        nfcReaderRelay = new NfcReaderRelay(this);
        nfcReaderRelay.register();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcReaderRelay.onResume();
    }

    @Override
    protected void onPause() {
        nfcReaderRelay.onPause();
        super.onPause();
    }

    /**
     * Tracking outlives the screen while the route is active; only the stops binding ends here.
     */
    @Override
    protected void onDestroy() {
        nfcReaderRelay.unregister();
        unbindStops();
        super.onDestroy();
    }

    /**
     * The fragments start some requests from the activity (enable NFC, create absence), so their
     * results come here and are handed to the route fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_route_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A keyboard-type QR/barcode reader types a traveller's reference and then Enter. While no
     * scanner dialog is on screen, the reference goes to the route fragment as a scan.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_route_container);
        if (TraceusMonitoresApplication.scannerEnabled || !(fragment instanceof RouteFragment)
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && readerInput.length() > 0) {
            String ref = readerInput.toString();
            readerInput.setLength(0);
            ((RouteFragment) fragment).sendQRScanned(ref);
            return true;
        }
        if (event.getUnicodeChar() != 0 && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            readerInput.append((char) event.getUnicodeChar());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While empty kilometres are being recorded the screen is left only through the fragment's
     * finish button.
     */
    @Override
    public void onBackPressed() {
        if (recordingEmptyKm) {
            Toast.makeText(this, getString(R.string.detail_route_recording_empty_km), Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Starts LocationUpdateService for this travel, unless it is already running, and hands it the
     * stops for the stop enter/exit events. Nothing is tracked in reading mode (another device
     * holds the travel) or without location permission (the location service could not start).
     */
    public void activateGPS(ArrayList<Stop> stops) {
        if (readingMode || !hasLocationPermission()) {
            return;
        }
        gpsActive = true;
        writeTrackingPrefs();
        if (!LocationUpdateService.isRouteStarted()) {
            Intent intent = new Intent(this, LocationUpdateService.class);
            intent.setAction(Constants.ACTION_START_SERVICE);
            intent.putExtra("refreshRate", mRefreshRate);
            intent.putExtra("travellers_disabled", mRoute.getTravellers_disabled());
            ContextCompat.startForegroundService(this, intent);
        }
        bindStops(stops);
    }

    /**
     * Stops the tracking when it belongs to this travel. A route that is not active must not stop
     * the tracking of another travel that is.
     */
    public void disableGPS() {
        unbindStops();
        boolean trackingThisTravel = LocationUpdateService.isRouteStarted()
                && mTravelId != null && mTravelId.equals(PreferencesTraceus.getPref(this, "travelId"));
        if (gpsActive || trackingThisTravel) {
            Intent intent = new Intent(this, LocationUpdateService.class);
            intent.setAction(Constants.ACTION_STOP_SERVICE);
            startService(intent);
        }
        gpsActive = false;
    }

    public void setTravelId(String travelId) {
        mTravelId = travelId;
        if (gpsActive) {
            writeTrackingPrefs();
        }
    }

    /**
     * Milliseconds between two location posts (Route.getRefreshRate).
     */
    public void setRefreshRate(int refreshRate) {
        mRefreshRate = refreshRate;
        if (gpsActive) {
            writeTrackingPrefs();
        }
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public void setRecordingEmptyKm(boolean recordingEmptyKm) {
        this.recordingEmptyKm = recordingEmptyKm;
    }

    /**
     * TrackerServices reads these three preferences on every pass.
     */
    private void writeTrackingPrefs() {
        PreferencesTraceus.writePref(this, "session_id", mDb.getObject("session_id"));
        PreferencesTraceus.writePref(this, "travelId", mTravelId);
        PreferencesTraceus.writePref(this, "refresh_rate", mRefreshRate);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A new binding makes LocationUpdateService.onBind read the current stops again.
     */
    private void bindStops(ArrayList<Stop> stops) {
        unbindStops();
        Intent intent = new Intent(this, LocationUpdateService.class);
        intent.putExtra("stops", stops);
        serviceBound = bindService(intent, stopsConnection, 0);
    }

    private void unbindStops() {
        if (serviceBound) {
            unbindService(stopsConnection);
            serviceBound = false;
        }
    }
}
