/*
 * Shows one travel of a route as a vertical list of stops. The driver can activate or deactivate
 * it, send each stop as done, set the day's plate and driver, and, when enabled, time a delay and
 * record empty kilometres after finishing. The route comes from the fragment arguments, is
 * replaced by the JSON cached in DBHelper under its travel id, and is then downloaded again.
 * Replies from downloadRoute, updateRoute and the send button that parse into a Route are saved
 * under their travel id, assigned to the static mRoute and redrawn by loadData. loadData marks the
 * first undated stop as current and keeps its views in id-keyed maps, which the location receiver
 * uses to open the travellers dialog and to click the send button.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.florent37.rxgps.RxGps;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseFragment;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.DialogsTraceus;
import com.dorromex.traceusmon.Utils.NavigationCallBack;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.camera.SimpleScannerFragment;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.StopUpdate;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.RouteSimple;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.StudentState;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the IBusPlate target of the plate dialog and the ITravel host for stop sending.
 * Several paths cast getActivity() to DetailRouteActivity, so the fragment must be hosted by that
 * activity.
 */
public class BasicRouteFragment extends BaseFragment implements IBusPlate, ITravel {


    interface OnDestroyCallback {
        void destroy();
    }

    private ITravel iTravel;
    /**
     * Shared dialog used by the per-stop send button and by the empty-km finish button.
     * updateRoute, downloadRoute, sendBusPlate and updateStopLocation each build their own local
     * dialog that shadows this field.
     */
    ProgressDialog pDialog;
    @BindView(R.id.main_text_demo)
    TextView tvDemo;
    @BindView(R.id.detail_route_map)
    ImageButton route_map;
    @BindView(R.id.detail_route_state_route)
    LinearLayout lyChangeState;
    @BindView(R.id.detail_route_textView_state)
    TextView tvState;
    @BindView(R.id.route_name)
    TextView routeName;
    @BindView(R.id.route_icon)
    ImageView routeIcon;
    @BindView(R.id.layout_plate)
    LinearLayout llPlate;
    @BindView(R.id.detail_route_layout_state)
    LinearLayout lyState;
    @BindView(R.id.total_places)
    TextView totalPlaces;
    @BindView(R.id.travellers_count)
    TextView travellersCount;
    @BindView(R.id.stopsLayout)
    LinearLayout stopsLayout;
    @BindView(R.id.scrollStops)
    ScrollView scrollStops;
    //para el resumen de plazas
    @BindView(R.id.resume_places)
    RelativeLayout resume_places;

    //Tiempos
    @BindView(R.id.layoutEmptyKm)
    RelativeLayout layoutEmptyKm;
    @BindView(R.id.finish_record_empty_km)
    Button finishRecordEmptyKm;
    @BindView(R.id.free_places)
    TextView freePlaces;
    @BindView(R.id.empty_km)
    TextView emptyKm;
    @BindView(R.id.empt_time)
    TextView emptyTime;
    @BindView(R.id.reset_route)
    Button reset_route;

    @BindView(R.id.driver_name)
    TextView tvDriverName;
    @BindView(R.id.text_plate)
    TextView tvPlate;
    @BindView(R.id.background_route)
    RelativeLayout mRootBackground;

    View view;
    /**
     * True while a TRAVEL_LOCKED request is in flight; the state button refuses clicks until
     * onSuccess or onFailure clears it.
     */
    private boolean sendingIsLockedRequest = false;
    /**
     * Formats metres and kilometres with at most two decimals, for example 123.456 gives "123.46"
     * and 1200.0 gives "1200".
     */
    DecimalFormat formateador = new DecimalFormat("####.##");
    /**
     * Stop ids whose radius the vehicle has entered and not yet left; only true is ever stored, so
     * presence alone is the mark.
     */
    private final HashMap<Integer, Boolean> visitedStops = new HashMap<>();
    /**
     * Travellers-count TextView of the current stop, keyed by stop id, so the location receiver
     * can open its dialog with performClick.
     */
    private final HashMap<Integer, TextView> actionNumbersStops = new HashMap<>();
    /**
     * Send button of the current stop by stop id; clicked by the location receiver once the
     * vehicle leaves a visited stop.
     */
    private final HashMap<Integer, View> actionSendStops = new HashMap<>();
    /**
     * Distance label of the current stop by stop id, rewritten on each location broadcast.
     */
    private final HashMap<Integer, TextView> distancesStopsView = new HashMap<>();


    /**
     * When false the state button shows an explanatory dialog instead of changing state.
     */
    boolean canChangeState = true;

    @BindView(R.id.chronometer_route)
    Chronometer mChronometer;

    @BindView(R.id.button_chronometer_play_pause)
    TextView mButtonPlayPauseChronometer;
    @BindView(R.id.button_chronometer_reset)
    TextView mButtonResetChronometer;

    @BindView(R.id.layout_chrono)
    LinearLayout layout_chrono;
    /**
     * Together with mPauseOffsetChronometer this lets the delay chronometer resume from where it
     * was paused instead of from zero.
     */
    private boolean mRunningChronometer = false;
    private long mPauseOffsetChronometer;
    /**
     * Fixed to -1 by the only constructor.
     */
    private final int nextStop;
    /**
     * Copied from the route's stop selector mode each time loadData runs.
     */
    private boolean stopSelectionMode = false;

    //Modo lectura
    private boolean readingMode;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 102;
    private static final int REQUEST_CODE_ENABLE_NFC = 103;
    private static final int REQUEST_CODE_CREATE_ABSENCE = 104;


    private SimpleScannerFragment qrCameraQRDialog;

    AlertDialog dialogRemaining = null;

    public static HashMap<String, Student> attachedStudent;
    /**
     * Static so that the static addStudentState can reach the database; it is only set in
     * onCreateView, so addStudentState needs a view to have been created first.
     */
    private static DBHelper mDb;
    //ruta cargada en cada momento
    private static Route mRoute;
    /**
     * Running distance in metres of the empty-km recording, built up by updateUI and converted to
     * kilometres when sent.
     */
    double totalDistance = 0;
    /**
     * Milliseconds measured by the chronometer between the start of empty-km recording and the
     * finish button press.
     */
    long emptyKmTime = 0;
    /**
     * Kept GPS points of the empty-km recording; the last entry is the reference for the next
     * distance step.
     */
    ArrayList<LatLng> coords;

    ArrayList<RetrySendStop> retries;
    /**
     * Thread scheduler the RxGps subscription runs on; shut down by the finish button.
     */
    Scheduler scheduler;
    /**
     * RxGps subscription for empty-km recording; disposed by the finish button and again in
     * onDestroy if set.
     */
    Disposable emptyKmUpdates;

    /**
     * nextStop is final, so the no-argument constructor the framework uses must assign it here.
     */
    public BasicRouteFragment() {
        nextStop = -1;
    }

    /**
     * Packs the route and the read-only flag into the arguments bundle so they survive recreation;
     * onCreateView reads both keys back.
     */
    public static Fragment newInstance(RouteSimple routeSimple, boolean readMode) {
        BasicRouteFragment fragment = new BasicRouteFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("RouteSimple", routeSimple);
        arguments.putBoolean("Modo lectura", readMode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as the visited-stop map and chronometer offset
        // across configuration changes.
        setRetainInstance(true);

        // Both local receivers are registered here and unregistered in onDestroy, so they stay
        // live across view recreation.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(sendRouteStopBroadcastReceiver, new IntentFilter("sendRouteStopEvent"));
        //Registramos el receiver del broadcast para fichar
        registerAutosendReceiver();
    }

    @Override
    public void onDestroy() {
        //cancelamos el resto de receptores de broadcast
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sendRouteStopBroadcastReceiver);
        // Matches the registration done in registerAutosendReceiver from onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationChangeReceiver);

        // Asks the server to release the travel; lockorUnlockTravel does nothing in reading mode.
        lockorUnlockTravel(mRoute, Services.UNLOCK_TRAVEL);
        if (emptyKmUpdates != null) {
            emptyKmUpdates.dispose();
        }
        // The unlock post is asynchronous; this holds teardown for 500 ms after it is queued, and
        // an interrupt simply ends the wait early.
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.basic_route_fragment, container, false);
        // Binds every @BindView field to the new view, so the views must not be touched before
        // this line.
        ButterKnife.bind(this, view);

        pDialog = new ProgressDialog(getActivity());

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // Database and module configuration are reloaded on every view creation; when no
        // "modules_config" entry exists a default Configuration is used.
        mDb = new DBHelper(getActivity());

        if (mDb.getObject("modules_config") != null) {
            moduleConfig = ParserJson.parseConfiguration(getActivity(), mDb.getObject("modules_config"));
        } else {
            moduleConfig = new Configuration();
        }

        // The object stored by newInstance under "RouteSimple" is read back as a Route, and
        // readingMode comes from the same bundle.
        mRoute = (Route) getArguments().getSerializable("RouteSimple");
        readingMode = getArguments().getBoolean("Modo lectura");

        routeName.setText(mRoute.getName());
        showIcon(routeName, mRoute.getState(), mRoute.getType(), mRoute.getTransport_type());


        // With a travel id, the full route cached by an earlier reply replaces the argument route
        // and is drawn at once, before the network answers.
        if (mRoute.getTravelId() != null && !mRoute.getTravelId().isEmpty()) {
            //cargamos la ruta completa guardada para este viaje
            String stringJson = mDb.getObject(mRoute.getTravelId());
            if (stringJson != null) {
                Route route = ParserJson.parserRoute(getActivity(), stringJson);
                mRoute = route;

                if (route != null) {
                    loadData(route);
                }
            }
        }
        // Always refreshes from the server; the reply overwrites the cached route and redraws the
        // list.
        downloadRoute();

        // The plate row only shows for transport type 1, or when no route is loaded.
        if (mRoute != null && (mRoute.getTransport_type() != 1)) {
            llPlate.setVisibility(View.GONE);
            tvPlate.setVisibility(View.GONE);
        } else {
            llPlate.setVisibility(View.VISIBLE);
            tvPlate.setVisibility(View.VISIBLE);
        }

        llPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The plate dialog opens only outside reading mode and only while the route is
                // active; inactive or finished routes ignore the click.
                if (!readingMode) {
                    if (mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE) {
                        DialogsTraceus.dialogBusPlate(BasicRouteFragment.this, mRoute.getDefaultPlate(), mRoute.getPlate(), mRoute.getDriverName());
                    }
                } else {
                    String message = getString(R.string.msg_action_reading_mode);
                    new CustomDialogUtil(getActivity(),
                            getString(R.string.dialog_back_detail_route_title),
                            message).showDialog();
                }
            }
        });

        route_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks a navigator from what is installed: both apps give a chooser, one app is
                // launched directly, none shows an info dialog.
                boolean googleNavigation = Utils.isPackageInstalled(getActivityContext(), "com.google.android.apps.maps");
                boolean wazeInstalled = Utils.isPackageInstalled(getActivityContext(), "com.waze");

                if (googleNavigation && wazeInstalled) {
                    showMultipleNavOptions();
                } else if (googleNavigation) {
                    showMaps();
                } else if (wazeInstalled) {
                    showWaze();
                } else {
                    CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "Info", getString(R.string.no_gmaps_installed));
                    customDialogUtil.showDialog();
                }
            }

        });


        lyChangeState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any blocking condition stops the state change. With canChangeState still true
                // the locked-route text replaces the reading-mode text; otherwise an empty or
                // missing stop list picks the no-travellers text.
                if (readingMode || !canChangeState || sendingIsLockedRequest) {
                    String message = getString(R.string.msg_action_reading_mode);
                    if (canChangeState) {
                        message = getString(R.string.route_locked_for_gps_back);
                    } else if (mRoute.getStops() == null || mRoute.getStops().size() == 0) {
                        message = getString(R.string.no_travellers_on_route);
                    }
                    new CustomDialogUtil(getActivity(),
                            getString(R.string.dialog_back_detail_route_title),
                            message).showDialog();
                } else {
                    if (mRoute != null && mRoute.getState() == Constants.STATE_INACTIVE) {
                        String sessionId = mDb.getObject("session_id");
                        String deviceId = Utils.getDeviceId(getActivity());

                        // Before activating, the server is asked whether the travel is already
                        // locked by a device, identified by session, route id, device id and app
                        // version.
                        String params = ParamsJson.paramsLockedTravel(
                                sessionId,
                                mRoute.getId(),
                                deviceId,
                                Utils.getVersionNameApp(getActivity()));

                        Services.post(getActivity(), Services.TRAVEL_LOCKED, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                super.onStart();
                                // Set on start so a second tap during the request falls into the
                                // blocking branch above.
                                sendingIsLockedRequest = true;
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                sendingIsLockedRequest = false;
                                String stringData = new String(response);
                                //Bloquear  el paso a ruta activada
                                try {
                                    JSONObject reader = new JSONObject(stringData);
                                    // Only a status equal to STATUS_OK is acted on. A "response"
                                    // of false means the travel is free and the route is
                                    // activated; true means it is locked, so a dialog closes the
                                    // activity on OK. Any JSON error, such as a missing
                                    // "response", is only logged.
                                    if (reader.has("status") && reader.getInt("status") == Constants.STATUS_OK) {
                                        if (reader.has("response") && !reader.getBoolean("response")) {
                                            updateRoute(Constants.STATE_ACTIVATE);
                                        } else if (reader.getBoolean("response")) {
                                            CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                                                    getString(R.string.atencion),
                                                    getString(R.string.route_locked_for_gps_back));
                                            customDialogUtil.showDialog(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    getActivity().finish();
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.e("Main", ex.getMessage(), ex);
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                sendingIsLockedRequest = false;
                            }
                        });

                    } else if (mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE) {

                        // Deactivating an active route is only offered when no_sended_stop allows
                        // it; otherwise an error dialog explains why.
                        if (mRoute.no_sended_stop()) {
                            CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                                    getString(R.string.title_disable_route),
                                    getString(R.string.msg_disable_route));
                            customDialogUtil.showDialog(
                                    getString(R.string.button_dialog_disable_route),
                                    getString(R.string.dialog_negative_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            updateRoute(Constants.STATE_INACTIVE);
                                        }
                                    });
                        } else {
                            CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                                    getString(R.string.dialog_login_title_error),
                                    getString(R.string.msg_error_disable_route));
                            customDialogUtil.showDialog();
                        }
                    }

                }
            }
        });


        //Si la ruta tiene el chronometer activado
        if (mDb.isDelayEnabled()) {
            // The delay chronometer only appears when the database has the delay option enabled;
            // its base starts at the current elapsed time but it only runs after play is pressed.
            view.findViewById(R.id.layout_chrono).setVisibility(View.VISIBLE);
            mChronometer.setFormat("%s");
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    //comprobamos si son 5 minutos para ocultar todo
                    if (SystemClock.elapsedRealtime() - chronometer.getBase() >= 300000) {
                        // Reached once elapsed time hits 300000 ms, which is five minutes. The
                        // chronometer stops, the offset is cleared so the next run starts at zero,
                        // only the reset button stays, and the background flashes.
                        mChronometer.stop();
                        mPauseOffsetChronometer = 0;
                        mButtonPlayPauseChronometer.setVisibility(View.GONE);
                        mButtonResetChronometer.setVisibility(View.VISIBLE);
                        //ponemos el color blanco y de nuevo el color azul
                        startAlertFinishChronometer();
                    }
                }
            });

            // Play/pause toggles through startPauseChronometer; reset restarts from zero through
            // resetChronometer.
            mButtonPlayPauseChronometer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPauseChronometer();
                }
            });

            mButtonResetChronometer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetChronometer();
                }
            });

        } else {
            view.findViewById(R.id.layout_chrono).setVisibility(View.GONE);
        }

        // Runs last so the demo banner reflects the stored preference after the rest of the view
        // is set up.
        showDemo();

        return view;
    }

    /**
     * Two callbacks are passed in order: the first launches Google Maps, the second Waze.
     */
    private void showMultipleNavOptions() {
        //Hay 2 opciones, mostramos popup con las opciones
        CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "Info",
                "");
        customDialogUtil.showOptionNavigateDialog(getActivity(), new NavigationCallBack() {
            @Override
            public void startNavigation() {
                showMaps();
            }
        }, new NavigationCallBack() {
            @Override
            public void startNavigation() {
                showWaze();
            }
        });
    }

    private void showMaps() {
        // Navigation targets the first stop without a completion date, or stop 0 when every stop
        // is dated; the stop list must hold at least one stop.
        int currentPosition = getIndexOfCurrentStop(mRoute.getStops());
        Stop currentStop = mRoute.getStops().get(currentPosition);
        String modo;

        // Maps the route's transport type to the Google Maps navigation mode letter; type 1 and
        // any unknown type use "d".
        switch (mRoute.getTransport_type()) {
            case 1:
                modo = "d";
                break;
            case 2:
                modo = "w";
                break;
            case 3:
                modo = "b";
                break;
            default:
                modo = "d"; //Por defecto coche
        }

        double lat = currentStop.getLatitude();
        double lng = currentStop.getLongitude();
        // A stop whose latitude or longitude is exactly 0 counts as not geolocated and gets an
        // info dialog instead of navigation.
        if (lat != 0 && lng != 0) {
            Uri navigationIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng + "&mode=" + modo);
            //uses Google Maps to provide navigation instructions
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } else {
            CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "Info",
                    getString(R.string.stop_no_geolocated));
            customDialogUtil.showDialog();
        }

    }

    private void showWaze() {
        // Waze is sent to the last stop of the list, not to the current stop used for Google Maps.
        Stop last = mRoute.getStops().get(mRoute.getStops().size() - 1);
        String wazeURI = "waze://?ll=" + last.getLatitude() + ", " + last.getLongitude()
                + "&navigate=yes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeURI));
        startActivity(intent);
    }

    private void startAlertFinishChronometer() {
        // Runs for 3000 ms with a 1000 ms interval. Each tick paints the main colour and posts a
        // reset to the normal background 500 ms later, giving a blink; onFinish makes sure the
        // normal background remains.
        CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
                mRootBackground.setBackgroundColor(ColorUtils.getMainColor(getActivityContext()));

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRootBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
                    }
                }, 500);
            }

            public void onFinish() {
                mRootBackground.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
            }
        }.start();

    }

    /**
     * Toggles the chronometer. Starting sets the base back by the saved offset: pausing after 90 s
     * stores 90000, and resuming sets the base 90000 ms in the past so the display continues from
     * 01:30.
     */
    private void startPauseChronometer() {
        if (!mRunningChronometer) {
            mButtonResetChronometer.setVisibility(View.GONE);

            setDrawableButtonPlayPause(false);

            mChronometer.setBase(SystemClock.elapsedRealtime() - mPauseOffsetChronometer);
            mChronometer.start();
            mRunningChronometer = true;
        } else {
            mButtonResetChronometer.setVisibility(View.VISIBLE);

            setDrawableButtonPlayPause(true);

            mChronometer.stop();
            // Saves how far the chronometer had counted so the next start can continue from it.
            mPauseOffsetChronometer = SystemClock.elapsedRealtime() - mChronometer.getBase();
            mRunningChronometer = false;
        }
    }

    private void setDrawableButtonPlayPause(boolean isPlay) {
        mButtonPlayPauseChronometer.setVisibility(View.VISIBLE);

        Drawable icon = getContext().getResources().getDrawable(isPlay ? R.drawable.ic_play_arrow : R.drawable.ic_pause);
        // setCompoundDrawables uses the drawable's own bounds, so they are fixed to 60 by 60
        // pixels here. Passing true shows the play icon, used while paused.
        icon.setBounds(0, 0, 60, 60);
        mButtonPlayPauseChronometer.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Zeroes base and offset and marks the chronometer as stopped, so the following
     * startPauseChronometer call takes its start branch and counting restarts from zero at once.
     */
    private void resetChronometer() {
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mPauseOffsetChronometer = 0;
        mRunningChronometer = false;
        startPauseChronometer();
    }

    /**
     * A stored demo date shows the banner and is written back unchanged; otherwise the banner
     * hides and the preference is set to an empty string.
     */
    private void showDemo() {

        String demoDate = PreferencesTraceus.getPref(getActivity(), "demo_date");
        if (demoDate != null && !demoDate.isEmpty()) {
            Utils.demoVersion(getActivity(), tvDemo, demoDate);
            tvDemo.setVisibility(View.VISIBLE);
            PreferencesTraceus.writePref(getActivity(), "demo_date", demoDate);
        } else {
            tvDemo.setVisibility(View.GONE);
            PreferencesTraceus.writePref(getActivity(), "demo_date", "");
        }
    }

    /**
     * Colours the state badge by state and route type, then sets its text, which also starts or
     * stops GPS.
     */
    private void setTextStateRoute(int state, int typeRoute) {
        addColorState(lyState, state, typeRoute);
        addTextState(tvState, state);
    }

    private void addTextState(TextView routeState, int state) {

        // The three state checks are independent ifs; any other state value leaves text, colours
        // and GPS as they were.
        if (state == Constants.STATE_ACTIVATE) // Ruta activada
        {
            routeState.setText(getString(R.string.detail_route_text_state_active) + getString(R.string.main_text_state_active_deactivate_route));
            // Iniciar GPS
            ArrayList<Stop> stops = mRoute != null ? (ArrayList<Stop>) mRoute.getStops() : new ArrayList<Stop>();
            ((DetailRouteActivity) getActivity()).activateGPS(stops);
            // The active state starts GPS in the host activity with the route's stops, or with an
            // empty list when no route is loaded.
            routeState.setTextColor(getResources().getColor(R.color.black));
            lyChangeState.setBackground(null);
        }

        // A finished route stops GPS and loses the state button background.
        if (state == Constants.STATE_FINISH) // Ruta finalizada
        {
            routeState.setText(getString(R.string.detail_route_text_state_finished));
            //parar GPS
            ((DetailRouteActivity) getActivity()).disableGPS();
            routeState.setTextColor(getResources().getColor(R.color.black));
            lyChangeState.setBackground(null);
        }

        // The inactive state stops GPS and gives the state button a filled rounded shape in the
        // main colour so it reads as a button to start the route.
        if (state == Constants.STATE_INACTIVE) // Ruta desactivada
        {

            String textDescription = getString(R.string.main_text_state_inactive);
            //parar GPS
            ((DetailRouteActivity) getActivity()).disableGPS();

            Resources resources = getResources();
            android.content.res.Configuration config = resources.getConfiguration();

            // A width in dp, as the 600 dp tablet threshold is. For example, a phone 360 dp wide
            // (1080 px at density 3) stays below it and gets no start-route hint.
            double widthScreen = config.screenWidthDp;
            //estamos en una tablet?
            if(widthScreen>=600) {
                // Se pondrá el texto inactivo y para iniciar ruta
                textDescription += getString(R.string.main_text_state_inactive_start_route);
            }
            routeState.setText(textDescription);
            routeState.setTextColor(getContraryColor());

            GradientDrawable shapeDrawable = new GradientDrawable();
            shapeDrawable.setColor(getMainColor());
            shapeDrawable.setCornerRadius(10);
            shapeDrawable.setStroke(1, getMainColor());
            lyChangeState.setBackground(shapeDrawable);

        }
    }

    /**
     * Builds a rounded rectangle filled with the colour Utils.getColor gives for this state and
     * route type; API levels below Jelly Bean need setBackgroundDrawable.
     */
    private void addColorState(LinearLayout linearLayout, int state, int typeRoute) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(50);
        shape.setColor(Utils.getColor(getActivity(), state, typeRoute));
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            linearLayout.setBackgroundDrawable(shape);
        } else {
            linearLayout.setBackground(shape);
        }
    }


    /**
     * miramos si ya hemos marcado un estudiante, bien navegado hacia atras o porque la app se resetee
     *
     * @param route
     */
    private void checkPreviousStudentSelection(Route route) {
        // Restores marks made earlier on this travel. Only students still in the indeterminate
        // state are looked up, and each lookup rereads the stored states for the travel.
        for (Stop stop : route.getStops()) {
            for (Student student : stop.getListStudent()) {

                if (student.getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                    // The probe carries the travel, stop and student ids, and contains and equals
                    // compare entries with it.
                    ArrayList<StudentState> states = mDb.getStudentStates(route.getTravelId());
                    StudentState searchState = new StudentState();
                    searchState.setTravelId(route.getTravelId());
                    searchState.setStopId(stop.getId());
                    searchState.setAlumnoId(student.getId());

                    if (states != null && states.contains(searchState)) {
                        int lastState = Constants.STUDENT_MARKED_INDETERMINATE;
                        String lastDate = "";
                        double latitude=0;
                        double longitude=0;
                        // Every matching entry overwrites the four values, so the last match in
                        // list order is the one applied to the student.
                        for (StudentState state : states) {
                            //si tiene un estado para el alumno actualizado lo ponemos
                            if (state.equals(searchState)) {
                                lastState = state.getState();
                                lastDate = state.getDateState();
                                latitude = state.getLatitude();
                                longitude = state.getLongitude();
                            }
                        }
                        student.setNewState(lastState);
                        student.setDateState(lastDate);
                        student.setLatitude(latitude);
                        student.setLongitude(longitude);
                    }
                }
            }
        }
    }

    /**
     * Función para enviar el evento de parada de la ruta para llevar un log de la ruta y de lo que hacen los conductores
     *
     * @param stopId
     * @param action
     * @param latitude
     * @param longitude
     * @param travelId
     */
    public void sendRouteStop(int stopId, int action, double latitude, double longitude, String travelId) {
        // Logs a stop event for this travel on the server; the reply is only written to the log
        // and nothing in the UI changes.
        String params = ParamsJson.paramsRouteStopEvent(
                mDb.getObject("session_id"),
                travelId,
                mRoute.getId(),
                stopId,
                action,
                latitude,
                longitude
        );

        // Failures and unparsable replies are logged and otherwise ignored.
        Services.post(getActivity(), Services.ADD_ROUTE_STOP_EVENT, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringData = new String(response);
                try {
                    JSONObject reader = new JSONObject(stringData);
                    if (reader.has("status") && reader.getInt("status") == Constants.STATUS_OK) {
                        Log.i("AddRoutesStopsEvents", reader.getString("message"));
                    }
                } catch (Exception e) {
                    Log.e("AddRouteStopsEvents", "Error al guardar el evento");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                Log.e("AddRoutesStopsEvents", "Error grabando evento de ruta. ", error);
            }
        });
    }

    /**
     * Rebuilds the whole stop list from scratch. Plate, earlier student marks and the places
     * summary are set from the route, one view is inflated per stop, the current stop gets its
     * actions, and the scroll moves to it.
     */
    private void loadData(Route route) {

        int currentStopIndex;
        setTextPlate(route.getDefaultPlate(), route.getPlate());
        checkPreviousStudentSelection(route);
        totalPlaces.setVisibility(View.VISIBLE);
        // Transport type 4 formats the total with "0" and then turns every 0 in the text into
        // "--", so no number shows.
        String placesText = String.format(getString(R.string.total_places), mRoute.getTotal_places());
        String totalPlacesText = route.getTransport_type() != 4 ? placesText : String.format(getString(R.string.total_places), "0").replaceAll("0", "--");
        totalPlaces.setText(totalPlacesText);
        // The counters only show when the route allows it; otherwise all three labels become
        // INVISIBLE and keep their space.
        if (mRoute.showTravellersCount()) {
            if (route.getTransport_type() != 4) {
                freePlaces.setVisibility(View.VISIBLE);
            }
            this.travellersCount.setVisibility(View.VISIBLE);
            this.travellersCount.setText(String.format(getString(R.string.travellers_count), mRoute.getTravellers_count()));

            //Si llegamos al máximo ponemos el color rojo
            int plazasLibres = mRoute.getTotal_places() - mRoute.getTravellers_count();
            // Free places are total minus travellers: 20 total and 17 travellers gives 3; 20 and
            // 20 gives 0, which turns the label red and bold with a fixed no-places text.
            String plazaLibresTexto = String.format(getString(R.string.free_places), plazasLibres);
            if (plazasLibres <= 0) {
                this.freePlaces.setTextColor(Color.RED);
                this.freePlaces.setTypeface(null, Typeface.BOLD);
                plazaLibresTexto = "No hay plazas libres";
            }
            this.freePlaces.setText(plazaLibresTexto);

        } else {
            this.travellersCount.setVisibility(View.INVISIBLE);
            this.totalPlaces.setVisibility(View.INVISIBLE);
            this.freePlaces.setVisibility(View.INVISIBLE);
        }

        // Only actionNumbersStops is cleared; the send and distance maps are overwritten by stop
        // id when the current stop is drawn again.
        stopsLayout.removeAllViews();
        actionNumbersStops.clear();

        // With no stops the list stays empty and the current index is 0, so no scroll happens.
        if (mRoute.getStops() != null && mRoute.getStops().size() > 0) {
            currentStopIndex = getIndexOfCurrentStop(mRoute.getStops());
            for (int i = 0; i < mRoute.getStops().size(); i++) {

                final int finalStopIndex = i;
                final Stop stop = mRoute.getStops().get(i);
                LayoutInflater layoutInflater = LayoutInflater.from(getActivityContext());
                // A stop with a completion date uses the completed layout, any other the pending
                // one.
                View stopView = layoutInflater.inflate(
                        stop.getDate() != null && !stop.getDate().isEmpty() ? R.layout.item_stop_basic_route : R.layout.item_stop_basic_route_pending, null);

                // Se quitan los topes al primer item y último item
                if (i == 0) {
                    stopView.findViewById(R.id.stop_top_line).setVisibility(View.INVISIBLE);
                }
                if (i == mRoute.getStops().size() - 1) {
                    stopView.findViewById(R.id.stop_bottom_line).setVisibility(View.INVISIBLE);
                }
                // Nombre del stop
                TextView sStopName = stopView.findViewById(R.id.stop_name);
                final TextView sStopNumTravellers = stopView.findViewById(R.id.num_travellers);
                TextView sStopNumTravellersTag = stopView.findViewById(R.id.pax_label);
                TextView sStopNDate = stopView.findViewById(R.id.fecha_completada);
                String name = stop.getName();

                // A pass-through time is appended in brackets, so "Main St" with "08:15" shows as
                // "Main St (08:15)".
                if(stop.getPassThroughTime() != null && !stop.getPassThroughTime().isEmpty()){
                    name += " (" + stop.getPassThroughTime() + ")";
                }

                sStopName.setText(name);
                ImageView stopIcon = stopView.findViewById(R.id.stop_icon);
                // School stops get the school icon; other types keep the layout's default icon.
                if (stop.getType() == Constants.STOP_SCHOOL)
                    stopIcon.setImageResource(R.drawable.map_icon_school);
                LinearLayout buttonsLayout = stopView.findViewById(R.id.actions_layout);
                final TextView distanceView = stopView.findViewById(R.id.distanceToStop);
                // Action buttons exist only in layouts that contain actions_layout, and only an
                // active route shows them.
                if (buttonsLayout != null && mRoute.getState() == Constants.STATE_ACTIVATE) {
                    buttonsLayout.setVisibility(View.VISIBLE);
                    ImageView sendStop = stopView.findViewById(R.id.send_stop);
                    sendStop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sending a stop posts the count read from its travellers label as an
                            // update of that stop alone, with no students.
                            final String sessionId = mDb.getObject("session_id");
                            final int numTravellers = Utils.getIntFromTextView(sStopNumTravellers);
                            //no mandamos ningún alumno, simplemente la parada
                            ArrayList<StopUpdate> data = routesSend(stop.getId(), numTravellers);

                            // The update carries session, travel id, the single-stop list, app
                            // version and the route.
                            String params = ParamsJson.paramsUpdateStudents(sessionId, mRoute.getTravelId(),
                                    data, Utils.getVersionApp(getActivity()), mRoute);

                            Services.post(getActivity(), Services.UPDATE_STOP, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    pDialog.setMessage(getActivity().getString(R.string.dialog_send_progress));
                                    if (!pDialog.isShowing()) {
                                        pDialog.show();
                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    String stringData = new String(response);
                                    Route route = ParserJson.parserRoute(getActivity(), stringData);
                                    if (route != null) {
                                        // A parsable reply is cached under its travel id and
                                        // becomes the current route before deciding between
                                        // finishing and redrawing.
                                        mDb.save(route.getTravelId(), stringData);
                                        mRoute = route;

                                        // When every stop now has a date the route moves to its
                                        // next state through finishRoute; otherwise the list is
                                        // redrawn with the new data.
                                        if (isRouteFinished()) {
                                            finishRoute();
                                        } else {
                                            refreshRoute(mRoute, finalStopIndex);
                                        }
                                    }
                                    if (pDialog.isShowing()) {
                                        pDialog.cancel();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                    if (pDialog.isShowing()) {
                                        pDialog.cancel();
                                    }
                                    Log.d("onFailure", "" + statusCode);
                                }
                            });
                        }
                    });
                    ImageView coordsIcon = stopView.findViewById(R.id.icon_coords);
                    // Si la parada es de tipo pendiente, podemos mandar coords.
                    if (stop.getPositionPending() == 1) {
                        // A stop whose position is pending (value 1) shows a button that sends the
                        // device's position as the stop's location.
                        coordsIcon.setVisibility(View.VISIBLE);
                        distanceView.setVisibility(View.VISIBLE);
                        coordsIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!readingMode) {

                                    // Nothing happens unless the location service reports the
                                    // route started; a started service without a fix shows the
                                    // no-location dialog.
                                    if (LocationUpdateService.isRouteStarted()) {
                                        int refresh_rate = PreferencesTraceus.getIntPref(getContext(), "refresh_rate", Constants.DEFAULT_REFRESH_RATE);
                                        Location estimatedPosition = LocationUpdateService.mLocation;
                                        if (estimatedPosition != null) {
                                            updateStopLocation(estimatedPosition, stop);
                                        } else {
                                            CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "", getString(R.string.not_location));
                                            customDialogUtil.showDialog();
                                        }
                                    }

                                } else {
                                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_back_detail_route_title), getString(R.string.msg_action_reading_mode)).showDialog();
                                }
                            }
                        });
                    } else {
                        coordsIcon.setVisibility(View.GONE);
                        distanceView.setVisibility(View.GONE);
                    }

                    // Only the current stop keeps its action buttons; all other stops hide buttons
                    // and distance.
                    if (currentStopIndex == i) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        currentViewStop = stopView;
                        if (mRoute.getShow_travellers_count() == 1) {
                            sStopNumTravellers.setVisibility(View.VISIBLE);
                        } else {
                            sStopNumTravellers.setVisibility(View.VISIBLE);
                            sStopNumTravellersTag.setVisibility(View.VISIBLE);
                        }
                    } else {
                        buttonsLayout.setVisibility(View.GONE);
                        distanceView.setVisibility(View.GONE);
                    }

                } else if(buttonsLayout != null) {
                    buttonsLayout.setVisibility(View.GONE);
                    distanceView.setVisibility(View.GONE);
                }

                // Parada completada
                if (stop.getDate() != null && !stop.getDate().isEmpty()) {
                    // A completed stop is painted light green with its completion date; its stored
                    // count shows only when show_travellers_count is 1.
                    stopView.setBackgroundColor(getResources().getColor(R.color.light_green));
                    sStopNDate.setVisibility(View.VISIBLE);
                    sStopNDate.setText(getString(R.string.no_lack_student) + Utils.parseDate(stop.getDate()));
                    if (mRoute.getShow_travellers_count() == 1) {
                        sStopNumTravellers.setVisibility(View.VISIBLE);
                        sStopNumTravellers.setText(String.valueOf(stop.getNum_travellers()));
                        sStopNumTravellersTag.setVisibility(View.VISIBLE);
                    } else {
                        sStopNumTravellers.setVisibility(View.INVISIBLE);
                        sStopNumTravellersTag.setVisibility(View.INVISIBLE);
                    }
                }
                // Parada no completada (o marcada como parada actual)
                else {
                    //actualizamos la parada actual para ponerla por defecto al fichar
                    if (currentStopIndex == i && mRoute.getState() == Constants.STATE_ACTIVATE) {
                        // The current pending stop of an active route becomes currentStopData, the
                        // stop the location receiver measures against.
                        currentStopData = stop;
                        distanceView.setVisibility(View.VISIBLE);
                        stopView.setBackgroundColor(getResources().getColor(R.color.colorBackground));
                        if (mRoute.showTravellersCount()) {
                            this.travellersCount.setTypeface(null, Typeface.BOLD);

                            sStopNumTravellers.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //por defecto asumimos que no se puede montar nadie
                                    boolean canEnter = false;
                                    int placesLeft = -1;
                                    //Abrir el input dialog
                                    if ((mRoute.getType() == Constants.ROUTE_COLLECTED && stop.getType() == Constants.STOP_SCHOOL) || (mRoute.getType() == Constants.ROUTE_DELIVERY && stop.getType() == 0)) {
                                        //si es una ruta de bajada y estamos en una parada que es colegio podemos montar
                                        //o si es una ruta de subida y la parada seleccionada es al hogar asumimos montar
                                        canEnter = true;
                                        // Boarding is allowed for a collection route at a school
                                        // stop or a delivery route at a type 0 stop; at a school
                                        // stop the dialog also gets the route's travellers count
                                        // as places left, otherwise -1.
                                        if (stop.getType() == Constants.STOP_SCHOOL) {
                                            placesLeft = mRoute.getTravellers_count();
                                        }
                                    }
                                    // The dialog returns the chosen number through
                                    // TravellersNumSetted, which stores it on the stop and shows
                                    // it in the label.
                                    DialogsTraceus.dialogRequestTravellersNum(getActivity(),
                                            mRoute.getTravellers_count(),
                                            placesLeft,
                                            canEnter, new TravellersNumSetted() {
                                                @Override
                                                public void onTravellersNumSetted(int travellersNum) {
                                                    // The same condition as above negates the number, so
                                                    // 3 chosen at such a stop is stored and shown as -3.
                                                    if ((mRoute.getType() == Constants.ROUTE_COLLECTED && stop.getType() == Constants.STOP_SCHOOL) || (mRoute.getType() == Constants.ROUTE_DELIVERY && stop.getType() == 0)) {
                                                        //si es una ruta de bajada y estamos en una parada que es colegio,
                                                        //o si es una ruta de subida y la parada seleccionada es al hogar
                                                        //ponemos el número de viajeros en negativo como se hace habitualmente
                                                        travellersNum = travellersNum * -1;
                                                    }
                                                    stop.setNum_travellers(travellersNum);
                                                    sStopNumTravellers.setText(String.valueOf(travellersNum));
                                                }
                                            });
                                }
                            });
                            //guardamos el textview para ponerle el click programatically desde el
                            //receiver
                            actionNumbersStops.put(stop.getId(), sStopNumTravellers);
                            //lo mismo con send
                            actionSendStops.put(stop.getId(), stopView.findViewById(R.id.send_stop));
                            //y el texto de la distancia
                            distancesStopsView.put(stop.getId(), distanceView);

                        } else {
                            sStopNumTravellers.setVisibility(View.INVISIBLE);
                            sStopNumTravellersTag.setVisibility(View.INVISIBLE);
                            distanceView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        stopView.setBackgroundColor(Color.WHITE);
                    }
                }
                stopsLayout.addView(stopView);
            }
        } else {
            // With no stops the index is forced to 0, which also skips the scroll below.
            currentStopIndex = 0;
        }

        final int finalCurrentStop = currentStopIndex;
        // Posting defers the scroll until the new children are laid out and getBottom is valid.
        scrollStops.post(new Runnable() {
            public void run() {
                // Scrolls to the bottom of the stop before the current one, which brings the
                // current stop to the top: current index 3 scrolls to the bottom of child 2.
                if (finalCurrentStop > 0) {
                    View view = stopsLayout.getChildAt(finalCurrentStop - 1);
                    if (view != null) {
                        scrollStops.smoothScrollTo(0, view.getBottom());
                    }
                }
            }
        });
        // Read from the route argument passed in, while the rest of the method reads mRoute.
        stopSelectionMode = route.getStopsSelectorMode();

        //Ocultar el resumen de plazas si la ruta ha finalizado
        if (mRoute.getState() == Constants.STATE_FINISH) {

            // A finished route hides the places summary; other states leave its visibility as it
            // was.
            resume_places.setVisibility(View.GONE);
        }

    }

    /**
     * Listens for location broadcasts with the action the receiver checks below.
     */
    private void registerAutosendReceiver() {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(locationChangeReceiver,
                new IntentFilter("com.batonroute.location_changed"));
    }

    /**
     * Turns a "sendRouteStopEvent" broadcast into a server event; missing extras become stop 0,
     * action -1, coordinates 0 and a null travel id.
     */
    private final BroadcastReceiver sendRouteStopBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int stopId = intent.getIntExtra("stopId", 0);
            int action = intent.getIntExtra("action", -1);
            double latitude = intent.getDoubleExtra("latitude", 0);
            double longitude = intent.getDoubleExtra("longitude", 0);
            String travelId = intent.getStringExtra("travelId");

            sendRouteStop(stopId, action, latitude, longitude, travelId);
        }
    };

    /**
     * Both are set by loadData for the current stop of an active route, and both keep their
     * previous values when a later redraw has no such stop.
     */
    private View currentViewStop = null;
    private Stop currentStopData = null;

    /**
     * Drives automatic stop sending from location broadcasts, but only when the route has
     * auto-send on and a current stop with a known position.
     */
    public BroadcastReceiver locationChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions and broadcasts that arrive before a route is loaded are ignored.
            if (intent.getAction().equals("com.batonroute.location_changed") && mRoute != null) {
                if (mRoute.autoSendStops()) {
                    float[] results = new float[2];
                    Location location = intent.getParcelableExtra("location");

                    // A missing current stop, or one whose position is still pending, has no
                    // usable coordinates, so the broadcast is dropped.
                    if (currentStopData == null || currentStopData.getPositionPending() != 0) {
                        return;
                    }

                    double dlat = currentStopData.getLatitude();
                    double dlon = currentStopData.getLongitude();

                    // results[0] receives the distance in metres from the reported location to the
                    // current stop.
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(), dlat, dlon, results);

                    // The label exists only when travellers counts are shown, because it is
                    // registered only in that branch of loadData.
                    TextView distanceView = distancesStopsView.get(currentStopData.getId());

                    if (distanceView != null) {
                        // A distance of 42.358 m is shown as "42.36" followed by the meters
                        // string.
                        String distance =
                                formateador.format(results[0]) + " " + getString(R.string.meters);
                        distanceView.setText("Distancia a la parada: " + distance);
                    }

                    // Auto-send works in two steps. First the vehicle enters the stop's radius,
                    // which marks the stop visited. Then the first later fix outside the radius
                    // clears the mark and clicks that stop's send button, once per visit.
                    if (results[0] > currentStopData.getRadius()) { // Se está moviendo.Se enviará la parada
                        if (visitedStops.containsKey(currentStopData.getId())) {
                            // remove returns the stored true, so each visit clicks send once;
                            // later fixes outside the radius find no mark and send nothing.
                            if (visitedStops.remove(currentStopData.getId())) {
                                //simulamos el onclick para que lo mande
                                View sendView = actionSendStops.get(currentStopData.getId());
                                if (sendView != null) {
                                    // The click runs the same send handler as a tap, including its
                                    // progress dialog and route reload.
                                    sendView.performClick();
                                }
                            }
                        }
                    } else {
                        //entramos en la parada y cojemos el foco
                        if (!visitedStops.containsKey(currentStopData.getId())) {
                            // Marking on the first fix inside the radius means the travellers
                            // dialog opens only once per visit.
                            visitedStops.put(currentStopData.getId(), true);
                            //si ponemos viajeros automáticos y hemos entrado en la parada en latitud entonces lanzamos su
                            //click, por eso cojemos el view desde el hashmap
                            if (mRoute.showTravellersCount()) {
                                TextView view = actionNumbersStops.get(currentStopData.getId());
                                if (view != null) {
                                    view.performClick();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Scrolls so that view's top, measured through its whole chain of parents, sits at the top of
     * the scroll view.
     */
    private void scrollToView(final ScrollView scrollView, View view) {
        final Point child = new Point();
        getDeepChildOffset(scrollView, view.getParent(), view, child);
        scrollView.smoothScrollTo(0, child.y);
    }

    /**
     * Used by {@link #scrollToView(ScrollView, View)} to determine the vertical offset from the viewTo
     * class.
     * The final offsets will be placed in the Point {@code offset} which is passed in as an arg for
     * performance.
     */
    private void getDeepChildOffset(final ViewGroup parent, final ViewParent child, final View viewTo, final Point offset) {
        // Adds this view's left and top to the running offset, then repeats with its parent until
        // the scroll view is reached. A view at top 40 inside a row at top 300 gives y = 340.
        // Every parent up the chain must be a ViewGroup, so the view must be a descendant of
        // parent.
        final ViewGroup parentGroup = (ViewGroup) child;
        offset.x += viewTo.getLeft();
        offset.y += viewTo.getTop();
        if (parentGroup.equals(parent)) {
            return;
        }
        getDeepChildOffset(parent, parentGroup.getParent(), parentGroup, offset);
    }

    /**
     * Sends the device's current position as this stop's location. The reply must contain "msg".
     * Without it a JSONException is printed and the invalid-reply error shown, and the finally
     * block still closes the progress dialog.
     */
    private void updateStopLocation(Location estimatedPosition, Stop stop) {
        // The request carries session, stop id, the device latitude and longitude, and the app
        // version.
        String params = ParamsJson.paramsUpdateStopLocation(
                mDb.getObject("session_id"),
                stop.getId(),
                estimatedPosition.getLatitude(),
                estimatedPosition.getLongitude(),
                Utils.getVersionApp(getContext()));

        // A local dialog is used here, so this request does not share the field pDialog with the
        // send button.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        Services.post(getContext(), Services.UPDATE_STOP_LOCATION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                pDialog.setMessage(getActivity().getString(R.string.dialog_send_progress));
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String stringData = new String(bytes);

                try {
                    JSONObject reader = new JSONObject(stringData);
                    String msg = reader.getString("msg");
                    // The server message is shown in both cases; statusRight only decides whether
                    // the dialog gets the error title.
                    if (Utils.statusRight(reader)) {
                        CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "", msg);
                        customDialogUtil.showDialog();
                    } else {
                        CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                                getResources().getString(R.string.dialog_login_title_error), msg);
                        customDialogUtil.showDialog();
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                    CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                            getResources().getString(R.string.dialog_login_title_error), getString(R.string.connection_parser_error));
                    customDialogUtil.showDialog();
                } finally {
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                Log.d("onFailure", "" + i);

                String message = getActivity().getString(R.string.connection_error);
                CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                        getActivity().getString(R.string.dialog_login_title_error),
                        message
                );
                customDialogUtil.showDialog();
            }
        });
    }

    /**
     * Returns the index of the first stop with no completion date. For dates [set, set, empty,
     * empty] it returns 2; when all are dated or the list is empty it returns 0.
     */
    private int getIndexOfCurrentStop(List<Stop> routeStops) {
        int currentStopIndex = 0;
        int i = 0;
        boolean found = false;
        while (i < routeStops.size() && !found) {
            Stop routeStop = routeStops.get(i);
            if (routeStop.getDate() == null || routeStop.getDate().isEmpty()) {
                currentStopIndex = i;
                found = true;
            }
            i++;
        }
        return currentStopIndex;
    }


    private void setTextDriverName(String driverName) {
        tvDriverName.setText(driverName);
    }

    /**
     * A day plate that is non-empty and differs from the default is shown in red; otherwise the
     * default plate is shown in the secondary colour. Default "1234ABC" with day "5678XYZ" shows
     * the day plate in red; both null leaves the text empty.
     */
    private void setTextPlate(String defaultPlate, String dayPlate) {
        tvPlate.setText("");
        if (dayPlate != null && !dayPlate.isEmpty() && !dayPlate.equals(defaultPlate)) {
            tvPlate.setText(dayPlate);
            tvPlate.setTextColor(getResources().getColor(R.color.red));
        } else if (defaultPlate != null) {
            tvPlate.setText(defaultPlate);
            tvPlate.setTextColor(getResources().getColor(R.color.secundaryStop));
        }
    }

    /**
     * Stores a student mark under the current travel id through the static database and route, so
     * it needs both to be set.
     */
    public static void addStudentState(StudentState studentState) {
        mDb.addStudentState(mRoute.getTravelId(), studentState);
    }

    private void changeStateRoute() {
        //borramos estados de este viaje para no mantener el estado de los que no se estén moviendo
        mDb.delete(mRoute.getTravelId() + "_states");
        // Clears the "<travelId>_states" entry first, then updates the state badge, which starts
        // or stops GPS.
        this.setTextStateRoute(mRoute.getState(), mRoute.getType());
    }

    private void updateRoute(final int state) {
        // Posts the requested state with route id, travel id and travel date; the server answers
        // with the whole route.
        String params = ParamsJson.paramsUdapteRoute(
                mDb.getObject("session_id"),
                mRoute.getId(),
                mRoute.getTravelId(),
                state,
                mRoute.getTravel_date(),
                Utils.getVersionApp(getContext()));

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        Services.post(getActivity(), Services.UPDATE_ROUTE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (!pDialog.isShowing()) {
                    pDialog.setMessage(getString(R.string.dialog_upload_progress));
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringData = new String(response);
                Route route = ParserJson.parserRoute(getActivity(), stringData);
                // A parsable reply is cached, replaces mRoute, hands the travel id to the activity
                // and redraws before the state badge is updated.
                if (route != null) {
                    mDb.save(route.getTravelId(), stringData);
                    mRoute = route;
                    ((DetailRouteActivity) getActivity()).setTravelId(mRoute.getTravelId());
                    loadData(mRoute);
                    changeStateRoute();

                    //si el viaje queda activo lo bloqueamos y si no lo desbloqueamos
                    if (route.getState() == Constants.STATE_ACTIVATE) {
                        // An active travel is locked on the server for this device; any other
                        // state unlocks it.
                        lockorUnlockTravel(mRoute, Services.LOCK_TRAVEL);
                    } else {
                        lockorUnlockTravel(mRoute, Services.UNLOCK_TRAVEL);
                    }

                    // Finishing a route with empty-km recording enabled switches the screen to the
                    // recording panel.
                    if (route.getState() == Constants.STATE_FINISH && mDb.isRercordEmptyKmEnabled()) {
                        showTrackEmptyKm();
                    }

                }
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                String message = getString(R.string.connection_error);
                CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                        getString(R.string.dialog_login_title_error),
                        message
                );
                customDialogUtil.showDialog();
            }
        });
    }


    /**
     * Avisamos al servidor de que se está usando el viaje, bloqueando o desbloqueando el acceso al mismo
     *
     * @param route
     */
    private void lockorUnlockTravel(Route route, String url) {
        // Reading mode never locks or unlocks. The request names the travel and device, and its
        // reply is not acted on.
        if (!readingMode) {
            String sessionId = mDb.getObject("session_id");
            String deviceId = Utils.getDeviceId(getActivityContext());
            String params = ParamsJson.paramsLockUnlockTravel(
                    sessionId,
                    route.getTravelId(),
                    deviceId,
                    Utils.getVersionApp(getContext()));

            Services.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringData = new String(response).toLowerCase();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    if (response != null) {
                        String stringData = new String(response).toLowerCase();
                    }

                }
            });
        }
    }

    /**
     * Switches the screen to empty-km recording. It starts a fresh point list, shows the panel and
     * chronometer, counts elapsed time, follows low-power GPS updates and waits for the finish
     * button.
     */
    private void showTrackEmptyKm() {
        coords = new ArrayList<>();
        reset_route.setVisibility(View.GONE);
        layoutEmptyKm.setVisibility(View.VISIBLE);
        // Action bar hiding and the recording flag are only set when the host is a
        // DetailRouteActivity.
        if (getActivity() instanceof DetailRouteActivity) {
            ((DetailRouteActivity) getActivity()).hideActionBar();
            ((DetailRouteActivity) getActivity()).setRecordingEmptyKm(true);
        }
        layout_chrono.setVisibility(View.VISIBLE);
        reset_route.setVisibility(View.GONE);

        reset_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://web.fleetportal.example/admin/routes/reset_demo?code=demo.pre";

                Services.get(getActivityContext(), url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                    }
                });
            }
        });
        // The chronometer used for delays is reused; its tick listener is replaced, so the
        // five-minute delay alert no longer fires.
        mChronometer.setFormat("%s");
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Splits elapsed milliseconds into hours, remaining minutes and remaining seconds:
                // 3725000 ms shows as 01:02:05.
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                String txt = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(time),
                        TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                        TimeUnit.MILLISECONDS.toSeconds(time) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
                );

                emptyTime.setText(txt);
            }
        });
        mChronometer.start();

        RxGps rxGps = new RxGps(getActivity());
        // Locations are requested every 1000 ms on a new thread scheduler, and each one goes to
        // updateUI.
        rxGps.setInterval(1000);
        scheduler = Schedulers.newThread();

        emptyKmUpdates = rxGps.locationLowPower()
                .subscribeOn(scheduler)
                .subscribe(
                        location -> {
                            updateUI(location.getLatitude(), location.getLongitude());
                        },
                        throwable -> {
                            if (!(throwable instanceof RxGps.PermissionException)) {
                                boolean playServicesNotAvailable = throwable instanceof RxGps.PlayServicesNotAvailableException;
                            }
                        }
                );

        finishRecordEmptyKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The finish action only runs when the host is a DetailRouteActivity.
                if (getActivity() instanceof DetailRouteActivity) {
                    final String sessionId = mDb.getObject("session_id");
                    // Minutes use integer division: 754000 ms gives 12. Distance is sent in
                    // kilometres: 2350 m gives 2.35. The GPS subscription is disposed and its
                    // scheduler shut down before posting.
                    emptyKmTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
                    mChronometer.stop();
                    emptyKmUpdates.dispose();
                    scheduler.shutdown();
                    String params = ParamsJson.paramsSetFinishTime(
                            sessionId,
                            mRoute.getTravelId(),
                            (int) ((emptyKmTime / 1000) / 60),
                            (totalDistance / 1000),
                            Utils.getVersionApp(getActivityContext()));

                    // A successful post closes the activity; a failure only dismisses the dialog
                    // and leaves the screen open.
                    Services.post(getActivityContext(), Services.SET_FINISH_TIME, params,
                            new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            if (!pDialog.isShowing()) {
                                pDialog.setMessage(getString(R.string.dialog_upload_progress));
                                pDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                            getActivity().finish();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                            if (pDialog.isShowing()) {
                                pDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds GPS steps to the empty-km distance. The first fix only seeds the point list; later
     * fixes count only when at least 1.5 m from the last kept point.
     */
    private void updateUI(double latitude, double longitude) {
        Log.d("KM Vacio", "Actualizando lat lon: " + latitude + ", " + longitude);
        boolean saveCoord = false;
        LatLng current = new LatLng(latitude, longitude);
        if (coords.size() > 0) {
            double distance = SphericalUtil.computeDistanceBetween(coords.get(coords.size() - 1), current);
            // Smaller steps are not stored, so the next fix is still measured from the older kept
            // point: steps of 1.0 m and then 0.9 m further on add 1.9 m on the second fix.
            if (distance >= 1.5) {
                saveCoord = true;
                totalDistance += distance;
            }
        } else {
            coords.add(current);
        }

        if (saveCoord) {
            coords.add(current);
            String total = formateador.format(totalDistance) + getString(R.string.meters);
            // Below 1000 m the text is in metres, for example "850.5"; from 1000 m it switches to
            // kilometres, so 1234.5 m shows as "1.23" with the kilometres string.
            if (totalDistance >= 1000) {
                double km = totalDistance / 1000;
                total = formateador.format(km) + getString(R.string.kilometers);
            }
            emptyKm.setText(total);
        }
    }


    /**
     * Llamada al servicio para descargar la ruta
     * Se usa el identificador de la ruta y el día
     */
    private void downloadRoute() {

        // Asks the server for the route by route id, travel id and travel date.
        String params = ParamsJson.paramsRoute(mDb.getObject("session_id"),
                mRoute.getId(),
                mRoute.getTravelId(),
                mRoute.getTravel_date(),
                Utils.getVersionApp(getActivity())
        );

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        Services.post(getActivity(), Services.BASIC_ROUTE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // The progress dialog shows only when no route is held yet and the fragment is
                // still attached.
                if (!pDialog.isShowing() && isAdded() && mRoute == null) {
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringData = new String(response);
                Route route = ParserJson.parserRoute(getActivity(), stringData);
                // The reply is used only while the fragment is attached; it is cached, becomes the
                // current route and updates the state badge before the list is drawn.
                if (route != null && isAdded()) {
                    mDb.save(route.getTravelId(), stringData);
                    mRoute = route;
                    setTextStateRoute(mRoute.getState(), mRoute.getType());

                    // Travel id and refresh rate from the reply are handed to the host activity.
                    if (isAdded()) {
                        ((DetailRouteActivity) getActivity()).setTravelId(mRoute.getTravelId());
                        ((DetailRouteActivity) getActivity()).setRefreshRate(mRoute.getRefreshRate());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                    loadData(mRoute);
                    // An active route is locked for this device again after download, which
                    // matters when the travel was already active.
                    if (route.getState() == Constants.STATE_ACTIVATE) {
                        lockorUnlockTravel(route, Services.LOCK_TRAVEL);
                    }

                }
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                // The connection error shows only when no route is held to fall back on.
                if (isAdded() && mRoute == null) {
                    String message = getString(R.string.connection_error);
                    CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                            getString(R.string.dialog_login_title_error),
                            message
                    );
                    customDialogUtil.showDialog();
                }

            }
        });
    }

    @Override
    public void sendBusPlate(String dayPlate, String driverName) {

        // Sends the day plate and driver name for this travel; the route and labels change only
        // after the server answers.
        String params = ParamsJson.paramsBusPlate(mDb.getObject("session_id"),
                mRoute.getTravelId(), dayPlate, driverName, Utils.getVersionApp(getContext()));
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        Services.post(getActivity(), Services.SEND_BUS_PLATE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                if (!pDialog.isShowing()) {
                    pDialog.setMessage(getString(R.string.dialog_upload_progress));
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringData = new String(response);
                String msg = ParserJson.parserBusPlate(getActivity(), stringData);

                // A non-empty message from the parser counts as success: plate and driver are
                // copied into the route, both labels are refreshed, and the message is shown while
                // attached.
                if (msg != null && !msg.isEmpty()) {
                    mRoute.setPlate(dayPlate);
                    mRoute.setDriverName(driverName);
                    setTextPlate(mRoute.getDefaultPlate(), mRoute.getPlate());
                    setTextDriverName(driverName);
                    if (isAdded()) {
                        CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(), "", msg);
                        customDialogUtil.showDialog();
                    }

                }
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                if (isAdded()) {
                    String message = getString(R.string.connection_error);
                    CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),
                            getString(R.string.dialog_login_title_error),
                            message
                    );
                    customDialogUtil.showDialog();
                }
            }
        });

    }

    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void refreshRoute(Route route, int stopIndex) {
        mRoute = route;
        loadData(route);
    }

    /**
     * True when each stop has a completion date, and also for a null or empty stop list; the loop
     * stops at the first undated stop.
     */
    public boolean isRouteFinished() {
        int i = 0;
        boolean finished = true;
        if (mRoute.getStops() != null && mRoute.getStops().size() > 0) {
            while (i < mRoute.getStops().size() && finished) {
                Stop stop = mRoute.getStops().get(i);
                if (stop.getDate() == null || stop.getDate().isEmpty()) {
                    finished = false;
                }
                i++;
            }
        }
        return finished;
    }

    @Override
    public void finishRoute() {
        // Posts whatever state Utils.getNextState returns for the current one, then updateRoute
        // redraws.
        updateRoute(Utils.getNextState(mRoute.getState()));
    }

    @Override
    public ArrayList<StopUpdate> routesSend(int stopId, ArrayList<Student> students) {
        // The student-list form returns null here; this screen only sends counts.
        return null;
    }

    @Override
    public ArrayList<StopUpdate> routesSend(int stopId, int numTravellers) {

        // Builds the update for exactly one stop: the stop with this id, with an empty student
        // list and the given count.
        ArrayList<StopUpdate> stopUpdates = new ArrayList<>();
        //recorremos las paradas hasta la actual
        List<Stop> stopList = mRoute.getStops();
        int i = 0;
        boolean end = false;
        // The walk ends at the matching stop, so for stops [7, 9, 12] and id 9 the list holds only
        // stop 9; an id not in the route gives an empty list.
        while (i < stopList.size() && !end) {
            Stop st = stopList.get(i);
            ArrayList<Student> pupils = new ArrayList<Student>();
            if(st.getId()==stopId) {
                //pasamos tambien el número de viajeros de la parada
                StopUpdate stopUpdate = new StopUpdate(st.getId(), Utils.createDate(st.getDate()), pupils, numTravellers);
                stopUpdates.add(stopUpdate);

            }
            //si la parada seleccionada coincide con la enviada cerramos
            if(st.getId() == stopId){
                end = true;
            }

            i++;
        }

        return stopUpdates;
    }

    @Override
    public boolean isLastStop(int stopId) {
        //si es la última parada del recorrido devolveremos true para cerrar la ruta cuando actualicemos la parada
        if(mRoute.getStops().get(mRoute.getStops().size()-1).getId() == stopId){
            // True when the id matches the last stop of the list; the list must not be empty.
            return true;
        }
        return false;
    }


    @Override
    public void changeData(Stop s, int stopIndex) {

        // Replaces the stop at that index and redraws the whole list.
        mRoute.getStops().set(stopIndex, s);
        loadData(mRoute);
    }

    @Override
    public boolean canSendStop(int position) {
        return true;
    }

    @Override
    public boolean canSendStudenData(StopFragment fragment, Student student) {
        return true;
    }

    @Override
    public void addRetryStop(RetrySendStop retrySendStop) {
        // Retry entries are stored and read per travel id; removing all writes null under
        // "<travelId>_pending".
        mDb.addRetrySendStop(mRoute.getTravelId(), retrySendStop);
    }

    @Override
    public ArrayList<RetrySendStop> getRetryStops() {
        return mDb.getPendingRetries(mRoute.getTravelId());
    }

    @Override
    public void removeAllRetryStop() {
        mDb.save(mRoute.getTravelId() + "_pending", null);
    }

    /**
     * Callback from the travellers number dialog with the number the driver entered.
     */
    public interface TravellersNumSetted {
        public void onTravellersNumSetted(int travellersNum);
    }

    /**
     * Sets the route name icon from state, direction and transport type. Only inactive and active
     * states pick an icon and both use the same mapping; transport types other than 1, 2 and 3, or
     * any other state, keep the current icon.
     */
    private void showIcon(TextView routeName, int state, int typeRoute, int transport_type) {

        //Si la ruta esta activada o desactivada
        if (state == Constants.STATE_INACTIVE) {
            //ruta de ida
            if (typeRoute != Constants.ROUTE_DELIVERY) {
                //viaje en coche
                switch (transport_type) {
                    case 1:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go, 0, 0, 0);
                        break;
                    //viaje andando
                    case 2:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go_walk, 0, 0, 0);
                        break;
                    case 3:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go_bike, 0, 0, 0);
                        break;
                }

            } else {
                //ruta de vuelta
                switch (transport_type) {
                    case 1:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back, 0, 0, 0);
                        break;
                    //viaje andando
                    case 2:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back_walk, 0, 0, 0);
                        break;

                    case 3:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back_bike, 0, 0, 0);
                        break;
                }
            }
        }
        // Same choice as for the inactive state, with delivery routes using the return icons.
        if (state == Constants.STATE_ACTIVATE) {
            if (typeRoute != Constants.ROUTE_DELIVERY) {
                //viaje en coche
                switch (transport_type) {
                    case 1:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go, 0, 0, 0);
                        break;
                    //viaje andando
                    case 2:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go_walk, 0, 0, 0);
                        break;

                    case 3:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go_bike, 0, 0, 0);
                        break;
                }
            } else {
                //ruta de vuelta
                switch (transport_type) {
                    case 1:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back, 0, 0, 0);
                        break;
                    //viaje andando
                    case 2:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back_walk, 0, 0, 0);
                        break;

                    case 3:
                        routeName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back_bike, 0, 0, 0);
                        break;
                }
            }
        }

        // Padding is applied even when no icon was set above.
        routeName.setCompoundDrawablePadding(40);

    }


}
