/*
 * Shows one stop of a route as a page: the stop name and icon, the lists of students getting off
 * (down) and on (up), their send buttons, add-traveller icons and unmarked-student counts.
 * onCreateView reads the route, stop, position and flags that newInstace put in the arguments,
 * wires the send buttons, calls loadData and registers local receivers that blink the stop name
 * while the device is at this stop and relay each entry or exit as a "sendRouteStopEvent"
 * broadcast. Sending goes from sendData or notifyStudent into sendPendingData, which adds the
 * ITravel's pending retries to this stop's updates, posts them and then refreshes or finishes the
 * route through ITravel, or stores a retry when the request fails. The two list adapters are state
 * shared by loadStudents, lackStudent, getComponentsStudents and onDetach, and setITravel has to
 * be called before anything is sent.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;
import com.dorromex.traceusmon.LocationUpdateService;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseFragment;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.customviews.ComponentStudent;
import com.dorromex.traceusmon.detail_route.StudentQRAdapter;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.StopUpdate;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.TutorInfo;
import com.dorromex.traceusmon.subscriptions.SearchStudentsDialogFragment;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the IControllerDialogSend that ControllerDialogSend calls back through sendData, and is
 * passed three times to each StudentQRAdapter as the student component listeners.
 */
public class StopFragment extends BaseFragment implements IControllerDialogSend, ComponentStudent.ComponentStudentListener, ComponentStudent.ComponentStudentCallListener {

    /**
     * Receives the absences that onAddAbsence forwards; while it is null, absences are dropped.
     */
    private ComponentStudent.ComponentStudentListener mListener;
    /**
     * The bound views below are filled in by ButterKnife.bind in onCreateView and stay null until
     * then, so nothing that touches them may run before the view exists.
     */
    @BindView(R.id.stop_fragment_stop_no_geolocated)
    TextView tvStopNoGeolocated;
    /**
     * loadStudents picks an adapter by comparing the list with llStudentsUp, so any list other
     * than llStudentsUp is served by the down adapter.
     */
    @BindView(R.id.stop_fragment_students_down)
    ListView llStudentsDown;
    @BindView(R.id.stop_fragment_students_up)
    ListView llStudentsUp;
    @BindView(R.id.stop_fragment_location_stop)
    ImageView ivLocationStop;
    @BindView(R.id.stop_fragment_header_up)
    RelativeLayout rlHeaderUp;
    @BindView(R.id.stop_fragment_header_down)
    RelativeLayout rlHeaderDown;
    @BindView(R.id.stop_fragment_icon_stop)
    ImageView ivIconStop;
    @BindView(R.id.stop_fragment_stop_name)
    TextView tvNameStop;
    /**
     * Both send buttons are styled by colorizeButtons while their list has students, and then
     * restyled by setStateSendStudent once the stop is sent or pending.
     */
    @BindView(R.id.stop_fragment_send_down_stop)
    TextView tvSendDownStop;
    @BindView(R.id.stop_fragment_send_up_stop)
    TextView tvSendUPStop;
    /**
     * Both add-traveller icons open the student search; loadData decides which of them is visible.
     */
    @BindView(R.id.stop_fragment_up_add_traveller)
    ImageView ivUpAddTraveller;
    @BindView(R.id.stop_fragment_down_add_traveller)
    ImageView ivDownAddTraveller;
    @BindView(R.id.stop_fragment_count_students)
    TextView tvCountStudents;
    @BindView(R.id.stop_fragment_up_count)
    TextView tvCountUp;
    @BindView(R.id.stop_fragment_down_count)
    TextView tvCountDown;
    /**
     * Created in onCreate and again in onCreateView, so a rebuilt view of a retained fragment gets
     * a fresh helper.
     */
    private DBHelper mDb;
    /**
     * Holds the index of the option picked in showOrderingOptions, 0 for the first and 1 for the
     * second, and is set before both lists are reloaded.
     */
    int orderSelected = 0;

    /**
     * Objeto que sirve de ayuda en el intercambio de información
     */
    private ITravel iTravel;
    /**
     * Posicion que ocupa la parada
     */
    private int posStop;
    /**
     * Total de paradas
     */
    private int total;
    /**
     * Parada que se muestra
     */
    private Stop mStop;
    /**
     * Ruta a la que pertenece la parada
     */
    private Route mRoute;
    /**
     * Indica si es o no la última parada
     */
    private boolean isLastStop;

    /**
     * Indica si la ruta estará solo para información
     */
    private boolean readingMode = false;

    /**
     * Reacts only to the stop with this page's id: it starts the blinking when the location
     * service has a last location for this travel and stop, and relays the entry in every matching
     * case.
     */
    private final BroadcastReceiver onStopEnterBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "stop" extra gives null and the broadcast is ignored; missing coordinates
            // read as 0.
            Stop stop = (Stop) intent.getSerializableExtra("stop");
            double lat = intent.getDoubleExtra("latitude", 0);
            double lon = intent.getDoubleExtra("longitude", 0);
            String travelId = intent.getStringExtra("travelId");
            // If stop is active send INs
            if (stop != null && stop.getId() == mStop.getId()) {
                // The key joins this route's travel id and this stop's id with an underscore, so
                // travel "T1" and stop 7 give "T1_7"; the relayed event uses the intent's own
                // travelId instead.
                if (LocationUpdateService.lastLocs
                        .containsKey(mRoute.getTravelId() + "_" + mStop.getId())) {
                    inStop();
                }
                // Action 0 marks an entry; the exit receiver relays the same event with action 1.
                sendRouteStopEvent(mStop.getId(), 0, lat, lon, travelId);
            }
        }
    };
    /**
     * Mirrors the entry receiver for exits, but stops the blinking without consulting the
     * service's last locations.
     */
    private final BroadcastReceiver onStopExitBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Stop stop = (Stop) intent.getSerializableExtra("stop");
            double lat = intent.getDoubleExtra("latitude", 0);
            double lon = intent.getDoubleExtra("longitude", 0);
            String travelId = intent.getStringExtra("travelId");
            // If stop is active send OUTs
            if (stop != null && stop.getId() == mStop.getId()) {
                outStop();
                sendRouteStopEvent(mStop.getId(), 1, lat, lon, travelId);
            }
        }
    };

    String ref = "";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; all
     * data comes in through the arguments.
     */
    public StopFragment() {
    }

    /**
     * Crea una instancia del fragment correspondiente a la parada seleccionada
     *
     * @param stop        Parada necesaria para mostrar informacion
     * @param position    posicion de la parada en el objeto ruta
     * @param total       total de paradas
     * @param route       route que ocupa el listView
     * @param readingMode indica si hay que activar el modo lectura
     * @return StopFragment
     */
    public static StopFragment newInstace(Stop stop, int position, int total, Route route, boolean readingMode, boolean isLastOne) {
        // Every value goes into the argument bundle so the framework can restore it when it
        // re-creates the fragment; onCreateView reads them back under the same keys.
        StopFragment stopFragment = new StopFragment();
        Bundle args = new Bundle();
        args.putSerializable("RouteSimple", route);
        args.putSerializable("stop", stop);
        // Position and total are stored as boxed Integers; onCreateView reads them with getInt,
        // which falls back to 0 when a key is absent.
        args.putSerializable("pos_stop", position);
        args.putSerializable("total_stop", total);
        args.putBoolean("Modo lectura", readingMode);
        args.putBoolean("last_stop", isLastOne);
        stopFragment.setArguments(args);
        return stopFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.INTENT_REQUEST_DATA) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing id reads as 0, which only updates a student whose id is 0; an id in
                // neither list reloads nothing.
                int id = data.getIntExtra("id", 0);
                String annotations = data.getStringExtra("annotations");

                boolean found = false;
                // found becomes true once the student is found and ends the loop. After a down
                // match it is still true, so the up list is reloaded as well.
                for (int i = 0; i < mStop.getDownStudents().size() && !found; i++) {
                    Student s = mStop.getDownStudents().get(i);

                    if (id == s.getId()) {
                        found = true;
                        s.setAnnotations(annotations);
                    }
                }

                // loadStudents reuses the existing adapter, so this only swaps its data and
                // redraws the rows.
                if (found) {
                    loadStudents(mStop.getDownStudents(), llStudentsDown, rlHeaderDown);
                } else {
                    found = false;
                    for (int i = 0; i < mStop.getUpStudents().size() && !found; i++) {
                        Student s = mStop.getUpStudents().get(i);

                        if (id == s.getId()) {
                            found = true;
                            s.setAnnotations(annotations);
                        }
                    }
                }
                if (found) {
                    loadStudents(mStop.getUpStudents(), llStudentsUp, rlHeaderUp);
                }
            }
        }
    }

    /**
     * Offers two single-choice options; choosing one stores its index and reloads both lists
     * through their existing adapters.
     */
    public void showOrderingOptions() {
        CustomDialogUtil mDialog = new CustomDialogUtil(getActivity(), "Ordernar listado usuarios", "Selecciona cómo quieres ordenar el listado");
        mDialog.selectionDialogSingleChoice(new String[]{"Por apellidos", "Por grupo"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                orderSelected = which;
                loadStudents(mStop.getDownStudents(), llStudentsDown, rlHeaderDown);
                loadStudents(mStop.getUpStudents(), llStudentsUp, rlHeaderUp);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mDb = new DBHelper(getActivity());
        // Replaces the static map on RouteFragment, so every stop page created clears whatever
        // other pages had put there.
        RouteFragment.attachedStudent = new HashMap<>();
    }

    /**
     * Relays a stop entry (action 0) or exit (action 1) with its position and travel id to local
     * receivers of "sendRouteStopEvent".
     */
    private void sendRouteStopEvent(int stopId, int action, double latitude, double longitude, String travelId) {
        Intent localMsg = new Intent("sendRouteStopEvent");
        localMsg.putExtra("stopId", stopId);
        localMsg.putExtra("action", action);
        localMsg.putExtra("latitude", latitude);
        localMsg.putExtra("longitude", longitude);
        localMsg.putExtra("travelId", travelId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(localMsg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stop_fragment, container, false);
        ButterKnife.bind(this, v);
        mDb = new DBHelper(getActivity());
        // Without a stored "modules_config" a default Configuration is used; moduleConfig is read
        // later by editableStop and by the send success handler.
        if (mDb.getObject("modules_config") != null) {
            moduleConfig = ParserJson.parseConfiguration(getActivity(), mDb.getObject("modules_config"));
        } else {
            moduleConfig = new Configuration();
        }
        // Needs the arguments set by newInstace; a fragment built any other way has no arguments
        // and fails here.
        mRoute = (Route) getArguments().getSerializable("RouteSimple");
        mStop = (Stop) getArguments().getSerializable("stop");
        // posStop is zero-based: loadData formats the title with posStop + 1, so position 0 of
        // total 5 is shown with 1 and 5.
        posStop = getArguments().getInt("pos_stop", 0);
        total = getArguments().getInt("total_stop", 0);
        isLastStop = getArguments().getBoolean("last_stop");
        readingMode = getArguments().getBoolean("Modo lectura");

        // In reading mode only an information dialog is shown, and with an inactive route nothing
        // happens. A button in the pressed state opens the confirmation dialog; otherwise the down
        // students are sent without it, through the controller when the route hides empty stops
        // and has travellers enabled, and through sendData in every other case.
        tvSendDownStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!readingMode) {
                    if (isRouteActive()) {
                        ControllerDialogSend controllerDialog = new ControllerDialogSend(
                                getActivity(),
                                StopFragment.this,
                                mStop.getDownStudents());
                        if (view.isPressed()) {
                            controllerDialog.showDialog();
                        } else {
                            // Both flags must be 0 for the controller to send; either flag set to
                            // a non-zero value sends the whole list through sendData.
                            if (mRoute.getShowEmptyStops() == 0 && mRoute.getTravellers_disabled() == 0) {
                                controllerDialog.sendStudents();
                            } else {
                                sendData(mStop.getDownStudents());
                            }
                        }
                    }
                } else {
                    new CustomDialogUtil(getActivity(),
                            getActivity().getString(R.string.dialog_back_detail_route_title),
                            getActivity().getString(R.string.msg_action_reading_mode)).showDialog();
                }
            }
        });

        // Same flow as the down button, but for the up list, and the controller path calls
        // sendStudentsMarkedNo instead of sendStudents.
        tvSendUPStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!readingMode) {
                    if (isRouteActive()) {
                        ControllerDialogSend controllerDialog = new ControllerDialogSend(
                                getActivity(),
                                StopFragment.this,
                                mStop.getUpStudents());
                        if (view.isPressed()) {
                            controllerDialog.showDialog();
                        } else {
                            if (mRoute.getShowEmptyStops() == 0 && mRoute.getTravellers_disabled() == 0) {
                                controllerDialog.sendStudentsMarkedNo();
                            } else {
                                sendData(mStop.getUpStudents());
                            }
                        }
                    }
                } else {
                    new CustomDialogUtil(getActivity(),
                            getActivity().getString(R.string.dialog_back_detail_route_title),
                            getActivity().getString(R.string.msg_action_reading_mode)).showDialog();
                }
            }
        });
        // Runs only after the arguments are read, since it uses mStop, mRoute, posStop and
        // readingMode.
        loadData();

        // Registered here and unregistered in onDestroyView, so each view registers the pair once.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onStopEnterBroadcast, new IntentFilter("onStopEntered"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onStopExitBroadcast, new IntentFilter("onStopExited"));
        // An entry broadcast sent before these receivers were registered is missed, so the
        // service's last locations are checked directly to start the blinking.
        if (LocationUpdateService.lastLocs.containsKey(mRoute.getTravelId() + "_" + mStop.getId())) {
            inStop();
        }

        return v;
    }

    /**
     * True when either send button is visible; loadData hides both when the stop cannot be sent.
     */
    public boolean isUpOrDownVisible() {
        return (tvSendDownStop.getVisibility() == View.VISIBLE ||
                tvSendUPStop.getVisibility() == View.VISIBLE) ? true : false;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The stop receivers belong to the view they were registered with: a page the pager has rebuilt
     * must not report its stop's events again.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onStopEnterBroadcast);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onStopExitBroadcast);
        super.onDestroyView();
    }

    /**
     * A null route counts as inactive.
     */
    private boolean isRouteActive() {
        boolean isRouteActive = false;
        if (mRoute != null && mRoute.getState() == Constants.STATE_ACTIVATE) {
            isRouteActive = true;
        }
        return isRouteActive;
    }

    /**
     * Fades the stop name in over 500 ms after a 20 ms offset and reverses without end, so it
     * blinks until outStop clears it; a second call replaces the running animation.
     */
    public void inStop() {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        tvNameStop.startAnimation(animation);
    }

    public void outStop() {
        tvNameStop.clearAnimation();
    }


    /**
     * Cargar los datos necesarios en la vista.
     */
    public void loadData() {
        //Titulo de la parada
        tvNameStop.setText(mStop.getName() + " " + String.format(getActivity().getString(R.string.text_name_stop_post_stop), (posStop + 1), total));
        //Icono de la parada
        setIconStop();
        //Se determina si la parada es o no editable
        editableStop();
        //Se mira si en la parada hay alumnos que bajan
        if (mStop.getDownStudents().size() > 0) {
            // Styles the down button as outlined only when there are down students;
            // setStateSendStudent may restyle it later in this method.
            loadStudents(mStop.getDownStudents(), llStudentsDown, rlHeaderDown);
            colorizeButtons(tvSendDownStop);
        } else {
            // An empty down list keeps its header only when the route shows empty stops and the
            // stop is one where students get off: a standard stop on a delivery route or a school
            // stop on a collection route. For example a collection route with empty stops shown
            // hides the header at a standard (type 0) stop.
            if (mRoute.getShowEmptyStops() == 0 ||
                    (mRoute.getType() == Constants.ROUTE_COLLECTED && mStop.getType() == 0) ||
                    (mRoute.getType() == Constants.ROUTE_DELIVERY && mStop.getType() == Constants.STOP_SCHOOL)) {
                rlHeaderDown.setVisibility(View.GONE);
            }
        }
        //Se mira si en la parada hay alumnos que suben
        if (mStop.getUpStudents().size() > 0) {
            loadStudents(mStop.getUpStudents(), llStudentsUp, rlHeaderUp);
            colorizeButtons(tvSendUPStop);
        } else {
            // Mirror of the down case: an empty up list keeps its header only when empty stops are
            // shown and the stop is a school stop on a delivery route or a standard stop on a
            // collection route.
            if (mRoute.getShowEmptyStops() == 0 ||
                    (mRoute.getType() == Constants.ROUTE_COLLECTED && mStop.getType() == Constants.STOP_SCHOOL) ||
                    (mRoute.getType() == Constants.ROUTE_DELIVERY && mStop.getType() == 0)) {
                rlHeaderUp.setVisibility(View.GONE);
            }
        }
        //Se setea el texto con el numero de alumnos que faltan para culminar el proceso de recogida o entrega
        setTextLackStudents();

        // The add-traveller icons appear only when the route enables them with 1 and is not
        // finished. The up icon shows at standard stops of collection routes and school stops of
        // delivery routes; on other route types its visibility is left as it was, and the down
        // icon is hidden in both branches.
        if (mRoute.isAddTravellerEnabled() == 1 && mRoute != null && mRoute.getState() != Constants.STATE_FINISH) {
            if (mRoute.getType() == Constants.ROUTE_COLLECTED) {
                if (mStop.getType() == 0) {
                    ivUpAddTraveller.setVisibility(View.VISIBLE);
                } else {
                    ivUpAddTraveller.setVisibility(View.GONE);
                }
            } else if (mRoute.getType() == Constants.ROUTE_DELIVERY) {
                if (mStop.getType() == Constants.STOP_SCHOOL) {
                    ivUpAddTraveller.setVisibility(View.VISIBLE);
                } else {
                    ivUpAddTraveller.setVisibility(View.GONE);
                }
            }
            ivDownAddTraveller.setVisibility(View.GONE);
            tintImage(ivDownAddTraveller);
            tintImage(ivUpAddTraveller);
        } else {
            ivDownAddTraveller.setVisibility(View.GONE);
            ivUpAddTraveller.setVisibility(View.GONE);
        }

        // Without an ITravel, the send buttons and the not-geolocated notice keep the visibility
        // set by the layout.
        if (iTravel != null) {
            // A stop can be sent when ITravel allows this position, the route is in stop-selector
            // mode, or a pending retry exists for this stop, and in all three cases only on an
            // active route outside reading mode.
            if ((iTravel.canSendStop(posStop) || mRoute.getStopsSelectorMode() || hasRetryStop())
                    && mRoute.getState() == Constants.STATE_ACTIVATE && !readingMode) {
                // Only restyles the buttons; their visibility stays as already set.
                setStateSendStudent(tvSendDownStop, mStop.isDownSend());

                setStateSendStudent(tvSendUPStop, mStop.isUpSend());
            } else {
                tvSendDownStop.setVisibility(View.GONE);
                tvSendUPStop.setVisibility(View.GONE);
            }

            // A pending position of 1 means the stop has no confirmed location yet and shows the
            // notice.
            if (mStop.getPositionPending() == 1) {
                tvStopNoGeolocated.setVisibility(View.VISIBLE);
            } else {
                tvStopNoGeolocated.setVisibility(View.GONE);
            }
        }

        // The up icon searches with isDown false and the down icon with isDown true; the listeners
        // are set again on every loadData.
        ivUpAddTraveller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchChildren(false);
            }
        });
        ivDownAddTraveller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchChildren(true);
            }
        });
    }


    /**
     * Reads the pending retries of this travel from the database and matches them by stop id; a
     * null list means no retry.
     */
    private boolean hasRetryStop() {
        ArrayList<RetrySendStop> retries = mDb.getPendingRetries(mRoute.getTravelId());

        if (retries != null) {
            for (RetrySendStop retryStop : retries) {
                if (retryStop.getStop().getId() == mStop.getId()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the stored stop of the first retry with this stop's id, or null; setStateSendStudent
     * calls it only after hasRetryStop found one, so both query the database.
     */
    private Stop getRetryStop() {
        ArrayList<RetrySendStop> retries = mDb.getPendingRetries(mRoute.getTravelId());

        if (retries != null) {
            for (RetrySendStop retryStop : retries) {
                if (retryStop.getStop().getId() == mStop.getId()) {
                    return retryStop.getStop();
                }
            }
        }
        return null;
    }


    /**
     * Busca alumnos pendientes
     *
     * @param isDown indica si son bajadas
     */
    private void searchChildren(boolean isDown) {
        // Only a delivery route searched from the down icon sets showRemainingGo, and only a
        // collection route searched from the up icon sets showRemainingBack; every other pairing
        // passes both as false.
        boolean showRemainingGo = (mRoute.getType() == Constants.ROUTE_DELIVERY && isDown);
        boolean showRemainingBack = (mRoute.getType() == Constants.ROUTE_COLLECTED && !isDown);

        new SearchStudentsDialogFragment(new SearchStudentsDialogFragment.OnSearchUsersDialogListener() {
            @Override
            public void onSelectUser(final Student selectedStudent) {
                // The picked student is placed relative to this page's stop; isUp is passed as
                // false from both icons.
                processStopsSelection(mStop.getId(), selectedStudent.getId(), selectedStudent.getRef(), false);
            }
        }, mRoute, new ArrayList<>(), showRemainingGo, showRemainingBack).show(getActivity().getSupportFragmentManager(), "searchUsersDialog");
    }

    /**
     * On a collection route the current stop is broadcast as stopId with a chosen school stop as
     * the organizational stop. On any other route a chosen standard stop becomes stopId, and the
     * three-argument broadcast adds this page's stop as the organizational stop for delivery
     * routes.
     */
    public void processStopsSelection(final int organizationStopId, final int selectedStudentId, final String ref, boolean isUp) {
        if (mRoute.getType() == Constants.ROUTE_COLLECTED) {
            final ArrayList<String> allOrganizationsValues = new ArrayList<>();
            final ArrayList<Stop> allOrganizations = new ArrayList<>();

            // Collects from every stop of the route, with names and stops in two parallel lists so
            // a dialog index picks the matching stop.
            for (int m = 0; m < mRoute.getStopsAll().size(); m++) {
                Stop s = mRoute.getStopsAll().get(m);
                if (s.getType() == Constants.STOP_SCHOOL) {
                    allOrganizationsValues.add(s.getName());
                    allOrganizations.add(s);
                }
            }
            // Two or more school stops are offered in a dialog; a single one is used without
            // asking.
            if (allOrganizationsValues.size() > 1) {
                String dialogTitle = getActivity().getString(R.string.title_select_organization_stop_back);
                String titlePrefStop = getActivity().getString(R.string.organization_go);
                DialogsUtil mUtil = new DialogsUtil(getActivity(), titlePrefStop, dialogTitle);
                mUtil.selectionDialogSingleChoice(allOrganizationsValues.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes both parallel lists, since each name was added together
                        // with its stop.
                        Stop selectedOrganizationStop = allOrganizations.get(which);
                        sendStopChangeBroadcast(
                                organizationStopId,
                                selectedStudentId, ref, selectedOrganizationStop.getId());
                        dialog.dismiss();
                    }
                });
            } else {
                // Takes the first collected school stop without showing a dialog.
                Stop selectedOrganizationStop = allOrganizations.get(0);
                sendStopChangeBroadcast(
                        organizationStopId,
                        selectedStudentId, ref, selectedOrganizationStop.getId());
            }

        } else {
            final ArrayList<String> allStandardStopsValues = new ArrayList<>();
            final ArrayList<Stop> allStandardStops = new ArrayList<>();

            // Same collection as above, but keeping standard (type 0) stops.
            for (int m = 0; m < mRoute.getStopsAll().size(); m++) {
                Stop s = mRoute.getStopsAll().get(m);
                if (s.getType() == 0) {
                    allStandardStopsValues.add(s.getName());
                    allStandardStops.add(s);
                }
            }

            // On other route types the user picks a standard (type 0) stop only when there are two
            // or more and the fragment is attached. A single one is used without asking; with
            // none, nothing is broadcast.
            if (allStandardStopsValues.size() > 1) {
                if (isAdded()) {
                    String dialogTitle = getActivity().getString(R.string.title_select_organization_stop_go);
                    String titlePrefStop = getActivity().getString(R.string.delivery_stop);
                    DialogsUtil mUtil = new DialogsUtil(getActivity(), titlePrefStop, dialogTitle);
                    mUtil.selectionDialogSingleChoice(allStandardStopsValues.toArray(new String[]{}), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Stop selectedStop = allStandardStops.get(which);
                            sendStopChangeBroadcast(
                                    selectedStop.getId(),
                                    selectedStudentId, ref);
                            dialog.dismiss();
                        }
                    });
                }
            } else if (allStandardStopsValues.size() == 1) {
                sendStopChangeBroadcast(allStandardStops.get(0).getId(), selectedStudentId, ref);
            }
        }
    }

    /**
     * Announces a change of stop for a traveller on "onUpdateRouteBroadcast", always flagged to
     * add an incidence; only delivery routes carry this page's stop as the organizational stop.
     */
    private void sendStopChangeBroadcast(int stopId, int user_id, String ref) {
        Intent intent = new Intent("onUpdateRouteBroadcast");
        intent.putExtra("userId", user_id);
        intent.putExtra("stopId", stopId);
        if (mRoute.getType() == Constants.ROUTE_DELIVERY) {
            intent.putExtra("organizational_stop_id", mStop.getId());
        }
        intent.putExtra("add_incidence", true);
        intent.putExtra("traveller_ref", ref);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    /**
     * Like the three-argument overload, but the organizational stop is always set, from the
     * caller's choice.
     */
    private void sendStopChangeBroadcast(int stopId, int user_id, String ref, int organizational_stop_id) {
        Intent intent = new Intent("onUpdateRouteBroadcast");
        intent.putExtra("userId", user_id);
        intent.putExtra("stopId", stopId);
        intent.putExtra("add_incidence", true);
        intent.putExtra("traveller_ref", ref);
        intent.putExtra("organizational_stop_id", organizational_stop_id);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Estado para enviar los alumnos
     *
     * @param tv   textview necesario para la uniformidad de los botones
     * @param send determina si la bajada o la subida han sido enviadas
     */
    private void setStateSendStudent(TextView tv, boolean send) {
        // A sent side shows the forward text; an unsent one shows the pending text when the stop
        // is marked as sender, or when its stored retry stop reports a new sender state. Otherwise
        // the button keeps its earlier style.
        if (send) {
            changedButtonSend(tv, getActivity().getString(R.string.component_stop_text_forward));
        } else if (mStop.isSender()) {
            changedButtonSend(tv, getActivity().getString(R.string.component_stop_text_pending));
        } else {
            if (hasRetryStop()) {
                if (getRetryStop().isSenderNewStateRetry()) {
                    changedButtonSend(tv, getActivity().getString(R.string.component_stop_text_pending));
                }
            }
        }
    }

    /**
     * Colours the icon with the theme's main colour.
     */
    private void tintImage(ImageView tintIcon) {
        tintIcon.setColorFilter(getMainColor());
    }

    /**
     * Color de los botones segun tema y color seleccionado
     *
     * @param tv boton tipo textview
     */
    private void colorizeButtons(TextView tv) {
        // Outlined style: main-colour text and 1 px border on a white fill with radius 10, the
        // inverse of changedButtonSend's filled style.
        tv.setTextColor(getMainColor());
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(getResources().getColor(R.color.white));
        shape.setCornerRadius(10);
        shape.setStroke(1, getMainColor());

        tv.setBackgroundDrawable(shape);
    }

    /**
     * Cambia las propiedades del boton
     *
     * @param tv   boton que estamos editando
     * @param text texto por el que se sustituye
     */
    private void changedButtonSend(TextView tv, String text) {
        // Filled style used for sent or pending sides: the text is replaced and drawn in white on
        // the main colour.
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.white));
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(getMainColor());
        shape.setCornerRadius(10);
        shape.setStroke(1, getMainColor());
        tv.setBackgroundDrawable(shape);
    }

    /**
     * Each adapter is created on the first loadStudents call for its list and then reused;
     * lackStudent, getComponentsStudents and onDetach treat a null adapter as an empty list.
     */
    StudentQRAdapter adapter = null;
    StudentQRAdapter adapterUp = null;

    /**
     * Cargar alumnos en el listado; si no hay alumnos se oculta la cabecera
     *
     * @param students        Listado de alumnos
     * @param lv              Listview donde se mostrará
     * @param rlHeaderStudent Cabecera que puede mostrarse o no.
     */
    private void loadStudents(List<Student> students, ListView lv, RelativeLayout rlHeaderStudent) {
        // Each list has its own adapter (adapter for the down list, adapterUp for the up list),
        // created once with mRoute, mStop and readingMode as they are at that moment. Later calls
        // only replace its data.
        StudentQRAdapter listAdapter = lv == llStudentsUp ? adapterUp : adapter;
        if (listAdapter == null) {
            listAdapter = new StudentQRAdapter(
                    getActivity(),
                    students,
                    mRoute,
                    mStop,
                    readingMode,
                    this,
                    this,
                    this);
            if (lv == llStudentsUp) {
                adapterUp = listAdapter;
            } else {
                adapter = listAdapter;
            }
        }
        // An empty list hides its header and leaves the list's own visibility unchanged.
        if (students.size() > 0) {
            lv.setVisibility(View.VISIBLE);
            // The adapter is set again on every reload; the touch listener returns false, so it
            // consumes no touch and the list handles scrolling and clicks as usual.
            lv.setAdapter(listAdapter);
            lv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            // New data and a redraw are both needed, since the adapter was created with the list
            // passed on its first call.
            listAdapter.setData(students);
            listAdapter.notifyDataSetChanged();


        } else {
            rlHeaderStudent.setVisibility(View.GONE);
        }
    }


    /**
     * Verifica si una parada es editable o no
     */
    private void editableStop() {
        // The location button stays only when stops are editable, the route is active, the stop is
        // not a school stop, and audit mode is on or the stored app version is 0; otherwise it is
        // hidden.
        boolean isEditable = (mRoute.getEditableStops() == Constants.EDITABLE_STOP) ? true : false;
        boolean isRouteActive = (mRoute.getState() == Constants.STATE_ACTIVATE) ? true : false;
        boolean isNotOrganizationalStop = (mStop.getType() != Constants.STOP_SCHOOL) ? true : false;
        boolean isAuditModeOrVersionZero = (moduleConfig.isAuditMode() || mDb.getAppVersion() == 0) ? true : false;

        if (isEditable && isRouteActive && isNotOrganizationalStop && isAuditModeOrVersionZero) {
            //Se comprueba que el tipo de parada no sea organizativa
            if (mStop.getType() != Constants.STOP_SCHOOL) {
                // In reading mode only an information dialog is shown. Otherwise nothing happens
                // unless the location service reports the route as started; then the service's
                // last location is sent, or a no-location dialog is shown when it has none.
                ivLocationStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!readingMode) {
                            if (LocationUpdateService.isRouteStarted()) {
                                PreferencesTraceus.getIntPref(getContext(), "refresh_rate", Constants.DEFAULT_REFRESH_RATE);
                                final Location currentLocation = LocationUpdateService.mLocation;

                                if (currentLocation != null) {
                                    updateStopLocation(currentLocation);
                                } else {
                                    new CustomDialogUtil(getActivity(),
                                            "",
                                            getActivity().getString(R.string.not_location)).showDialog();
                                }
                            }
                        } else {
                            new CustomDialogUtil(getActivity(),
                                    getActivity().getString(R.string.dialog_back_detail_route_title),
                                    getActivity().getString(R.string.msg_action_reading_mode)).showDialog();
                        }
                    }
                });
            }
        } else {
            ivLocationStop.setVisibility(View.GONE);
        }
    }

    private void updateStopLocation(Location location) {
        // Sends the session, this stop's id, the latitude and longitude and the app version to the
        // update-stop-location service.
        String params = ParamsJson.paramsUpdateStopLocation(
                mDb.getObject("session_id"),
                mStop.getId(),
                location.getLatitude(),
                location.getLongitude(),
                Utils.getVersionApp(getContext()));
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        // The reply's "msg" is shown either way. Its title marks an error only when statusRight
        // rejects the status. Malformed JSON shows the invalid-reply error, and finally still
        // closes the progress dialog.
        Services.post(getContext(), Services.UPDATE_STOP_LOCATION, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // Shows the progress dialog only if it is not already showing.
                pDialog.setMessage(getActivity().getString(R.string.dialog_send_progress));
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] b) {
                // The body is decoded with the platform's default charset.
                String content = new String(b);

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // A reply without "msg" throws here and ends in the invalid-reply dialog, like
                    // malformed JSON.
                    String msg = jsonObject.getString("msg");

                    if (Utils.statusRight(jsonObject)) {
                        new CustomDialogUtil(getActivity(), "", msg).showDialog();
                    } else {
                        new CustomDialogUtil(getActivity(), getActivity().getString(R.string.dialog_login_title_error), msg).showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new CustomDialogUtil(getActivity(), getActivity().getString(R.string.dialog_login_title_error), getActivity().getString(R.string.connection_parser_error)).showDialog();
                } finally {
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] b, Throwable throwable) {
                // Any failed request closes the progress dialog, logs the status code and shows
                // the generic connection error.
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                Log.d("onFailure", i + "");
                String errorMsg = getActivity().getString(R.string.connection_error);
                new CustomDialogUtil(getActivity(), getActivity().getString(R.string.dialog_login_title_error), errorMsg).showDialog();
            }
        });
    }

    /**
     * Icono de Parada segun el tipo de vehículo
     */
    private void setIconStop() {
        // School stops always get the school icon; other stops use the route's transport type, 1
        // for the stop icon, 2 for walking and 3 for bike, and any other value keeps the layout's
        // image.
        if (mStop.getType() == Constants.STOP_SCHOOL) {
            ivIconStop.setImageResource(R.drawable.travel_icon_school);
        } else {
            switch (mRoute.getTransport_type()) {
                case 1:
                    ivIconStop.setImageResource(R.drawable.travel_icon_stop);
                    break;
                //2  Caminado
                case 2:
                    ivIconStop.setImageResource(R.drawable.travel_icon_stop_walk);
                    break;
                //3 Bicicleta
                case 3:
                    ivIconStop.setImageResource(R.drawable.travel_icon_stop_bike);
                    break;
            }
        }
    }

    //Texto para cuando faltan alumnos
    private void setTextLackStudents() {
        String nameStudents = "";
        // Each side shows how many students were already handled once it is sent, and otherwise
        // how many are still listed; for example 3 pending down students give the down-students
        // text for 3.
        if (mStop.isDownSend()) {
            tvCountDown.setText(getDownedStudents(mStop.getDroppedStudents()));
        } else {
            tvCountDown.setText(getDownStudents(mStop.getDownStudents().size()));
        }
        if (mStop.isUpSend()) {
            tvCountUp.setText(getUppedStudents(mStop.getUppedStudents()));
        } else {
            tvCountUp.setText(getUpStudents(mStop.getUpStudents().size()));
        }
        // Counts through the adapters, so it must run after loadStudents, which loadData ensures.
        int lackStudents = lackStudent();
        //Texto para cuando faltan alumnos
        nameStudents = getTotalLackStudent(lackStudents);
        // The date must not be null, since equals is called on it. A non-empty date is appended
        // parsed; otherwise a non-empty pass-through time T is appended as " (T)".
        String date = mStop.getDate();
        if (!date.equals("")) {
            nameStudents += (Utils.parseDate(mStop.getDate()));
        } else {
            if (!(mStop.getPassThroughTime().equalsIgnoreCase(""))) {
                nameStudents += " (" + mStop.getPassThroughTime() + ")";
            }
        }
        // The summary is cleared until at least one side has been sent.
        if (!mStop.isDownSend() && !mStop.isUpSend()) {
            nameStudents = "";
        }
        tvCountStudents.setText(nameStudents);
    }

    private String getTotalLackStudent(int lackStudents) {
        // Passes separate resources for zero, one and several students along with the count.
        return Utils.singularOrPluralStudents(getContext(), R.string.no_lack_student, R.string.lack_one_student, R.string.lack_students, lackStudents);

    }

    private String getDownStudents(int students) {
        // Like the other count helpers below, passes a singular and a plural resource with the
        // count.
        return Utils.singularOrPluralStudents(getContext(), R.string.lack_down_one_student, R.string.lack_down_students, students);
    }

    private String getUpStudents(int students) {
        return Utils.singularOrPluralStudents(getContext(), R.string.lack_up_one_student, R.string.lack_up_students, students);
    }

    private String getDownedStudents(int students) {
        return Utils.singularOrPluralStudents(getContext(), R.string.downed_one_student, R.string.downed_students, students);
    }

    private String getUppedStudents(int students) {
        return Utils.singularOrPluralStudents(getContext(), R.string.upped_one_student, R.string.upped_students, students);
    }

    /**
     * Cuenta los alumnos a los que falta por pasar lista en una parada
     *
     * @return número de alumnos sin marcar
     */
    public int lackStudent() {
        // Counts rows of both lists whose new state is still 2, meaning not yet marked. A list
        // with no adapter counts 0.
        int unmarkedCount = 0;
        for (StudentQRAdapter listAdapter : new StudentQRAdapter[]{adapter, adapterUp}) {
            int studentsCount = 0;
            if (listAdapter != null) {
                studentsCount = listAdapter.getCount();
            }

            for (int i = 0; i < studentsCount; i++) {
                if (listAdapter.getAdapterStudents().get(i).getNewState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                    unmarkedCount++;
                }
            }
        }
        return unmarkedCount;
    }

    public int lackStudentNewState() {
        // Gives the same count as lackStudent.
        return lackStudent();
    }

    /**
     * Envía los datos para validación de la acción elegida en la ruta
     *
     * @param retryStop         parada que se está enviando al servidor
     * @param individualStudent listado de usuarios que se están enviando al servidor
     */
    private void sendPendingData(RetrySendStop retryStop, ArrayList<Student> individualStudent) {

        // Builds one request holding this stop's updates plus those of every other pending retry,
        // then posts it while the fragment is attached.
        String idSession = mDb.getObject("session_id");

        // Both callers put mStop itself in the retry, so this rewrites mStop's own date.
        retryStop.getStop().setDate(Utils.createDate(mStop.getDate()));

        //Enviar paradas anteriores que no se pudieron enviar antes.
        ArrayList<StopUpdate> stopsUpdate = iTravel.routesSend(retryStop.getStop().getId(), individualStudent);

        // Other stored retries travel in the same request; they are cleared on a parsed success
        // through removeAllRetryStop.
        ArrayList<RetrySendStop> retries = getPendingRetries();
        if (retries != null && retries.size() > 0) {
            for (RetrySendStop retry : retries) {
                if (!retry.equals(retryStop)) {
                    stopsUpdate.addAll(iTravel.routesSend(retry.getStop().getId(), retry.getStudends()));
                }
            }
        }
        String params = ParamsJson.paramsUpdateStudents(idSession, mRoute.getTravelId(), stopsUpdate, Utils.getVersionApp(getActivity()), mRoute);
        Log.d("PARAMS", params);
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        prepareProgressDialog(pDialog);

        // When the fragment is no longer attached, nothing is posted and no retry is stored.
        if (isAdded() && !isDetached()) {
            Services.post(getActivity(), Services.UPDATE_STOP, params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    pDialog.setMessage(getActivity().getString(R.string.dialog_send_progress));
                    if (!pDialog.isShowing()) {
                        pDialog.show();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] b) {
                    String content = new String(b);
                    // A reply that parses into a route is saved under its travel id, becomes
                    // mRoute and clears all retries; a reply that does not parse shows the send
                    // error and stores no retry.
                    Route newRoute = ParserJson.parserRoute(getActivity(), content);
                    if (newRoute != null) {
                        mDb.save(newRoute.getTravelId(), content);
                        mRoute = newRoute;
                        iTravel.removeAllRetryStop();
                        // The route finishes only when finishRoute accepts the new route and
                        // either auto-close on empty travellers is configured or this is the last
                        // stop; otherwise ITravel redraws the route at this position.
                        if (finishRoute(mRoute) && (moduleConfig.isAuto_close_on_empty_travellers() || isLastStop)) {
                            iTravel.finishRoute();
                        } else {
                            iTravel.refreshRoute(mRoute, posStop);
                        }
                    } else {
                        errorSend(retryStop.getStudends(), true);
                    }
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] b, Throwable throwable) {
                    // A failed request keeps a retry for this stop only while the fragment is
                    // attached, so the next send carries it again.
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                    Log.d("onFailure", i + "");
                    if (isAdded()) {
                        iTravel.addRetryStop(retryStop);
                        errorSend(retryStop.getStudends(), true);
                    }
                }
            });
        }
    }

    @Override
    public void sendData(ArrayList<Student> students) {
        RetrySendStop retryStop = new RetrySendStop();
        retryStop.setStop(mStop);
        retryStop.setStudends(students);
        sendPendingData(retryStop, null);
    }

    public boolean isOneEnabled() {
        // Per-student sending is governed by a flag kept in the database.
        return mDb.isOneSendEnabled();
    }

    public void notifyStudent(Student student) {

        // With per-student sending off nothing happens here, and the student waits for the next
        // whole-list send.
        if (isOneEnabled()) {
            ArrayList<Student> studentArrayList = new ArrayList<>();
            studentArrayList.add(student);
            RetrySendStop retryStop = new RetrySendStop();
            retryStop.setStop(mStop);
            retryStop.setStudends(studentArrayList);
            sendPendingData(retryStop, studentArrayList);
        }
    }

    private ArrayList<RetrySendStop> getPendingRetries() {
        return iTravel.getRetryStops();
    }

    private void errorSend(ArrayList<Student> students, boolean showErrorDialog) {
        // The message is the final-stop variant when ITravel reports this stop as the last one;
        // both callers in this class ask for the dialog.
        if (showErrorDialog) {
            String msg = iTravel.isLastStop(mStop.getId()) ? getActivity().getString(R.string.error_send_final) : getActivity().getString(R.string.error_send);
            CustomDialogUtil dialog = new CustomDialogUtil(getActivity(),
                    getActivity().getString(R.string.dialog_login_title_error), msg);
            dialog.showDialog();
        }

        // Copies each student's new state into its state and then hands the stop to
        // ITravel.changeData.
        for (Student s : students) {
            s.setState(s.getNewState());
        }

        iTravel.changeData(mStop, posStop);
    }

    /**
     * Función para saber si se ha completado la ruta de acuerdo a los usuarios que se han marcado en la ruta
     */
    private boolean finishRoute(Route newRoute) {
        boolean allMarkedStudents = false;
        try {
            ArrayList<Student> studentsList = newRoute.getAllStudentsInRoute();

            boolean isFinished = true;
            List<Boolean> studentsMarked = new ArrayList<>();
            if (studentsList != null && studentsList.size() > 0) {
                for (Student student : studentsList) {
                    // Reads the state stored in the server's route, not the local new state.
                    studentsMarked.add(student.getState() != Constants.STUDENT_MARKED_INDETERMINATE);
                }
                return !studentsMarked.contains(false);
            } else {
                if (newRoute.getTravellers_disabled() == 1 || newRoute.getShowEmptyStops() == 1) {
                    for (Stop s : newRoute.getStops()) {
                        if (s.getDate() == null || s.getDate().isEmpty()) {
                            isFinished = false;
                        }
                    }
                    return isFinished;
                }
            }
        } catch (Exception ex) {
            Log.d("StopFragment", ex.getMessage(), ex);
        }
        return allMarkedStudents;
    }


    /**
     * Required before any send: sendPendingData, errorSend and getPendingRetries call the ITravel
     * directly, while loadData merely skips the send buttons when it is absent.
     */
    public void setITravel(ITravel travel) {
        iTravel = travel;
    }

    public ITravel getITravel() {
        return iTravel;
    }

    public void setListener(ComponentStudent.ComponentStudentListener listener) {
        mListener = listener;
    }

    @Override
    public ArrayList<Student> markStudents(ArrayList<Student> toMarkedStudents, int newState, boolean force) {
        ArrayList<Student> totalStudents = new ArrayList<>();
        for (Student student : toMarkedStudents) {
            // Only students still in state 2 get newState as their new state, a timestamp and the
            // current position. Everyone is returned in input order.
            if (student.getNewState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                student.setNewState(newState);
                try {
                    Location location = LocationUpdateService.mLocation;
                    student.setLatitude(location.getLatitude());
                    student.setLongitude(location.getLongitude());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                student.setDateState(Utils.formatCurrentDate());
            }
            totalStudents.add(student);
        }
        return totalStudents;
    }

    /**
     * Obtener componentes de los estudiantes presents en el stopfragment.
     */
    public ArrayList<Student> getComponentsStudents() {
        ArrayList<Student> componentsStudents = new ArrayList<>();
        // Down list first, then up list; a list whose adapter loadStudents has not created is
        // skipped. Each row is built through getView only to read its student.
        ComponentStudent component;
        for (StudentQRAdapter listAdapter : new StudentQRAdapter[]{adapter, adapterUp}) {
            int childsCount = listAdapter != null ? listAdapter.getCount() : 0;
            for (int i = 0; i < childsCount; i++) {
                // Passes no view to recycle and no parent, so the cast relies on the adapter's
                // rows being ComponentStudent instances.
                component = (ComponentStudent) listAdapter.getView(i, null, null);
                componentsStudents.add(component.getStudent());
            }
        }
        return componentsStudents;
    }

    public Stop getmStop() {
        return mStop;
    }

    /**
     * Changes only the field; the views and the adapters, which were built with the earlier stop,
     * update only when they are loaded again.
     */
    public void setmStop(Stop mStop) {
        this.mStop = mStop;
    }

    public Route getmRoute() {
        return mRoute;
    }

    /**
     * Like setmStop, replaces only the field; sendPendingData also reassigns it after a parsed
     * reply.
     */
    public void setmRoute(Route mRoute) {
        this.mRoute = mRoute;
    }

    @Override
    public void onAddAbsence(Student s) {
        if (mListener != null) {
            mListener.onAddAbsence(s);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        for (StudentQRAdapter listAdapter : new StudentQRAdapter[]{adapter, adapterUp}) {
            int childCount = 0;
            if (listAdapter != null) {
                childCount = listAdapter.getCount();
            }
            for (int i = 0; i < childCount; i++) {
                ComponentStudent c = (ComponentStudent) listAdapter.getView(i, null, null);
                c.detachReceiver();
            }
        }
    }

    @Override
    public void onPhoneCall(View v, Student s, final TutorInfo info) {
        String sessionId = mDb.getObject("session_id");
        String versionName = Utils.getVersionApp(getContext());
        String params = ParamsJson.paramsMakeCall(sessionId, mRoute.getTravelId(), s.getId(), info.getId(), versionName);

        Services.post(getActivity(), Services.MAKE_CALL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // A toast names the tutor once the request succeeds; a failed request shows
                // nothing.
                Toast.makeText(getActivity(), getString(R.string.locution_sended) + " " + info.getName(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }
}
