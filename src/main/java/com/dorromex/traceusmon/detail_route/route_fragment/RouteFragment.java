/*
 * Shows one route's stops as swipeable pages and drives the route's life on the server: loading
 * it, switching its state, locking the travel to this device, adding or moving scanned travellers,
 * picking the next stop, recording empty kilometres after the finish, and checking for surveys. A
 * cached JSON copy kept in DBHelper under the travel id is shown first, then downloadRoute
 * replaces it; downloadRoute, updateRoute and updateUserStop each save the returned JSON, store
 * the parsed route in the static mRoute and rebuild the pager through loadData. Scans enter
 * through sendQRScanned and reach the server through local broadcasts that this fragment sends to
 * itself: "onPosibleStudentScanned" verifies the traveller, processStopsSelection picks stops, and
 * "onUpdateRouteBroadcast" ends in updateUserStop. The five receivers are registered in onCreate
 * and unregistered in onDestroy, and most handlers assume mRoute is already loaded.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.github.florent37.rxgps.RxGps;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseFragment;
import com.dorromex.traceusmon.Utils.ColorUtils;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.DialogsTraceus;
import com.dorromex.traceusmon.Utils.NavigationCallBack;
import com.dorromex.traceusmon.Utils.NfcUtils;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.camera.FinishRouteQRFragment;
import com.dorromex.traceusmon.camera.SimpleScannerFragment;
import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.customviews.ComponentViewPagerPoints;
import com.dorromex.traceusmon.customviews.CustomViewPager;
import com.dorromex.traceusmon.detail_absence.DetailsAbsenceActivity;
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
import com.dorromex.traceusmon.persintence.responser.ResponseSurveys;
import com.dorromex.traceusmon.survey.SurveyActivity;

import cz.msebera.android.httpclient.Header;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the plate-dialog callback (IBusPlate), as the ITravel callback handed twice to
 * ViewPagerAdapter, and as the student component listener that opens the absence screen.
 */
public class RouteFragment extends BaseFragment implements IBusPlate, ITravel, ComponentStudent.ComponentStudentListener {

    public static HashMap<String, Student> attachedStudent;
    /**
     * Each request code ties a request to the callback that handles its result: 102 to
     * onRequestPermissionsResult, and 103 and 104 to onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 102;
    private static final int REQUEST_CODE_ENABLE_NFC =  103;
    private static final int REQUEST_CODE_CREATE_ABSENCE = 104;

    /**
     * Root of the inflated layout; ButterKnife binds the annotated views below against it in
     * onCreateView.
     */
    View view;

    //Contenedores de las paradas de la ruta
    private ViewPagerAdapter mAdapter;

    // Recupero variables xml
    @BindView(R.id.viewPager)
    CustomViewPager viewPager;
    @BindView(R.id.indicator)
    ComponentViewPagerPoints indicator;
    @BindView(R.id.qr_nfc_btn)
    ImageButton qrNfcButton;
    @BindView(R.id.qrFragment)
    FrameLayout qrFragment;
    @BindView(R.id.main_text_demo)
    TextView tvDemo;
    @BindView(R.id.text_plate)
    TextView tvPlate;
    @BindView(R.id.layout_plate)
    LinearLayout llPlate;
    @BindView(R.id.driver_name)
    TextView tvDriverName;
    @BindView(R.id.detail_route_map)
    ImageButton route_map;
    @BindView(R.id.detail_route_state_route)
    LinearLayout lyChangeState;
    @BindView(R.id.detail_route_layout_state)
    LinearLayout lyState;

    @BindView(R.id.layout_chrono)
    LinearLayout layout_chrono;
    @BindView(R.id.button_chronometer_play_pause)
    TextView mButtonPlayPauseChronometer;
    @BindView(R.id.button_chronometer_reset)
    TextView mButtonResetChronometer;
    @BindView(R.id.chronometer_route)
    Chronometer mChronometer;
    @BindView(R.id.background_route)
    RelativeLayout mRootBackground;
    @BindView(R.id.detail_route_textView_state)
    TextView tvState;
    @BindView(R.id.empt_time)
    TextView emptyTime;
    @BindView(R.id.empty_km)
    TextView emptyKm;
    @BindView(R.id.finish_record_empty_km)
    Button finishRecordEmptyKm;
    @BindView(R.id.reset_route)
    Button reset_route;
    @BindView(R.id.emptyView)
    RelativeLayout stopsEmptyView;
    @BindView(R.id.nextStopSelect)
    ImageButton nextStopSelect;
    @BindView(R.id.layoutEmptyKm)
    RelativeLayout layoutEmptyKm;


    /**
     * Shared progress dialog, used only by the empty-km finish request; the other requests each
     * build their own local ProgressDialog.
     */
    ProgressDialog pDialog;
    /**
     * Path of the empty-km recording. showTrackEmptyKm recreates it empty, and updateUI appends
     * each accepted GPS fix.
     */
    ArrayList<LatLng> coords;
    ArrayList<RetrySendStop> retries;
    ////////Ruta seleccionada desde la pantalla ListRoutes
    private RouteSimple mRouteSimple;
    /**
     * Static, so it outlives the instance and can be read by the static addStudentState; every
     * route returned by the server replaces it.
     */
    private static Route mRoute;
    private static DBHelper mDb;
    /**
     * Milliseconds already shown when the delay chronometer was paused, used to restore its base
     * on resume.
     */
    private long mPauseOffsetChronometer;
    private boolean mRunningChronometer;
    private SimpleScannerFragment qrCameraQRDialog;

    /**
     * True from the start of the TRAVEL_LOCKED request until it answers, so that further taps on
     * the state button are refused meanwhile.
     */
    private boolean sendingIsLockedRequest = false;
    /**
     * Set by loadData: false when the route has no stops, which blocks the state change and
     * selects the no-travellers message.
     */
    boolean canChangeState = true;

    // Selecionar parada
    private final int nextStop = -1;
    /**
     * The next-stop list dialog; its item handler dismisses it before acting on the choice.
     */
    AlertDialog dialogRemaining = null;
    /**
     * Copied from the route in loadData; when true, the pager is not swiped and the next stop is
     * chosen from a server list.
     */
    private boolean stopSelectionMode = false;

    // Campo de grabar km vacio
    double totalDistance = 0;
    /**
     * Elapsed milliseconds of the empty-km recording, set on finish; a positive value makes
     * checkPendingSurvey close the screen when its request ends.
     */
    long emptyKmTime = 0;
    /**
     * Thread scheduler for the GPS stream; it is shut down together with the disposal of
     * emptyKmUpdates when the recording is finished.
     */
    Scheduler scheduler;
    Disposable emptyKmUpdates;

    /**
     * Pager index and stop captured by sendQRScanned; isInCurrentStop and the notify methods read
     * them, so they depend on sendQRScanned having run first.
     */
    int currentIndex = 0;
    Stop currentStop;
    private boolean readingMode;
    /**
     * Set to true when a scan needs server verification; updateUserStop then re-runs sendQRScanned
     * with the reference instead of broadcasting the updated route.
     */
    boolean externalReader = false;

    /**
     * Handles "nextStopQR": with an active route and QR, NFC or face scanning enabled, it closes
     * the current stop by marking its students and clicking that stop's up or down send control. A
     * collected route at a type 0 stop marks everyone STUDENT_MARKED_NO and sends up; at any other
     * stop the adapter's edits are copied first and then sent down. A delivery route does the
     * mirror image. When the stop's up/down controls are not visible, a lack_stops dialog is shown
     * instead.
     */
    private final BroadcastReceiver onNextStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mRoute != null) {
                if (mRoute.getState() == Constants.STATE_ACTIVATE) {
                    if((moduleConfig.isQr_enabled() || moduleConfig.isNfc_enabled() || moduleConfig.isFace_enabled())) {
                        // The page currently shown by the pager, read from the adapter; the rest
                        // of the handler works on this StopFragment and its stop.
                        StopFragment currentFragment = (StopFragment) mAdapter.getCurrentPrimaryItem();
                        if(currentFragment.isUpOrDownVisible()) {
                            if (mRoute.getType() == Constants.ROUTE_COLLECTED) {
                                if (currentFragment.getmStop().getType() == 0) {
                                    currentFragment.markStudents((ArrayList<Student>) currentFragment.getmStop().getListStudent(), Constants.STUDENT_MARKED_NO, false);
                                    currentFragment.tvSendUPStop.callOnClick();
                                } else {
                                    ArrayList<Student> datosChild = new ArrayList<Student>();
                                    if (currentFragment.adapter != null) {
                                        datosChild = (ArrayList<Student>) currentFragment.adapter.getAdapterStudents();
                                    }
                                    // Copies state and newState from the adapter's student objects
                                    // onto the equal objects in the stop's own list, so
                                    // markStudents below acts on the latest edits.
                                    for (Student it : datosChild) {
                                        for (Student byStop : currentFragment.getmStop().getListStudent()) {
                                            if (it.equals(byStop)) {
                                                byStop.setState(it.getState());
                                                byStop.setNewState(it.getNewState());
                                            }
                                        }
                                    }
                                    // The value of lackStudentNewState() is compared with the
                                    // stop's student count. For example, with 3 students a result
                                    // of 3 selects STUDENT_MARKED_YES, and any other result
                                    // selects NO.
                                    int state = currentFragment.lackStudentNewState() == currentFragment.getmStop().getListStudent().size() ? Constants.STUDENT_MARKED_YES : Constants.STUDENT_MARKED_NO;
                                    currentFragment.markStudents((ArrayList<Student>) currentFragment.getmStop().getListStudent(), state, true);
                                    currentFragment.tvSendDownStop.callOnClick();

                                }
                            } else if (mRoute.getType() == Constants.ROUTE_DELIVERY) {
                                if (currentFragment.getmStop().getType() == 0) {
                                    // Same rule as the collected branch: STUDENT_MARKED_YES only
                                    // when lackStudentNewState() equals the number of students at
                                    // the stop.
                                    int state = currentFragment.lackStudentNewState() == currentFragment.getmStop().getListStudent().size() ? Constants.STUDENT_MARKED_YES : Constants.STUDENT_MARKED_NO;
                                    currentFragment.markStudents((ArrayList<Student>) currentFragment.getmStop().getListStudent(), state, false);
                                    currentFragment.tvSendDownStop.callOnClick();
                                } else {
                                    currentFragment.markStudents((ArrayList<Student>) currentFragment.getmStop().getListStudent(), Constants.STUDENT_MARKED_NO, true);
                                    currentFragment.tvSendUPStop.callOnClick();
                                }
                            }
                        }
                        else {
                            new DialogsUtil(getActivity(), getString(R.string.atencion),getString(R.string.lack_stops)).showDialog();
                        }

                    }
                }
            }
        }
    };

    /**
     * Handles "previousStopQR": with an active route and a scanner module enabled, it moves the
     * pager back one page, and does nothing on the first page.
     */
    private final BroadcastReceiver onPreviousStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mRoute!=null) {
                if (mRoute.getState() == Constants.STATE_ACTIVATE && (moduleConfig.isQr_enabled() || moduleConfig.isNfc_enabled() || moduleConfig.isFace_enabled())) {
                    int pos = viewPager.getCurrentItem();
                    if (pos != 0) {
                        StopFragment fragmentMarker = (StopFragment) mAdapter.getItem(pos);
                        viewPager.setCurrentItem(pos - 1);
                    }
                }
            }
        }
    };

    /**
     * Handles the "onPosibleStudentScanned" sent by notifyPosibleScanByBroadcast. It asks the
     * server whether the scanned reference belongs to a traveller, and on a match passes the
     * traveller's id, reference and route-change reference to processStopsSelection. An unknown
     * reference plays the denial sound. On success and on failure the camera preview is resumed
     * afterwards, so the scanner can read the next code.
     */
    private final BroadcastReceiver onPosibleStudentScanned = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Se verifica el traveller existe o no
            String sessionId = mDb.getObject("session_id");
            final String textScanned = intent.getStringExtra("textScanned");
            final int stopId = intent.getIntExtra("stopId", -1);
            final int stopType = intent.getIntExtra("stopType", -1);
            final boolean isStopChange = intent.getBooleanExtra("isStopChange", false);
            // The route-change flag goes to the server as a boolean, true only when the route's
            // getRoute_change_refs() is 1.
            String params = ParamsJson.paramsVerifyTravellerRef(sessionId, textScanned, mRoute.getRoute_change_refs() == 1);
            Services.post(getActivityContext(), Services.VERIFY_TRAVELLER_REF, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    final Student student = ParserJson.parserVerifyTravellerRef(getActivity(), content);

                    if(student != null) {
                        processStopsSelection(stopId, student.getId(), student.getRef(),isStopChange, student.getRouteChangeRef());
                    } else {
                        Utils.playAlarmSound(getActivity(), R.raw.access_denied);
                    }
                    sendResumeCameraPreview();
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_login_title_error), getString(R.string.connection_error)).showDialog();
                    sendResumeCameraPreview();
                }
            });
        }
    };

    /**
     * Handles "onUpdateRouteBroadcast", built by sendBroadcast. It resolves the organizational
     * stop when none was sent and then asks updateUserStop to place the traveller, keeping the
     * current page.
     */
    private final BroadcastReceiver onUpdateRouteBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int userId = intent.getIntExtra("userId",-1);
            int stopId = intent.getIntExtra("stopId",-1);
            boolean addIncidence = intent.getBooleanExtra("add_incidence",false);
            String ref = intent.getStringExtra("traveller_ref");
            int mainStopId = intent.getIntExtra("organizational_stop_id",-1);

            // Si no es una parada de cambio de incidencias se recupera la parada de organización a la que pertenezca el viajero.
            // Si no se encuentra, se usa la última parada de organización de la ruta.
            if (mainStopId == -1) {
                // The loop leaves lastOperatorStopId at the last STOP_SCHOOL stop, and mainStopId
                // at the last STOP_SCHOOL stop whose list holds the user. For example, with school
                // stops 5 (lists the user) and 9 (does not), mainStopId becomes 5; with neither
                // listing the user, it falls back to 9; with no school stops, it stays -1.
                int lastOperatorStopId = -1;
                for (Stop stop : mRoute.getStops()) {
                    if (stop.getType() == Constants.STOP_SCHOOL){
                        lastOperatorStopId = stop.getId();
                        if(isHisMainStop(userId, stop))
                            mainStopId = stop.getId();
                    }
                }
                if (mainStopId == -1)
                    mainStopId = lastOperatorStopId;
            }
            boolean isStopChange = intent.getBooleanExtra("isStopChange",false);
            String routeChangeRef = intent.getStringExtra("route_change_refs");
            // A missing stop or user id arrives as -1 and no request is made; the current page is
            // passed so that the reload keeps it.
            if(stopId!=-1 && userId!=-1) {
                updateUserStop(userId, stopId,viewPager.getCurrentItem(),addIncidence,ref, mainStopId, isStopChange, routeChangeRef);
            }
        }
    };

    /**
     * Forwards "sendRouteStopEvent" extras to sendRouteStop; missing values default to stop id 0,
     * action -1 and coordinates 0.0.
     */
    private final BroadcastReceiver sendRouteStopBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int stopId = intent.getIntExtra("stopId", 0);
            int action = intent.getIntExtra("action", -1);
            double latitude = intent.getDoubleExtra("latitude", 0.0);
            double longitude = intent.getDoubleExtra("longitude", 0.0);
            String travelId = intent.getStringExtra("travelId");
            sendRouteStop(stopId, action, latitude, longitude, travelId);
        }
    };

    /**
     * The argument keys "RouteSimple" and "Modo lectura" must match the ones read in
     * onViewCreated.
     */
    public static Fragment newInstance(RouteSimple mRouteSimple, boolean readingMode) {
        RouteFragment routeFragment = new RouteFragment();
        Bundle args = new Bundle();
        args.putSerializable("RouteSimple", mRouteSimple);
        args.putBoolean("Modo lectura", readingMode);
        routeFragment.setArguments(args);
        return routeFragment;
    }

    /**
     * The instance is retained across configuration changes, so these five registrations happen
     * once per instance and are matched by the unregistrations in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onUpdateRouteBroadcast, new IntentFilter("onUpdateRouteBroadcast"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onNextStopReceiver, new IntentFilter("nextStopQR"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onPreviousStopReceiver, new IntentFilter("previousStopQR"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onPosibleStudentScanned, new IntentFilter("onPosibleStudentScanned"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sendRouteStopBroadcastReceiver, new IntentFilter("sendRouteStopEvent"));
    }

    interface OnDestroyCallback {
        void destroy();
    }

    /**
     * Entry point for a scanned reference, acting only while the route is active and using the
     * stop on the current page. A reference already in the route and present at this stop is
     * broadcast as a plain scan. An unknown reference on a route where adding is disabled
     * (isAddTravellerEnabled() != 1) gets a denial. Every other case, either a known traveller at
     * another stop or a new traveller on a route that allows adding, goes to server verification
     * with externalReader set.
     */
    public void sendQRScanned(String textScanned) {
        currentIndex = viewPager.getCurrentItem();
        currentStop = mRoute.getStops().get(currentIndex);
        if (mRoute.getState() == Constants.STATE_ACTIVATE) {
            boolean isValidTraveller = false;
            // Se busca en todos los viajeros ya montados
            ArrayList<Student> students = mRoute.getAllStudentsInRoute();
            for(Student s: students) {
                if(s.getRef().equals(textScanned)) {
                    isValidTraveller = true;
                    break;
                }
            }
            // Si se encuentra el viajero y el lector en el stop correcto
            if(isValidTraveller && isInCurrentStop(textScanned))
                notifyScanByBroadcast(textScanned);
            // Si NO se encuentra el viajero y no esta habilitada la opción de añadir viajeros a la ruta.
            else if(!isValidTraveller && mRoute.isAddTravellerEnabled() != 1)
                notifyRouteCantAddTravellers();
            else {
                externalReader = true;
                notifyPosibleScanByBroadcast(textScanned, isValidTraveller);
            }
        }
    }

    /**
     * Checks only currentStop, so it is valid only after sendQRScanned has set that field.
     */
    private boolean isInCurrentStop(String ref) {
        for(Student s: currentStop.getListStudent()) {
            if(s.getRef().equals(ref))
                return true;
        }
        return false;
    }

    private void notifyRouteCantAddTravellers() {
        new DialogsUtil(getActivity(),getString(R.string.atencion), getString(R.string.add_traveller_disabled)).showDialog();
        Utils.playAlarmSound(getContext(), R.raw.access_denied);
    }

    /**
     * Broadcasts "onStudentScanned" with the reference and the current stop's id and type for
     * whichever receivers handle a known traveller.
     */
    private void notifyScanByBroadcast(String textScanned) {
        Log.d("@@@@@@ Scanner   @@@@@", "Student Scanned: " + textScanned);
        Intent intent = new Intent("onStudentScanned");
        intent.putExtra("textScanned", textScanned);
        intent.putExtra("stopId",  currentStop.getId());
        intent.putExtra("stopType", currentStop.getType());
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Adding or moving a traveller is allowed only at a STOP_SCHOOL stop of a delivery route or at
     * a type 0 stop of a collected route; && binds tighter than ||, so the condition is these two
     * pairs. isStopChange carries whether the traveller is already on the route. The two mirrored
     * combinations show their own error and play a sound, while any other stop type gets no
     * feedback.
     */
    private void notifyPosibleScanByBroadcast(String textScanned, boolean isValidTraveller) {

        if(mRoute.getType() == Constants.ROUTE_DELIVERY && currentStop.getType() == Constants.STOP_SCHOOL ||
                mRoute.getType() == Constants.ROUTE_COLLECTED && currentStop.getType() == 0) {
            Intent intent = new Intent("onPosibleStudentScanned");
            intent.putExtra("textScanned", textScanned);
            intent.putExtra("stopId",  currentStop.getId());
            intent.putExtra("stopType", currentStop.getType());
            intent.putExtra("isStopChange", isValidTraveller);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            DialogsUtil dialogsUtil = null;
            if(mRoute.getType() == Constants.ROUTE_DELIVERY && currentStop.getType() == 0)
                dialogsUtil = new DialogsUtil(getActivity(),getString(R.string.atencion), getString(R.string.add_traveller_delivery_error));
            if(mRoute.getType() == Constants.ROUTE_COLLECTED && currentStop.getType() == Constants.STOP_SCHOOL)
                dialogsUtil = new DialogsUtil(getActivity(),getString(R.string.atencion), getString(R.string.add_traveller_pickup_error));
            if(dialogsUtil != null) {
                dialogsUtil.showDialog();
                Utils.playAlarmSound(getActivity(), R.raw.access_denied);
            }
        }
    }

    /**
     * Undoes onCreate and releases the travel lock, then disposes the GPS subscription if the
     * empty-km recording was started.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onUpdateRouteBroadcast);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onNextStopReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onPreviousStopReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onPosibleStudentScanned);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sendRouteStopBroadcastReceiver);
        lockorUnlockTravel(mRoute, Services.UNLOCK_TRAVEL);
        if(emptyKmUpdates != null)
            emptyKmUpdates.dispose();
        try {
            Thread.sleep(500);
        }catch (InterruptedException ie) {}
        super.onDestroy();
    }


    /**
     * Chooses the stops for a verified traveller and forwards them as an "onUpdateRouteBroadcast".
     * On a collected route the candidates are the STOP_SCHOOL stops of getStopsAll: with more than
     * one, the user picks the organizational stop; otherwise none is sent and the receiver looks
     * it up. On a delivery route the candidates are type 0 stops: with more than one, the picked
     * stop becomes the traveller's stop and the scanned stop is sent as the organizational one;
     * with exactly one, that stop is used; with none, nothing is sent.
     */
    public void processStopsSelection(final int stopId, final int studentId, final String travellerRef, final boolean isStopChange,final String routeChangeRef) {
        if (mRoute.getType() == Constants.ROUTE_COLLECTED) {
            ArrayList<String> names = new ArrayList<>();
            final ArrayList<Stop> mainStops = new ArrayList<>();
            String titulo;
            for (int i = 0; i < mRoute.getStopsAll().size(); i++) {
                Stop it = mRoute.getStopsAll().get(i);
                if (it.getType() == Constants.STOP_SCHOOL) {
                    names.add(it.getName());
                    mainStops.add(it);
                }
            }

            if (names.size() > 1) {
                titulo = getString(R.string.title_select_organization_stop_back);
                String subtitle = getString(R.string.organization_go);
                new DialogsUtil(getActivity(), subtitle, titulo).selectionDialogSingleChoice(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The int overload is chosen here because stop.getId() is an int, so
                        // isStopChange is forced true and the organizational stop id is sent.
                        Stop stop = mainStops.get(which);
                        sendStopChangeBroadcast(stopId, studentId, travellerRef, stop.getId(),routeChangeRef);
                        dialog.dismiss();
                    }
                });
            } else {
                sendStopChangeBroadcast(stopId, studentId, travellerRef, isStopChange, routeChangeRef);
            }
        } else {
            ArrayList<String> names = new ArrayList<>();
            final ArrayList<Stop> mainStops = new ArrayList<>();
            String title;
            for (int i = 0; i < mRoute.getStopsAll().size(); i++) {
                Stop it = mRoute.getStopsAll().get(i);
                if (it.getType() == 0) {
                    names.add(it.getName());
                    mainStops.add(it);
                }
            }

            if (names.size() > 1) {
                title = getString(R.string.delivery_stop);
                String subtitle = getString(R.string.delivery_stop);
                new DialogsUtil(getActivity(), subtitle, title).selectionDialogSingleChoice(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Stop stop = mainStops.get(which);
                        sendStopChangeBroadcast(stop.getId(), studentId, travellerRef, stopId, routeChangeRef);
                        dialog.dismiss();
                    }
                });
            } else if (mainStops.size() > 0) {
                sendStopChangeBroadcast(mainStops.get(0).getId(), studentId, travellerRef, isStopChange, routeChangeRef);
            }
        }
    }

    /**
     * Tells the scanner that verification is over so its camera preview can resume.
     */
    private void sendResumeCameraPreview() {
        Intent intent = new Intent("resumeCameraReceiber");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * The overload is chosen by the type of the fourth argument: a boolean sends no organizational
     * stop (-1), while an int sends it with isStopChange forced true.
     */
    private void sendStopChangeBroadcast(int studentActualStopId, int studentId, String travellerRef, boolean isStopChange,String routeChangeRef) {
        sendBroadcast(studentActualStopId, studentId, travellerRef, isStopChange, routeChangeRef, -1);
    }

    private void sendStopChangeBroadcast(int actualStopId, int studentId, String travellerRef, int mainStopId,String routeChangeRef) {
        sendBroadcast(actualStopId, studentId, travellerRef,true, routeChangeRef, mainStopId);
    }

    /**
     * add_incidence is always true here, so the resulting updateUserStop broadcasts
     * "onAddedStudentInRoute". The organizational id is left out when -1, and the receiver then
     * reads its default -1 and searches the stops. A null or empty route-change reference is also
     * left out.
     */
    private void sendBroadcast(int actualStopId, int studentId, String travellerRef, boolean isStopChange, String routeChangeRef, int organizationalStopId) {
        Intent intent = new Intent("onUpdateRouteBroadcast");
        intent.putExtra("userId", studentId);
        intent.putExtra("stopId", actualStopId);
        intent.putExtra("add_incidence", true);
        intent.putExtra("traveller_ref", travellerRef);
        intent.putExtra("isStopChange", isStopChange);
        if(organizationalStopId != -1)
            intent.putExtra("organizational_stop_id", organizationalStopId);
        if(routeChangeRef != null && !routeChangeRef.isEmpty())
            intent.putExtra("route_change_refs", routeChangeRef);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private boolean isHisMainStop(int userId, Stop stop) {
        for(Student s : stop.getListStudent()) {
            if(s.getId() == userId)
                return true;
        }
        return false;
    }

    /**
     * Order matters: the database and module configuration are set before any handler can read
     * them, the cached route is shown before the download starts, and the listeners are installed
     * afterwards. getArguments() must hold the keys written by newInstance.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        pDialog = new ProgressDialog(getActivity());

        // Se pone el toolbar de color blanco
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        mDb = new DBHelper(getActivity());
        // Module flags (QR, NFC, face, survey) come from the stored configuration JSON; without
        // it, a default Configuration is used.
        if(mDb.getObject("modules_config") != null)
            moduleConfig = ParserJson.parseConfiguration(getActivity(), mDb.getObject("modules_config"));
        else moduleConfig = new Configuration();

        // Tomo la ruta seleccionada desde el activiy de jefe de expedición
        mRouteSimple= (RouteSimple) getArguments().getSerializable("RouteSimple");
        readingMode = getArguments().getBoolean("Modo lectura");

        // Primero se intenta cargar la ruta guardada en BD
        if ((mRouteSimple.getTravelId() != null) && (!mRouteSimple.getTravelId().isEmpty())) {
            String data = mDb.getObject(mRouteSimple.getTravelId());
            if(data != null) {
                mRoute = ParserJson.parserRoute(getActivity(), data);
                loadData(mRoute, 0);
            }
        }

        // Try loading from server
        downloadRoute(0);
        // Mostramos la matricula sólo si transport_type == 1
        if(mRouteSimple == null || mRouteSimple.getTransport_type() == 1){
            llPlate.setVisibility(View.VISIBLE);
            tvPlate.setVisibility(View.VISIBLE);
        }
        else{
            llPlate.setVisibility(View.GONE);
            tvPlate.setVisibility(View.GONE);
        }

        // The plate dialog opens only outside reading mode and only for an active route; in
        // reading mode a notice is shown instead.
        llPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readingMode) {
                    if (mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE)
                        DialogsTraceus.dialogBusPlate(RouteFragment.this, mRoute.getDefaultPlate(), mRoute.getPlate(), mRoute.getDriverName());
                } else
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_back_detail_route_title), getString(R.string.msg_action_reading_mode)).showDialog();
            }
        });

        route_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation apps are detected by package name: both installed offers a choice,
                // one opens it directly, and none shows an info dialog.
                boolean isGmapsInstalled = Utils.isPackageInstalled(getActivityContext(), "com.google.android.apps.maps");
                boolean isWazeInstalled = Utils.isPackageInstalled(getActivityContext(), "com.waze");
                if(isGmapsInstalled && isWazeInstalled)
                    showMultipleNavOptions();
                else if (isGmapsInstalled)
                    showMaps();
                else if (isWazeInstalled)
                    showWaze();
                else {
                    new CustomDialogUtil(getActivity(),"Info",getString(R.string.no_gmaps_installed)).showDialog();
                }
            }
        });

        // Listener cambiar estado ruta
        lyChangeState.setOnClickListener(new View.OnClickListener() {
            @Override
            // Solo se podra cambiar el estado de la ruta mediante el boton si NO esta
            // hibernando el gps
            public void onClick(View v) {
                // Outside reading mode, with stops present and no lock check in flight, an
                // inactive route first asks the server whether the travel is locked, while an
                // active route may be deactivated after confirmation. Every blocked case shows a
                // message chosen below.
                if(!readingMode && canChangeState && !sendingIsLockedRequest) {
                    if (mRoute != null && mRoute.getState() == Constants.STATE_INACTIVE) {
                        String sessionId = mDb.getObject("session_id");
                        final String deviceId = Utils.getDeviceId(getActivity());
                        String params = ParamsJson.paramsLockedTravel(sessionId, mRoute.getId(), deviceId, Utils.getVersionNameApp(getActivity()));
                        Services.post(getActivity(), Services.TRAVEL_LOCKED, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                sendingIsLockedRequest = true;
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                sendingIsLockedRequest = false;
                                String data = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    // Only a status of STATUS_OK is acted on: response false
                                    // activates the route; response true shows a notice whose OK
                                    // button closes the activity.
                                    if (jsonObject.has("status") && jsonObject.getInt("status") == Constants.STATUS_OK) {
                                        if (jsonObject.has("response") && !jsonObject.getBoolean("response")) {
                                            updateRoute(Constants.STATE_ACTIVATE);
                                        } else if(jsonObject.getBoolean("response")) {
                                            new CustomDialogUtil(getActivity(),getString(R.string.atencion),getString(R.string.route_locked_for_gps_back))
                                                    .showDialog(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            getActivity().finish();
                                                        }
                                                    });
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("Main", e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                sendingIsLockedRequest = false;
                            }
                        });

                    } else if (mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE) {

                        // Deactivation is offered only when no_sended_stop() allows it; otherwise
                        // an error dialog is shown and the state stays unchanged.
                        if(mRoute.no_sended_stop()) {
                            new CustomDialogUtil(getActivity(),getString(R.string.title_disable_route), getString(R.string.msg_disable_route))
                                    .showDialog(getString(R.string.button_dialog_disable_route), getString(R.string.dialog_negative_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        updateRoute(Constants.STATE_INACTIVE);
                                        }
                                    });
                        }
                        else {
                            new CustomDialogUtil(getActivity(),getString(R.string.dialog_login_title_error), getString(R.string.msg_error_disable_route)).showDialog();
                        }
                    }
                }else {
                    String msgError = getString(R.string.msg_action_reading_mode);
                    // When canChangeState is true the block came from reading mode or a pending
                    // lock request, and the message becomes route_locked_for_gps_back; otherwise
                    // an empty stop list selects no_travellers_on_route.
                    if(canChangeState)
                        msgError = getString(R.string.route_locked_for_gps_back);
                    else {
                        if(mRoute.getStops()==null || mRoute.getStops().size()==0)
                            msgError = getString(R.string.no_travellers_on_route);
                    }
                    new CustomDialogUtil(getActivity(),getString(R.string.dialog_back_detail_route_title),msgError).showDialog();
                }
            }
        });

        // Keeps the dot indicator on the page the pager settles on.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicator.moveTo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With delay tracking enabled, the chronometer counts up from the current time. At 300000
        // ms, which is five minutes, it stops, clears the pause offset, offers reset and flashes
        // the background.
        if (mDb.isDelayEnabled()) {
            view.findViewById(R.id.layout_chrono).setVisibility(View.VISIBLE);
            mChronometer.setFormat("%s");
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){

                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    if (SystemClock.elapsedRealtime() - chronometer.getBase() >= 300000) {
                        mChronometer.stop();
                        mPauseOffsetChronometer = 0;
                        mButtonPlayPauseChronometer.setVisibility(View.GONE);
                        mButtonResetChronometer.setVisibility(View.VISIBLE);
                        startAlertFinishChronometer();
                    }
                }
            });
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

        // Mostramos el modo demo
        showDemo();
    }

    /**
     * Inflates the layout and binds the ButterKnife views, which onViewCreated needs before it
     * touches any of them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.route_fragment,container, false);
        ButterKnife.bind(this,view);
        return view;
    }

    /**
     * The first callback opens Google Maps and the second opens Waze.
     */
    private void showMultipleNavOptions() {
        new CustomDialogUtil(getActivity(), "Info", "").showOptionNavigateDialog(getActivity(), new NavigationCallBack() {
            @Override
            public void startNavigation() {
                showMaps();
            }
        }, new NavigationCallBack() {
            @Override
            public void startNavigation() { showWaze(); }
        });
    }

    /**
     * Navigates to the stop on the current page. Transport type 1 and any unknown type give mode
     * "d", type 2 gives "w" and type 3 gives "b". For example, lat 40.4, lng -3.7 on type 1 builds
     * "google.navigation:q=40.4,-3.7&mode=d". Only the pair (0,0) is treated as not geolocated,
     * because the test uses ||.
     */
    private void showMaps() {
        if(mRoute!=null) {
            int pos = viewPager.getCurrentItem();
            Stop currentStop = mRoute.getStops().get(pos);
            String mode = "";
            switch (mRoute.getTransport_type()) {
                default:
                case 1:
                    mode = "d";
                    break;
                case 2:
                    mode = "w";
                    break;
                case 3:
                    mode = "b";
                    break;
            }

            double lat = currentStop.getLatitude();
            double lng = currentStop.getLongitude();

            if (lat != 0 || lng != 0) {
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng + "&mode=" + mode);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            } else {
                new CustomDialogUtil(getActivity(), "Info", getString(R.string.stop_no_geolocated)).showDialog();
            }
        }
    }

    /**
     * Builds the Waze link from the current page's stop coordinates; unlike showMaps, it makes no
     * check for a (0,0) position.
     */
    private void showWaze() {
        int pos = viewPager.getCurrentItem();
        Stop currentStop = mRoute.getStops().get(pos);
        String url = "waze://?ll=" + currentStop.getLatitude() + ", " + currentStop.getLongitude() + "&navigate=yes";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * For three seconds, each tick paints the main colour and then restores the normal background
     * 500 ms later, so the screen flashes about once per second; onFinish leaves the normal
     * background.
     */
    private void startAlertFinishChronometer() {
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntiFinished) {
            mRootBackground.setBackgroundColor(ColorUtils.getMainColor(getActivityContext()));
            new Handler().postDelayed(new Runnable() {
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
     * Toggles the chronometer. Resuming sets the base to now minus the stored offset, so counting
     * continues where it stopped. For example, pausing at 42 s stores 42000, and resuming at time
     * T sets the base to T − 42000, which shows 00:42. Pausing stores the new offset and shows
     * reset.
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
            mPauseOffsetChronometer = SystemClock.elapsedRealtime() - mChronometer.getBase();
            mRunningChronometer = false;
        }
    }

    /**
     * Passing true shows the play icon (used when pausing) and false shows the pause icon; the
     * 60×60 bounds are needed because setCompoundDrawables draws using the drawable's own bounds.
     */
    private void setDrawableButtonPlayPause(boolean isRunning) {
        mButtonPlayPauseChronometer.setVisibility(View.VISIBLE);
        Drawable imgDraw = getContext().getResources().getDrawable(isRunning ? R.drawable.ic_play_arrow : R.drawable.ic_pause);
        imgDraw.setBounds(0, 0, 60, 60);
        mButtonPlayPauseChronometer.setCompoundDrawables(imgDraw, null, null, null);
    }

    /**
     * Clears the offset and marks the chronometer as stopped, so the following
     * startPauseChronometer call restarts it from zero right away.
     */
    private void resetChronometer() {
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mPauseOffsetChronometer = 0;
        mRunningChronometer = false;
        startPauseChronometer();
    }


    // Mostra/Oculta la fecha de demo en función del valor de las PreferencesTraceus
    private void showDemo(){
        String date = PreferencesTraceus.getPref(getActivity(), "demo_date");
        if (date != null && !date.isEmpty()) {
            // Si estamos en una fecha de demo, se muestra el aviso de la versión demo
            Utils.demoVersion(getActivity(), tvDemo, date);
            tvDemo.setVisibility(View.VISIBLE);
            PreferencesTraceus.writePref(getActivity(), "demo_date", date);
        } else {
            tvDemo.setVisibility(View.GONE);
            PreferencesTraceus.writePref(getActivity(), "demo_date", "");
        }
    }

    private void setTextStateRoute(int state, int type){
        addColorState(lyState, state, type);
        addTextState(tvState, state);
    }

    /**
     * Each state also switches GPS in DetailRouteActivity and refreshes the scanner button. The
     * active state passes the route's stops, or an empty list when no route is loaded. The
     * inactive state turns the label into a filled button in the main colour so that it reads as
     * the start action.
     */
    private void addTextState(TextView text, int state){

        if(state == Constants.STATE_ACTIVATE){
            String textRouteState = getString(R.string.detail_route_text_state_active);
            text.setText(textRouteState + getString(R.string.main_text_state_active_deactivate_route));
            ((DetailRouteActivity)getActivity()).activateGPS(mRoute != null ? (ArrayList<Stop>) mRoute.getStops() : new ArrayList<Stop>());
            text.setTextColor(getResources().getColor(R.color.black));
            lyChangeState.setBackground(null);
            showQRModeIfNeeded();
        }

        if(state == Constants.STATE_FINISH){
            text.setText(getString(R.string.detail_route_text_state_finished));
            ((DetailRouteActivity)getActivity()).disableGPS();
            text.setTextColor(getResources().getColor(R.color.black));
            lyChangeState.setBackground(null);
            showQRModeIfNeeded();
        }

        if(state == Constants.STATE_INACTIVE){
            String textRouteState = getString(R.string.main_text_state_inactive);
            ((DetailRouteActivity)getActivity()).disableGPS();
            Resources resources = this.getResources();
            android.content.res.Configuration config = resources.getConfiguration();
            // A width in dp, as the 600 dp tablet threshold is. A 360 dp screen (1080 px at
            // density 3.0) stays below it and gets the short label.
            double screenWidth = config.screenWidthDp;
            if(screenWidth >= 600){
                text.setText(textRouteState +  getString(R.string.main_text_state_inactive_start_route));
            } else {
                text.setText(textRouteState);
            }
            text.setTextColor(getContraryColor());
            GradientDrawable d = new GradientDrawable();
            d.setColor(getMainColor());
            d.setCornerRadius(10f);
            d.setStroke(1,getMainColor());
            lyChangeState.setBackground(d);
            showQRModeIfNeeded();
        }
    }

    /**
     * A pill shape with radius 50, filled with the colour that Utils.getColor picks for the state
     * and route type; the older setter is used below Jelly Bean.
     */
    private void addColorState(LinearLayout linearLayout, int state, int type){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        float radius = 50;
        gradientDrawable.setCornerRadius(radius);
        int color = Utils.getColor(getActivity(), state, type);
        gradientDrawable.setColor(color);
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            linearLayout.setBackgroundDrawable(gradientDrawable);
        } else {
            linearLayout.setBackground(gradientDrawable);
        }
    }

    // Se recuperan de la BD los estados ya marcados de los viajeros sin estado
    private void checkPreviousStudentSelection(Route route) {
        for (Stop stop : route.getStops()) {
            for (Student student : stop.getListStudent()) {
                if (student.getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                    ArrayList<StudentState> studentStates = mDb.getStudentStates(route.getTravelId());
                    StudentState studentState = new StudentState();
                    studentState.setTravelId(route.getTravelId());
                    studentState.setStopId(stop.getId());
                    studentState.setAlumnoId(student.getId());
                    if (studentStates != null && studentStates.contains(studentState)) {
                        int state = Constants.STUDENT_MARKED_INDETERMINATE;
                        String stateDate = "";
                        double lat = 0.0;
                        double lon = 0.0;
                        for (StudentState s : studentStates) {
                            if (s.equals(studentState)) {
                                state = s.getState();
                                stateDate = s.getDateState();
                                lat = s.getLatitude();
                                lon = s.getLongitude();
                            }
                        }
                        student.setNewState(state);
                        student.setDateState(stateDate);
                        student.setLatitude(lat);
                        student.setLongitude(lon);
                    }
                }
            }
        }
    }


    /**
     * Posts a stop event with the route id and the given position; the answer is only logged, and
     * a failure is neither retried nor shown.
     */
    public void sendRouteStop(int stopId, int event, double latitude, double longitude, String travelId) {
        String sessionId = mDb.getObject("session_id");
        String requestParams = ParamsJson.paramsRouteStopEvent(sessionId, travelId, mRoute.getId(), stopId, event,latitude, longitude);
        Services.post(getActivity(), Services.ADD_ROUTE_STOP_EVENT, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.has("status") && jsonObject.getInt("status") == Constants.STATUS_OK) {
                        String message = jsonObject.getString("message");
                        Log.i("AddRoutesStopsEvents", message);
                    }
                } catch (Exception e) {
                    Log.e("AddRouteStopsEvents", "Error al guardar el evento");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("AddRoutesStopsEvents", "Error grabando evento de ruta. ", error);
            }
        });
    }

    // En la primera carga se crea el adaptador; en las siguientes se actualiza la ruta y se mueve el indicador
    private void loadData(Route route, int viewPagerPosition){
        // Steps run in this order: plate, restored student states, empty view with canChangeState,
        // adapter, pager and indicator, and finally stopSelectionMode. Callers therefore run
        // showRouteStopSelectorIfNeeded only after loadData.
        setTextPlate(route.getDefaultPlate(), route.getPlate());
        checkPreviousStudentSelection(route);
        if(route.getStops() == null || route.getStops().size() == 0) {
            stopsEmptyView.setVisibility(View.VISIBLE);
            canChangeState = false;
        } else {
            stopsEmptyView.setVisibility(View.GONE);
            canChangeState = true;
        }

        if (mAdapter == null) {
            // The adapter is created once on the activity's fragment manager; later loads only
            // hand it the new route and move the indicator.
            mAdapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager(), route, this, getResources().getBoolean(R.bool.isTablet),readingMode, this);
        } else {
            mAdapter.setRoute(route);
            indicator.moveTo(viewPagerPosition);
        }
        // The offscreen limit equals the number of stops, so every stop page stays alive; for
        // example, a 12-stop route keeps all 12 StopFragments.
        viewPager.setOffscreenPageLimit(route.getStops() != null ? route.getStops().size() : 0);
        viewPager.setAdapter(mAdapter);
        viewPager.setCurrentItem(viewPagerPosition, true);
        viewPager.setId(R.id.viewPager);
        indicator.setTotalPoints(mAdapter.getCount());
        stopSelectionMode = route.getStopsSelectorMode();
    }

    /**
     * When the route is active and a scanner module is enabled outside reading mode, the button is
     * shown, with NFC taking priority over face and face over QR for its icon. A finished route
     * closes any scanner dialog that is still showing.
     */
    private void showQRModeIfNeeded() {
        if(mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE) {
            if((!moduleConfig.isQr_enabled() && !moduleConfig.isNfc_enabled() && !moduleConfig.isFace_enabled()) || readingMode) {
                qrNfcButton.setVisibility(View.GONE);
            } else {
                qrNfcButton.setVisibility(View.VISIBLE);
                int iconResource = R.drawable.ic_qr_code_black;
                if(moduleConfig.isNfc_enabled())
                    iconResource =  R.drawable.ic_nfc_black_24dp;
                else if (moduleConfig.isFace_enabled()) {
                    iconResource = R.drawable.ic_face_rec;
                }
                qrNfcButton.setImageDrawable(ContextCompat.getDrawable(getActivityContext(), iconResource));
            }
        } else if(mRoute !=null &&  mRoute.getState() == Constants.STATE_FINISH) {
            if(qrCameraQRDialog != null && qrCameraQRDialog.getDialog() != null && qrCameraQRDialog.getDialog().isShowing()) {
                qrCameraQRDialog.dismiss();
            }
        }
    }

    /**
     * In selection mode the remaining-stops request is made right away, and for an active route
     * paging is also locked and the next-stop button installed; otherwise paging is restored and
     * the button removed.
     */
    private void showRouteStopSelectorIfNeeded() {
        if(stopSelectionMode) {
            if(mRoute.getState() == Constants.STATE_ACTIVATE) {
                viewPager.setPagingEnabled(false);
                nextStopSelect.setVisibility(View.VISIBLE);
                nextStopSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downdloadRemainingStops();
                    }
                });
            }
            downdloadRemainingStops();
        }
        else {
            nextStopSelect.setVisibility(View.GONE);
            nextStopSelect.setOnClickListener(null);
            viewPager.setPagingEnabled(true);
        }
    }

    // Notifica al servidor del siguiente stop elegido
    private void sendNextRouteSelection(Stop stop) {
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsSetNextStopInTravel(sessionId, mRouteSimple.getTravelId(), stop.getId(), Utils.getVersionApp(getActivity()));
        Services.post(getActivityContext(), Services.SET_NEXT_STOP_IN_TRAVEL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                ParserJson.parserSetNextStopInTravel(getActivity(), data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
        });
    }

    /**
     * A plate that differs from the default is shown in red; otherwise the default plate is shown
     * in the secondary colour. For example, default "A" with plate "B" shows a red "B", while
     * plate "A" or an empty plate shows "A". With both null, the text stays empty.
     */
    private void setTextPlate(String defaultPlate, String plate){
        tvPlate.setText("");

        if(plate != null && !plate.isEmpty() && !plate.equals(defaultPlate)) {
            tvPlate.setText(plate);
            tvPlate.setTextColor(getResources().getColor(R.color.red));
        } else if(defaultPlate != null){
            tvPlate.setText(defaultPlate);
            tvPlate.setTextColor(getResources().getColor(R.color.secundaryStop));
        }
    }

    private void setTextDriverName(String driverName){
        tvDriverName.setText(driverName);
    }

    // Guarda en la BD el estado del estudiante para el viaje actual.
    public static void addStudentState(StudentState studentState) {
        mDb.addStudentState(mRoute.getTravelId(), studentState);
    }

    /**
     * Drops the stored "<travelId>_states" entry before redrawing the state label for the new
     * state.
     */
    private void changeStateRoute(){

        mDb.delete(mRoute.getTravelId()+"_states");
        setTextStateRoute(mRoute.getState(),mRoute.getType());
    }

    /**
     * Places a traveller on the server. On success the JSON is saved under the travel id, the
     * route replaces both mRoute and mRouteSimple, and the pager reloads at the same page. 150 ms
     * later, either the scan is replayed through sendQRScanned or the route is broadcast as
     * "onAddedStudentInRoute" when addIncidence is set, or as "OnRouteUpdates" otherwise. A null
     * parse changes nothing; a failure shows a connection error.
     */
    private void updateUserStop(int userId, int stopId, int viewPagerPosition, boolean addIncidence, String travellerRef, int mainStopId, boolean isStopChange, String routeChangeRef) {
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsUpdateUserStop(sessionId, mRouteSimple.getId(), mRoute.getTravelId(), userId,Utils.getVersionApp(getContext()), stopId,addIncidence, mainStopId,isStopChange,mRoute.getTravel_date(), routeChangeRef);
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);
        Services.post(getActivity(), Services.UPDATE_USER_STOP, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (!pDialog.isShowing()) {
                    pDialog.setMessage(getString(R.string.dialog_upload_progress));
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                final Route route = ParserJson.parserRoute(getActivity(), data);
                if(route != null) {
                    mDb.save(route.getTravelId(), data);
                    mRoute = route;
                    mRouteSimple = mRoute;
                    ((DetailRouteActivity)getActivity()).setTravelId(mRoute.getTravelId());
                    loadData(mRoute, viewPagerPosition);
                    Log.d("@@@@@@ Scanner   @@@@@","Student Added To list: " + travellerRef + " Id: " + userId);
                    final LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getContext());
                    final String broadcastAction = addIncidence ? "onAddedStudentInRoute" : "OnRouteUpdates";
                    if(addIncidence)
                        Log.d("@@@@@@ Scanner   @@@@@","Student Broadcast:" + "onAddedStudentInRoute");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Replaying the scan now finds the traveller on the reloaded route, so
                            // it takes the known-traveller branch when the current page is the
                            // traveller's stop.
                            if(externalReader)
                                sendQRScanned(travellerRef);
                            else {
                                Intent intent = new Intent(broadcastAction);
                                intent.putExtra("route", mRoute);
                                intent.putExtra("traveller_ref", travellerRef);
                                broadcaster.sendBroadcast(intent);
                            }
                        }
                    }, 150);
                }

                if(pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(pDialog.isShowing())
                    pDialog.cancel();
                String errorMgs = getString(R.string.connection_error);
                new CustomDialogUtil(getActivity(),getString(R.string.dialog_login_title_error), errorMgs).showDialog();
            }
        });
    }

    /**
     * Sends the new state and rebuilds everything from the answer, always on the first page. An
     * active route gets the stop selector, the scanner button and the travel lock. Any other state
     * unlocks the travel and hides both buttons. A finished route then starts empty-km recording
     * when it is enabled, or otherwise checks surveys when they are configured.
     */
    private void updateRoute(final int newState){
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsUdapteRoute(sessionId, mRouteSimple.getId(), mRoute.getTravelId(), newState, mRoute.getTravel_date(), Utils.getVersionApp(getContext()));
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
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                final Route route = ParserJson.parserRoute(getActivity(), data);
                if(route != null) {
                    mDb.save(route.getTravelId(), data);
                    mRoute = route;
                    mRouteSimple = mRoute;
                    ((DetailRouteActivity)getActivity()).setTravelId(mRoute.getTravelId());
                    loadData(mRoute, 0);
                    changeStateRoute();
                    if(route.getState() == Constants.STATE_ACTIVATE) {
                        showRouteStopSelectorIfNeeded();
                        showQRModeIfNeeded();
                        lockorUnlockTravel(mRoute, Services.LOCK_TRAVEL);
                    }
                    else {
                        lockorUnlockTravel(mRoute, Services.UNLOCK_TRAVEL);
                        if(stopSelectionMode) {
                            nextStopSelect.setVisibility(View.GONE);
                            nextStopSelect.setOnClickListener(null);
                        }
                        qrNfcButton.setVisibility(View.GONE);
                    }
                    if (route.getState() == Constants.STATE_FINISH && mDb.isRercordEmptyKmEnabled()) {
                        showTrackEmptyKm();
                    } else {
                        if(route.getState() == Constants.STATE_FINISH && moduleConfig.isSurvey_config())
                        checkPendingSurvey();
                    }
                }
                if(pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(pDialog.isShowing())
                    pDialog.cancel();
                String errorMgs = getString(R.string.connection_error);
                new CustomDialogUtil(getActivity(),getString(R.string.dialog_login_title_error), errorMgs).showDialog();
            }
        });
    }

    /**
     * Skipped in reading mode or without a route; the url decides between locking and unlocking,
     * and the answer has no effect.
     */
    private void lockorUnlockTravel(final Route route, String url) {
        if(!readingMode && route!=null) {
            String sessionId = mDb.getObject("session_id");
            final String deviceId = Utils.getDeviceId(getActivityContext());
            String params = ParamsJson.paramsLockUnlockTravel(sessionId, route.getTravelId(), deviceId, Utils.getVersionApp(getContext()));
            Services.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String data = new String(responseBody);
                    data = data.toLowerCase();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.e("LockOrUnLock", "Route " + (route!=null ? route.getId() : -1), error);
                }
            });
        }
    }

    /**
     * Switches the screen into empty-km recording. The chronometer is reused to show hh:mm:ss. GPS
     * fixes arrive every 1000 ms from the low-power stream and feed updateUI, and stream errors
     * are ignored. The finish button sends the minutes and kilometres and then closes the screen,
     * directly or after the survey check.
     */
    private void showTrackEmptyKm() {
        coords = new ArrayList<>();
        reset_route.setVisibility(View.GONE);
        layoutEmptyKm.setVisibility(View.VISIBLE);
        if(getActivity() instanceof DetailRouteActivity) {
            ((DetailRouteActivity)getActivity()).hideActionBar();
            ((DetailRouteActivity)getActivity()).setRecordingEmptyKm(true);
        }
        layout_chrono.setVisibility(View.VISIBLE);
        reset_route.setVisibility(View.GONE);
        // The hidden reset button would send a GET to a fixed demo reset address and ignore the
        // response.
        reset_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Services.get(getActivityContext(), "https://demo.routes.example/admin/routes/reset_demo?code=demo.user", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {}

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
                });
            }
        });

        mChronometer.setFormat("%s");
        mChronometer.setBase(SystemClock.elapsedRealtime());
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long mElapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                // Splits the elapsed milliseconds into hours, remaining minutes and remaining
                // seconds; for example, 3725000 ms gives 01:02:05.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mElapsedMillis),
                        TimeUnit.MILLISECONDS.toMinutes(mElapsedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mElapsedMillis)),
                        TimeUnit.MILLISECONDS.toSeconds(mElapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mElapsedMillis)));
                emptyTime.setText(hms);
            }
        });
        mChronometer.start();
        RxGps rxGps = new RxGps(getActivity());
        rxGps.setInterval(1000);
        // The GPS stream runs on its own thread, which is shut down when recording is finished;
        // the subscription is disposed then, or when the fragment is destroyed.
        scheduler = Schedulers.newThread();
        emptyKmUpdates = rxGps.locationLowPower()
                .subscribeOn(scheduler)
                .subscribe(location -> {
                    updateUI(location.getLatitude(), location.getLongitude());
                }, throwable -> {
                    if (throwable instanceof RxGps.PermissionException) {
                    } else if (throwable instanceof RxGps.PlayServicesNotAvailableException) {
                    }
                });
        finishRecordEmptyKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof DetailRouteActivity) {
                    String sessionId = mDb.getObject("session_id");
                    emptyKmTime = SystemClock.elapsedRealtime() - mChronometer.getBase();
                    mChronometer.stop();
                    emptyKmUpdates.dispose();
                    scheduler.shutdown();
                    // Minutes use integer division, so 125000 ms gives 2; the distance in metres
                    // is divided by 1000 to send kilometres.
                    String params = ParamsJson.paramsSetFinishTime(sessionId, mRouteSimple.getTravelId(), (int) (emptyKmTime / 1000 / 60), totalDistance / 1000, Utils.getVersionApp(getActivityContext()));
                    Services.post(getActivityContext(), Services.SET_FINISH_TIME, params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            if(!pDialog.isShowing()) {
                                pDialog.setMessage(getString(R.string.dialog_upload_progress));
                                pDialog.show();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if(pDialog.isShowing())
                                pDialog.dismiss();
                            // With surveys configured, the activity is finished once the survey
                            // check has answered; SurveyActivity is opened only if the server
                            // reports pending surveys.
                            if(moduleConfig.isSurvey_config())
                            checkPendingSurvey();
                            else
                            getActivity().finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if(pDialog.isShowing())
                                pDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * The first fix is only stored. A later fix counts only when it is at least 1.5 m from the
     * last stored point; it is then added to the total and becomes the new reference point. Fixes
     * under the threshold are dropped without moving the reference. The label shows metres until
     * 1000 m and kilometres after that, for example 1234.567 m gives "1.23" followed by the
     * kilometres string.
     */
    private void updateUI(double lat, double lng) {
        Log.d("KM Vacio", "Actualizando lat lon: " + lat + ", " + lng);
        LatLng location = new LatLng(lat, lng);
        int size = coords.size();
        boolean addNewPoint = false;
        if (size > 0) {
            double distance = SphericalUtil.computeDistanceBetween(coords.get(coords.size() - 1), location);
            if (distance >= 1.5) {
                totalDistance += distance;
                addNewPoint = true;
            }
        } else {
            coords.add(location);
        }
        if (addNewPoint) {
            coords.add(location);
            DecimalFormat formateador = new DecimalFormat("####.##");
            String km = formateador.format(totalDistance) + getString(R.string.meters);
            if (totalDistance >= 1000)
                km = formateador.format(totalDistance/1000) + getString(R.string.kilometers);
            emptyKm.setText(km);
        }
    }

    /**
     * Fetches the full route for the given page. The progress dialog is shown only while attached.
     * On success the JSON is saved, the state label and activity settings are updated, the pager
     * reloads, and an active route also gets the selector and the lock. A failure shows an error
     * only when no route, not even a cached one, has been loaded.
     */
    private void downloadRoute(final int viewPagerPosition){
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsRoute(sessionId, mRouteSimple.getId(), mRouteSimple.getTravelId(), mRouteSimple.getTravel_date(), Utils.getVersionApp(getActivity()));
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);
        Services.post(getActivity(), Services.ROUTE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                Log.d("RouteLoad", "Inicio carga ruta");
                if (!pDialog.isShowing() && isAdded()) {
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                final Route route = ParserJson.parserRoute(getActivity(), data);

                if(route != null && isAdded()) {
                    mDb.save(route.getTravelId(), data);
                    mRoute = route;
                    mRouteSimple = mRoute;
                    setTextStateRoute(mRouteSimple.getState(), mRouteSimple.getType());
                    if(isAdded()) {
                        ((DetailRouteActivity)getActivity()).setTravelId(mRoute.getTravelId());
                        ((DetailRouteActivity)getActivity()).setRefreshRate(mRoute.getRefreshRate());
                    }
                    if(pDialog.isShowing())
                        pDialog.cancel();
                    loadData(mRoute, viewPagerPosition);
                    if(route.getState() == Constants.STATE_ACTIVATE) {
                        showRouteStopSelectorIfNeeded();
                        lockorUnlockTravel(route, Services.LOCK_TRAVEL);
                    }
                }

                if(pDialog.isShowing())
                    pDialog.cancel();

                Log.d("RouteLoad", "Fin carga ruta");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(pDialog.isShowing())
                    pDialog.cancel();
                if(isAdded() && mRoute == null) {
                    String errorMgs = getString(R.string.connection_error);
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_login_title_error), errorMgs).showDialog();
                }
            }
        });
    }

    /**
     * Fetches the stops still to visit and keeps only those with students on the local route. Each
     * name gets a middle dot, and mapStops maps list rows to stops. A delivery route with a
     * STOP_SCHOOL stop among them jumps straight to that stop and returns without a list.
     * Otherwise the user picks from a non-cancellable list. The progress dialog appears only when
     * no route is loaded.
     */
    private void downdloadRemainingStops() {
        String sessionId = mDb.getObject("session_id");
        final HashMap<Integer, Stop> mapStops = new HashMap<>();
        String params = ParamsJson.paramsRemainingStops(sessionId, mRouteSimple.getTravelId(), Utils.getVersionApp(getActivity()));
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);
        Services.post(getActivity(), Services.REMAINING_TRAVLES, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (!pDialog.isShowing() && isAdded() && mRoute == null) {
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                    pDialog.show();
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] resultByte) {
                String data = new String(resultByte);
                List<Stop> remainingStops = removeEmptyStops(ParserJson.parserRemainingStops(getActivity(), data));
                if(remainingStops != null && remainingStops.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    getStopsWithChildren();
                    String[] stopNames = new String[remainingStops.size()];
                    int k = 0;
                    for (int i = 0; i < remainingStops.size(); i++) {
                        Stop m = remainingStops.get(i);
                        // The list is already filtered with hasChildren, so this test always
                        // passes and k advances together with i; that is why mapStops.get(i) is
                        // the same stop as m.
                        if (hasChildren(m)) {
                            String icon = "\u00B7 ";
                            stopNames[k] = icon + m.getName();
                            mapStops.put(k, m);
                            k++;
                            if (mRoute.getType() == Constants.ROUTE_DELIVERY && m.getType() == Constants.STOP_SCHOOL) {
                                int pos = mAdapter.getIndexFromStopId(mapStops.get(i).getId());
                                sendNextRouteSelection(mapStops.get(i));
                                viewPager.setCurrentItem(pos, true);
                                new CustomDialogUtil(getActivity(),"Info", getString(R.string.is_first_stop)).showDialog();
                                return;
                            }
                        }
                    }
                    builder.setTitle(getString(R.string.next_stop));
                    builder.setCancelable(false);
                    builder.setItems(stopNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(dialogRemaining.isShowing())
                                dialogRemaining.dismiss();

                            Stop s = mapStops.get(which);
                            // On a collected route, a STOP_SCHOOL stop can be chosen only when it
                            // is the sole remaining option; otherwise a notice is shown and the
                            // list is fetched again.
                            if (mapStops.size() > 1 && s.getType() == Constants.STOP_SCHOOL && mRoute.getType() == Constants.ROUTE_COLLECTED) {
                                new CustomDialogUtil(getActivity(),"Info", getString(R.string.is_last_stop)).showDialog("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        downdloadRemainingStops();
                                    }
                                });
                            } else {
                                int pos = mAdapter.getIndexFromStopId(mapStops.get(which).getId());
                                sendNextRouteSelection(mapStops.get(which));
                                viewPager.setCurrentItem(pos, true);
                                return;
                            }
                        }
                    });
                    dialogRemaining = builder.create();
                    if(!dialogRemaining.isShowing())
                        dialogRemaining.show();

                }
                if(pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resultByte, Throwable error) {
                if(pDialog.isShowing())
                    pDialog.cancel();
                if(isAdded() && mRoute == null) {
                    String errorMgs = getString(R.string.connection_error);
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_login_title_error), errorMgs).showDialog();
                }
            }
        });
    }

    //////////////////////////////////////////// End services comunications

    // Si hay alguna parada sin estudiantes asignados se elimina de la lista
    private List<Stop> removeEmptyStops(List<Stop> stops) {
        List<Stop> filteredStops = new ArrayList<>();
        if(stops != null) {
            for (Stop s : stops) {
                if(hasChildren(s))
                    filteredStops.add(s);
            }
        }
        return filteredStops;
    }

    /**
     * Looks up the stop by id on the local route and judges its students there; a stop missing
     * from the local route counts as empty.
     */
    private boolean hasChildren(Stop stop) {
        boolean hasChildren = false;
        if(mRoute.getStops()!=null) {
            for (Stop filter : mRoute.getStops()) {
                if (filter.getId() == stop.getId()) {
                    hasChildren = hasStudents(filter);
                    break;
                }
            }
        }
        return hasChildren;
    }

    /**
     * Counts the stops of the loaded route for which hasStudents is true.
     */
    public int getStopsWithChildren() {
        int tam = 0;
        for (int i = 0; i < mRoute.getStops().size(); i++) {
            Stop m = mRoute.getStops().get(i);
            if (hasStudents(m)) {
                tam++;
            }
        }
        return tam;
    }

    /**
     * A stop counts as having students when any of its three lists, all, down or up, is non-null
     * and non-empty.
     */
    private boolean hasStudents(Stop stop) {
        return (stop.getListStudent() != null && stop.getListStudent().size() > 0) || (stop.getDownStudents() != null && stop.getDownStudents().size() > 0) ||
                (stop.getUpStudents() != null && stop.getUpStudents().size() > 0);
    }


    ////////////////////////////////////////// Implemented methods from interfaces
    // Si la ruta de vuelta no está iniciada, se pasa al siguiente estado
    public void callReturnStops() {
        // Only an inactive delivery route advances, to the state returned by Utils.getNextState.
        if(mRouteSimple.getState() == Constants.STATE_INACTIVE && mRouteSimple.getType() == Constants.ROUTE_DELIVERY) {
            int state = Utils.getNextState(mRoute.getState());
            updateRoute(state);
        }
    }

    @Override
    public void sendBusPlate(String plate, String driverName) {
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsBusPlate(sessionId, mRoute.getTravelId(), plate, driverName, Utils.getVersionApp(getContext()));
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
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                String message = ParserJson.parserBusPlate(getActivity(), data);
                if(message != null && !message.isEmpty()) {
                    mRoute.setPlate(plate);
                    mRoute.setDriverName(driverName);
                    setTextPlate(mRoute.getDefaultPlate(), mRoute.getPlate());
                    setTextDriverName(driverName);
                    if(isAdded())
                        new CustomDialogUtil(getActivity(), "", message).showDialog();
                }
                if(pDialog.isShowing())
                    pDialog.cancel();
            }



            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if(pDialog.isShowing())
                    pDialog.cancel();
                if(isAdded()) {
                    String errorMgs = getString(R.string.connection_error);
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_login_title_error), errorMgs).showDialog();
                }
            }
        });
    }


    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void refreshRoute(Route route, int viewPagerPosition) {
        mRoute = route;
        if(qrCameraQRDialog != null
                && qrCameraQRDialog.getDialog() != null
                && qrCameraQRDialog.getDialog().isShowing()) {
            if((viewPagerPosition + 1) < mRoute.getStops().size())
                viewPagerPosition++;
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent("changePositionStopDialogScan");
            intent.putExtra("stopPosition",viewPagerPosition);
            intent.putExtra("route", mRoute);
            localBroadcastManager.sendBroadcast(intent);
        }
        loadData(mRoute, viewPagerPosition);
        showRouteStopSelectorIfNeeded();
    }



    /**
     * Callback through which the QR finish dialog hands back the route it closed.
     */
    public interface OnClosedRouteListener {
        void onClosedRoute(Route route);
    }


    //////////////////////////////////////////////////////// Modules Configuration
    @Override
    public void finishRoute() {
        if(mRoute.getClose_route_qr() == 0) {
            int state = Utils.getNextState(mRoute.getState());
            updateRoute(state);
        } else {
            FinishRouteQRFragment finishRouteQRFragment = FinishRouteQRFragment.newIntance(0, mRoute, FinishRouteQRFragment.TypeScanner.QR, new OnClosedRouteListener() {
                @Override
                public void onClosedRoute(Route route) {
                    mRoute = route;
                    loadData(mRoute,0);
                    changeStateRoute();
                }
            });

            finishRouteQRFragment.show(getChildFragmentManager(),"qr_finish");
        }
    }


    @Override
    public boolean canSendStop(int pos) {
        List<Stop> stops =  mRoute.getStops();
        boolean canFinish = true;
        for (int i = 0; i < pos; i++) {
            Stop stop = stops.get(i);
            if(!stop.isSender()) {
                ArrayList<StudentState> studentsStates = mDb.getStudentStates(mRoute.getTravelId());
                if(studentsStates != null) {
                    canFinish = false;
                    for (StudentState ss : studentsStates) {
                        if(stop.getId() == ss.getStopId()) {
                            canFinish = true;
                        }
                    }
                } else
                    canFinish = false;
            }
        }
        return canFinish;
    }

    @Override
    public boolean canSendStudenData(StopFragment fragment, Student student) {
        if (fragment.isOneEnabled()) {
            Stop stop = fragment.getmStop();
            if (stop.getType() == 0 && mRoute.getType() == Constants.ROUTE_COLLECTED) {
               return true;
            } else if (stop.getType() == Constants.STOP_SCHOOL && mRoute.getType() == Constants.ROUTE_COLLECTED) {
                for (Stop s : mRoute.getStops()) {
                    if (s.getType() == 0) {
                        for (Student stu : s.getListStudent()) {
                            if (stu.getState() != Constants.STUDENT_MARKED_INDETERMINATE && stu.getId() == student.getId()) {
                                return true;
                            }
                        }
                    }
                }
            } else if (stop.getType() == Constants.STOP_SCHOOL && mRoute.getType() == Constants.ROUTE_DELIVERY) {
               return  true;
            } else if (stop.getType() == 0 && mRoute.getType() == Constants.ROUTE_DELIVERY) {
                for (Stop s : mRoute.getStops()) {
                    if (s.getType() == Constants.STOP_SCHOOL) {
                        for (Student stu : s.getListStudent()) {
                            if (stu.getState() != Constants.STUDENT_MARKED_INDETERMINATE && stu.getId() == student.getId()) {
                                return true;
                            }
                        }
                    }
                }
            }
            new DialogsUtil(getActivity(), "Info", "El viajero todavía no tiene estado de subida.").showDialog();
            return false;
        }
        return true;
    }

    /**
     * Here stopId is a stop id, not a pager index. Stops are walked in order and the walk ends at
     * the stop with that id. At most one StopUpdate results: that stop, when it has students or
     * when empty stops are shown (getShowEmptyStops() == 1).
     */
    @Override
    public ArrayList<StopUpdate> routesSend(int stopId, ArrayList<Student> students) {
        ArrayList<StopUpdate> stopUpdates = new ArrayList<>();
        List<Stop> routeStops = mRoute.getStops();
        boolean send = false;
        for (int i = 0; i < routeStops.size() && !send; i++) {
            Stop stop = routeStops.get(i);
            ArrayList<Student> stopStudents = new ArrayList<>();
            // With no student list given, the matching stop supplies its down students followed by
            // its up students. For example, with stops 3, 7 and 9 and stopId 7 holding 2 down and
            // 1 up, one StopUpdate of 3 students results and the loop ends at 7.
            if(students == null) {
                if(stop.getId() == stopId) {
                    stopStudents.addAll(stop.getDownStudents());
                }
                if(stop.getId() == stopId) {
                    stopStudents.addAll(stop.getUpStudents());
                }
            }else {
                stopStudents = students;
            }
            if((stopStudents.size()>0 && (stopStudents == null || (stopStudents != null && stop.getId() == stopId))) || (mRoute.getShowEmptyStops() == 1 && stop.getId() == stopId))
                stopUpdates.add(new StopUpdate(stop.getId(), Utils.createDate(stop.getDate()), stopStudents));

            if(stop.getId() == stopId) {
                send = true;
            }
        }

        return stopUpdates;
    }

    @Override
    public boolean isLastStop(int stopId) {
        // stopId is compared with the last stop's id, as in routesSend.
        return mRoute.getStops().get(mRoute.getStops().size() - 1).getId() == stopId;
    }

    @Override
    public void changeData(Stop stop, int position) {
        // Replaces the stop at that pager position and reloads, staying on that page.
        mRoute.getStops().set(position,stop);
        loadData(mRoute, position);
    }

    @Override
    public void addRetryStop(RetrySendStop retrySendStop) {
        mDb.addRetrySendStop(mRoute.getTravelId(), retrySendStop);
    }

    @Override
    public ArrayList<RetrySendStop> getRetryStops() {
        return mDb.getPendingRetries(mRoute.getTravelId());
    }

    @Override
    public void removeAllRetryStop() {
        // Clears every pending retry by saving null under "<travelId>_pending".
        mDb.save(mRoute.getTravelId()+ "_pending", null);
    }

    //////////////////////////////////////////////////////////// Student Scanner

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the camera request is handled: once granted, QR takes priority over face
        // recognition, and a refusal shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_CAMERA_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(moduleConfig.isQr_enabled())
                        openCameraDialogFragment();
                    else if(moduleConfig.isFace_enabled())
                        openFaceRecDialogFragment();
                }
                else {
                    Toast.makeText(getContext(), "Se necesita el permiso de la cámara para poder escanear códigos QR.", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }


    @Optional
    @OnClick(R.id.qr_nfc_btn)
    public void onClickQr(View view){
        if(moduleConfig.isQr_enabled()) {
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
                }
            } else {
                openCameraDialogFragment();
            }
        } else if(moduleConfig.isNfc_enabled()) {
            if(!NfcUtils.hasNfc(getActivityContext())){
                new CustomDialogUtil(getActivity(), getResources().getString(R.string.dialog_login_title_error), getString(R.string.dont_available_nfc)).showDialog();
            } else {
                if (!NfcUtils.nfcIsEnabled(getActivityContext())) {
                    CustomDialogUtil customDialogUtil = new CustomDialogUtil(getActivity(),getResources().getString(R.string.dialog_login_title_error), getString(R.string.nfc_disabled));
                    customDialogUtil.showDialog(getString(R.string.activate), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NfcUtils.enableNfc(getActivity(), REQUEST_CODE_ENABLE_NFC);
                        }
                    });
                } else {
                    openNfcDialogFragment();
                }
            }
        } else if(moduleConfig.isFace_enabled()) {
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
                }
            } else {
                openFaceRecDialogFragment();
            }
        } else if(mRoute.getReverse_qr_reader() == 1) {
            QRCodeDialogFragment.newInstance(mRoute.getTravelId()).show(getChildFragmentManager(), "dialogQRTravel");
        }
    }

    public void openFaceRecDialogFragment() {
        // The stored default camera "back" maps to camera 0, and any other value to 1; the scanner
        // opens on the current page's stop.
        int currentPosition = viewPager.getCurrentItem();
        int defaultCameraId = mDb.getDefaultCamera().equals("back") ? 0 : 1;
        qrCameraQRDialog = SimpleScannerFragment.newIntance(defaultCameraId, mRoute, currentPosition, SimpleScannerFragment.TypeScanner.FACE);
        qrCameraQRDialog.show(getFragmentManager(), "dialogFace");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the NFC settings return, the scanner opens if NFC is now on, whatever the result
        // code. A created absence reloads the route on the current page.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_ENABLE_NFC) {
            if(NfcUtils.nfcIsEnabled(getActivityContext())) {
                openNfcDialogFragment();
            }
        } else if(requestCode == REQUEST_CODE_CREATE_ABSENCE && resultCode == Activity.RESULT_OK) {
            downloadRoute(viewPager.getCurrentItem());
        }
    }

    private void openNfcDialogFragment() {
        // The NFC scanner opens on the current page's stop, with the camera index fixed at 0.
        int currentPosition = viewPager.getCurrentItem();
        qrCameraQRDialog = SimpleScannerFragment.newIntance(0, mRoute, currentPosition, SimpleScannerFragment.TypeScanner.NFC);
        qrCameraQRDialog.show(getFragmentManager(), "dialogQr");
    }

    private void openCameraDialogFragment() {
        // Without a reverse reader the camera scanner opens directly; otherwise a menu offers
        // scanning (row 0) or showing the travel's QR with its name and date (row 1), and closing
        // that QR reloads the route.
        if(mRoute.getReverse_qr_reader() == 0) {
            openCameraQR();
        } else {
            PowerMenu popupMenu = new PowerMenu.Builder(getContext())
                    .addItem(new PowerMenuItem("Escanear QR", false))
                    .addItem(new PowerMenuItem("Mostrar QR", false))
                    .setAnimation(MenuAnimation.SHOW_UP_CENTER)
                    .setMenuRadius(10f)
                    .setMenuShadow(10f)
                    .setTextColor(ColorUtils.getMainColor(getContext()))
                    .setTextGravity(Gravity.CENTER)
                    .setTextSize(13)
                    .setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                    .setSelectedTextColor(Color.WHITE)
                    .setMenuColor(Color.WHITE)
                    .setSelectedMenuColor(ContextCompat.getColor(getContext(), R.color.colorPrimary)).build();
            popupMenu.showAsAnchorCenter(qrNfcButton);
            popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                @Override
                public void onItemClick(int position, PowerMenuItem item) {
                    switch (position) {
                        case 0:
                            openCameraQR();
                            break;
                        case 1:
                            QRCodeDialogFragment.newInstance(mRoute.getRef(), mRoute.getName() + '\n' + mRoute.getTravel_date(), new QRCodeDialogFragment.OnCloseQRCodeDialog() {
                                @Override
                                public void onClose() {
                                    downloadRoute(viewPager.getCurrentItem());
                                }
                            }).show(getFragmentManager(), "qrTravelReader");
                            break;
                    }
                    popupMenu.dismiss();
                }
            });
        }
    }

    private void openCameraQR() {
        // Any stored default other than "back" opens camera 1.
        if (mDb.getDefaultCamera().equals("back")) openScanner(0);
        else openScanner(1);
    }

    private void openScanner(int camera) {
        int currentPosition = viewPager.getCurrentItem();
        qrCameraQRDialog = SimpleScannerFragment.newIntance(camera, mRoute, currentPosition, SimpleScannerFragment.TypeScanner.QR);
        qrCameraQRDialog.show(getFragmentManager(), "dialogQr");
    }

    @Override
    public void onAddAbsence(Student student) {
        Intent intent = new Intent(getContext(), DetailsAbsenceActivity.class);
        intent.putExtra("student", student);
        // The absence screen is started from the activity with request code 104, the code that
        // onActivityResult here checks.
        getActivityContext().startActivityForResult(intent, REQUEST_CODE_CREATE_ABSENCE);
    }

    public void checkPendingSurvey() {
        // A status of STATUS_OK in the parsed response opens SurveyActivity with the surveys, the
        // route id and the travel id; failures are ignored. onFinish runs after either outcome,
        // and this is where the screen closes after an empty-km recording.
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsCheckPendingSurvey(sessionId, mRoute.getId(), Utils.getVersionApp(getActivity()));
        Services.post(getActivityContext(), Services.PENDING_SURVEYS, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                // Aqui intentamos parsear el json
                Type listType = new TypeToken<ResponseSurveys>() {}.getType();
                ResponseSurveys responseSurveys = new Gson().fromJson(data, listType);
                 if(responseSurveys != null  && responseSurveys.getStatus()==Constants.STATUS_OK){
                    // Hay encuestas pendientes: se abre la actividad de encuestas
                    Intent i = new Intent(getActivity(), SurveyActivity.class);
                    i.putExtra("surveys",responseSurveys.getResponse());
                    i.putExtra("route_id",mRoute.getId());
                     i.putExtra("travel_id",mRouteSimple.getTravelId());
                    startActivity(i);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] resultByte, Throwable error) {

            }

            @Override
            public void onFinish() {
                // After the empty-km recording has been sent, the screen closes only now.
                if(emptyKmTime > 0)
                    getActivity().finish();
            }
        });
    }

    @Override
    public ArrayList<StopUpdate> routesSend(int stopId, int numTravellers) {
        return null;
    }
}
