/*
 * Loads a route's latest stops and travellers from the server, shows each stop as an expandable
 * row of travellers, lets the user add or remove travellers per stop, and posts the added ones
 * back. onCreate needs a Route extra, builds the action bar from it, then downloads the route;
 * only a reply with stops fills the list, otherwise the screen closes. Students added here are
 * kept in cacheStudentsStop, keyed by user id, which decides which rows show a remove button,
 * which ids the search dialog receives and which rows saveUsers sends. Each stop row carries its
 * stop id as tag and each traveller row a StudentItem tag, and saveUsers reads both back to group
 * the request by stop.
 */
package com.dorromex.traceusmon.subscriptions;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionListActivity extends BaseActivity {

    /**
     * Assigned by SubscriptionListActivity_ViewBinding; holds one row per stop, added in the order
     * fillDataRoute walks the stops.
     */
    @BindView(R.id.expanding_list_main)
    ExpandingList mExpandingList;
    /**
     * Used here only to read the session id sent with both server requests.
     */
    private DBHelper mDb;
    /**
     * Starts as the route passed in the intent and is replaced in downloadRouteUpdated by the
     * parsed server copy, which every later method reads.
     */
    private Route mRouteSelected = null;
    /**
     * Carries a student picked in the search dialog on to processStopSelection; showInsertDialog
     * fires it only for a student not yet in cacheStudentsStop.
     */
    interface OnUserAddedListener {
        void onStudentAdded(Student student);
    }

    /**
     * Tag stored on each traveller row: the user, the stop the traveller is assigned to, and the
     * school stop paired with it, or -1 for travellers loaded from the server.
     */
    public class StudentItem {
        public int userId;
        public int stopId;
        public int organizationStopId;

        /**
         * Equality compares only userId and stopId, ignoring organizationStopId, and uses getClass
         * rather than instanceof, so a subclass never matches.
         */
        @Override
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StudentItem that = (StudentItem) o;
            if (userId != that.userId) return false;
            if (stopId != that.stopId) return false;
            return true;
        }
    }
    /**
     * Students added on this screen, keyed by user id; adding the same id again overwrites the
     * entry rather than duplicating it. A row's delete button removes entries, and saveUsers sends
     * only rows whose user id is here.
     */
    HashMap<Integer, Student> cacheStudentsStop = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);

        // The route must arrive as a Serializable extra named route; without it the screen closes
        // before any view or request is set up.
        mRouteSelected = (Route) getIntent().getSerializableExtra("route");
        if(mRouteSelected == null) {
            finish();
            return;
        }

        // Created before downloadRouteUpdated runs, because the download reads the session id from
        // it.
        mDb = new DBHelper(this);

        configuredActionBar();
        downloadRouteUpdated();
    }

    /**
     * Fetches the route again so the list reflects the server, replacing mRouteSelected before any
     * row is built.
     */
    private void downloadRouteUpdated(){

        String params = ParamsJson.paramsRoute(mDb.getObject("session_id"),
                mRouteSelected.getId(), mRouteSelected.getTravelId(), Utils.getVersionApp(this),
                mRouteSelected.getTravel_date(), true);

        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);
        // The handler methods run after this call returns, so the list stays empty until
        // onSuccess.
        Services.post(this, Services.ROUTE, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // Keeps the same dialog from being shown twice if onStart fires while it is
                // already visible.
                if (!pDialog.isShowing()) {
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                    pDialog.show();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);

                Route route = ParserJson.parserRoute(SubscriptionListActivity.this, json);

                // Overwritten even when parsing yields null, so the null and empty check below has
                // to run before anything reads the route.
                mRouteSelected = route;

                if (pDialog.isShowing())
                    pDialog.cancel();

                //Comprobar que se ha recibido una ruta con paradas, en otro caso volver atrás
                if(mRouteSelected == null || mRouteSelected.getStops() == null || mRouteSelected.getStops().size() == 0){
                    finish();
                    return;
                }

                fillDataRoute();

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (pDialog.isShowing())
                    pDialog.cancel();
                String msgError = getString(R.string.connection_error);
                CustomDialogUtil dialogUtil = new CustomDialogUtil(SubscriptionListActivity.this,
                        getString(R.string.dialog_login_title_error),
                        msgError);

                // The dialog's exit button finishes the activity instead of retrying the download.
                dialogUtil.showDialog(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Builds one row per stop in getStops order, picking the default icon from the route's
     * transport type and the school icon for school stops.
     */
    private void fillDataRoute(){

        //Obtener la ruta y rellenar los datos
        for (final Stop stop: mRouteSelected.getStops()) {

            // Transport type 2 picks the walking icon and 3 the bike icon; any other value keeps
            // the default stop icon.
            int indicatorIcon = R.drawable.travel_icon_stop;
            switch (mRouteSelected.getTransport_type()){
                case 2:
                    indicatorIcon = R.drawable.travel_icon_stop_walk;
                    break;
                case 3:
                    indicatorIcon = R.drawable.travel_icon_stop_bike;
                    break;
            }
            // The school icon wins over the transport icon; addItem later checks for this icon to
            // hide the subtitle.
            if(stop.getType() == Constants.STOP_SCHOOL)
                indicatorIcon = R.drawable.travel_icon_school;

            // Keyed by student id, so two students sharing an id collapse into one row holding the
            // later name. HashMap iteration order is not insertion order, so rows need not follow
            // the server's student order.
            HashMap<Integer, String> items = new HashMap();
            for (Student student: stop.getListStudent()) {
                items.put(student.getId(), student.getName());
            }

            addItem(stop, items, R.color.app_color, indicatorIcon);
        }
    }

    /**
     * Creates the stop's row, fills its traveller rows and wires the add button; when
     * createNewItem returns null the stop is skipped without any message.
     */
    private void addItem(final Stop stop, HashMap<Integer, String> items, int color, int icon) {
        final ExpandingItem item = mExpandingList.createNewItem(R.layout.expanding_layout);

        if (item != null) {
            item.setIndicatorColorRes(color);
            item.setIndicatorIconRes(icon);
            // The stop id stored as tag is read back by saveUsers as the key for that stop's
            // travellers.
            item.setTag(stop.getId());
            ((TextView) item.findViewById(R.id.title)).setText(stop.getName());
            // Tests the icon id rather than the stop type, so hiding the subtitle follows the icon
            // chosen in fillDataRoute.
            if(icon == R.drawable.travel_icon_school) {
                ((TextView) item.findViewById(R.id.subtitle)).setVisibility(View.INVISIBLE);
            }

            // Sub item views are created first so the loop below can fetch and fill them by index,
            // from 0 up to size minus 1.
            item.createSubItems(items.size());

            int index=0;
            for ( Map.Entry<Integer, String> entryStop: items.entrySet()) {

                int key = entryStop.getKey();
                String value = entryStop.getValue();
                View subItem = item.getSubItemView(index++);
                // Server-loaded travellers get -1 as school stop; the cache is empty when the list
                // is first filled, so configureSubItem hides their remove button and saveUsers
                // skips them.
                configureSubItem(item, subItem, stop.getId(), key, value, -1);
            }

            ((TextView) item.findViewById(R.id.subtitle)).setText("Viajeros: " + item.getSubItemsCount());

            /* Configuración para añadir paradas */
            if(stop.getType() == Constants.STOP_SCHOOL && mRouteSelected.getType() == Constants.ROUTE_COLLECTED){
                // Reached for a school stop on a collection route; the next branch covers type 0
                // stops on a delivery route, and every other pairing leaves the add button
                // visible.
                item.findViewById(R.id.add_more_sub_items).setVisibility(View.GONE);
            }else if(stop.getType() == 0 && mRouteSelected.getType() == Constants.ROUTE_DELIVERY){
                item.findViewById(R.id.add_more_sub_items).setVisibility(View.GONE);
            }else{
                item.findViewById(R.id.add_more_sub_items).setVisibility(View.VISIBLE);
            }

           // The listener is set even when the button is hidden. Each click opens a new search
           // dialog, and the chosen student goes to processStopSelection with this row and its
           // stop id.
           item.findViewById(R.id.add_more_sub_items).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showInsertDialog(new OnUserAddedListener() {
                        @Override
                        public void onStudentAdded(Student student) {
                            processStopSelection(item, stop.getId(), student);
                        }
                    });
                }
            });
        }
    }

    /**
     * Works out the two stop ids for a newly added student and appends a traveller row to the
     * tapped stop row. On a collection route the row's stop is kept as the traveller's stop and a
     * school stop is asked for; on any other route the row's stop becomes the school stop and an
     * ordinary stop is asked for. With more than one candidate a single-choice dialog asks; with
     * exactly one it is taken without asking.
     */
    public void processStopSelection(final ExpandingItem item, final int stopId,
                                     final Student userSearch){

        // Candidates come from getStopsAll, while the rows were built from getStops.
        ArrayList<String> itemsStringOrg = new ArrayList<>();
        final ArrayList<Stop> orgStops = new ArrayList<>();
        for (int i = 0; i < mRouteSelected.getStopsAll().size(); i++) {
            Stop stopOrg = mRouteSelected.getStopsAll().get(i);
            if(stopOrg.getType() == Constants.STOP_SCHOOL){
                itemsStringOrg.add(stopOrg.getName());
                orgStops.add(stopOrg);
            }
        }
        // Example: row stop 12 with school stops 3 and 4, and the user picks 4, so the new row's
        // tag holds stopId 12 and organizationStopId 4.
        if(mRouteSelected.getType() == Constants.ROUTE_COLLECTED) {
            if(itemsStringOrg.size() > 1){
                String title = getString(R.string.title_select_organization_stop_back);
                String message = getString(R.string.organization_go);
                DialogsUtil dialogsUtil = new DialogsUtil(this, message, title);
                dialogsUtil.selectionDialogSingleChoice(itemsStringOrg.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Stop stopSelected = orgStops.get(which);
                        // Cached before configureSubItem runs, so the new row shows its remove
                        // button.
                        cacheStudentsStop.put(userSearch.getId(), userSearch);
                        View subItem = item.createSubItem();
                        configureSubItem(item, subItem, stopId, userSearch.getId(), userSearch.getName(), stopSelected.getId());
                        dialog.dismiss();
                    }
                });
            }else{
                cacheStudentsStop.put(userSearch.getId(), userSearch);
                View subItem = item.createSubItem();
                configureSubItem(item, subItem, stopId, userSearch.getId(), userSearch.getName(), orgStops.get(0).getId());
            }
        }else{

            // Ordinary stops are the ones with type 0, again taken from getStopsAll.
            ArrayList<String> itemsString = new ArrayList<>();
            final ArrayList<Stop> stops = new ArrayList<>();
            for (int i = 0; i < mRouteSelected.getStopsAll().size(); i++) {
                Stop stopNoOrg = mRouteSelected.getStopsAll().get(i);
                if(stopNoOrg.getType() == 0){
                    itemsString.add(stopNoOrg.getName());
                    stops.add(stopNoOrg);
                }
            }

            if(itemsString.size() > 1){
                String title = getString(R.string.title_select_organization_stop_go);
                String message = getString(R.string.delivery_stop);
                DialogsUtil dialogsUtil = new DialogsUtil(this, message, title);
                dialogsUtil.selectionDialogSingleChoice(itemsString.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The roles swap here: the picked ordinary stop becomes stopId and the
                        // tapped row's stop becomes the school stop. Example: row stop 3 and the
                        // user picks stop 12, giving stopId 12 and organizationStopId 3 under the
                        // row tagged 3.
                        Stop stopSelected = stops.get(which);
                        cacheStudentsStop.put(userSearch.getId(), userSearch);
                        View subItem = item.createSubItem();
                        configureSubItem(item, subItem, stopSelected.getId(), userSearch.getId(), userSearch.getName(), stopId);
                        dialog.dismiss();
                    }
                });
            }else{
                cacheStudentsStop.put(userSearch.getId(), userSearch);
                View subItem = item.createSubItem();
                configureSubItem(item, subItem, stops.get(0).getId(), userSearch.getId(), userSearch.getName(), stopId);
            }

        }
    }
    /**
     * Sends an in-process broadcast named onUpdateRouteBroadcast with the user, stop, name and
     * change flag, with add_incidence always set to true; only receivers registered through
     * LocalBroadcastManager get it.
     */
    private void sendStopChangeBroadcast(int stopId, int userId, String name, boolean isChange) {
        // Sending incidence status
        Intent intent = new Intent("onUpdateRouteBroadcast");
        intent.putExtra("userId", userId);
        intent.putExtra("stopId", stopId);
        intent.putExtra("add_incidence", true);
        intent.putExtra("traveller_ref", name);
        intent.putExtra("isStopChange", isChange);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Fills a traveller row with its name and StudentItem tag, shows the remove button only for
     * students cached on this screen, and refreshes the stop's traveller count.
     */
    private void configureSubItem(final ExpandingItem item, final View subItem, final int stopId,
                                  final int userId, String name, final int orgStopId){

        TextView subTitle = subItem.findViewById(R.id.sub_title);
        subTitle.setText(name);

        final StudentItem studentItem = new StudentItem();
        studentItem.userId = userId;
        studentItem.stopId = stopId;
        studentItem.organizationStopId = orgStopId;
        // This tag is the only record of the row's stop pairing; saveUsers reads it back instead
        // of keeping a separate list.
        subItem.setTag(studentItem);

        if(cacheStudentsStop.containsKey(studentItem.userId))
            subItem.findViewById(R.id.remove_sub_item).setVisibility(View.VISIBLE);
        else
            subItem.findViewById(R.id.remove_sub_item).setVisibility(View.GONE);

        //actualizar contador
        ((TextView) item.findViewById(R.id.subtitle)).setText("Viajeros: " + item.getSubItemsCount());

        // The listener is attached even when the button is hidden; the cache check inside means a
        // click on a server-loaded row changes nothing.
        View deleteStudent = subItem.findViewById(R.id.remove_sub_item);
        deleteStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //quitar del listado de posibles asistentes
                if(cacheStudentsStop.containsKey(studentItem.userId)) {
                    cacheStudentsStop.remove(studentItem.userId);
                    // Because the cache entry is removed first, the search dialog will let the
                    // same student be added again.
                    item.removeSubItem(subItem);

                    //actualizar contador
                    ((TextView) item.findViewById(R.id.subtitle)).setText("Viajeros: " + item.getSubItemsCount());
                }
            }
        });
    }

    /**
     * Lanza el diálogo para añadir alumnos/as
     * @param listenerDialog listener al terminar
     */
    private void showInsertDialog(final OnUserAddedListener listenerDialog){
        // The fragment gets a copy of the ids already added, taken when the dialog opens, plus two
        // flags from the route type: the first is false only on delivery routes, the second false
        // only on collection routes.
        final SearchStudentsDialogFragment newInsert;

        // Dialog to add students to route and stop
        newInsert = new SearchStudentsDialogFragment( new SearchStudentsDialogFragment.OnSearchUsersDialogListener() {
            @Override
            public void onSelectUser(Student student) {
                // Guard against adding the same student twice even if the dialog returns one
                // already added. The student is cached only once a stop is chosen and the row
                // exists.
                if(!cacheStudentsStop.containsKey(student.getId())) {
                    listenerDialog.onStudentAdded(student);
                }
            }
        }, mRouteSelected, new ArrayList<>(cacheStudentsStop.keySet()), mRouteSelected.getType() != Constants.ROUTE_DELIVERY, mRouteSelected.getType() != Constants.ROUTE_COLLECTED);
        newInsert.show(getSupportFragmentManager(), "searchUsersDialog");
    }

    /**
     * Replaces the default title with a bold custom TextView of at most two lines holding the
     * route name and a direction icon, then tints the back arrow.
     */
    private void configuredActionBar() {

        ActionBar actionBar = getSupportActionBar();

        TextView tvCustomTitle = new TextView(getApplicationContext());
        tvCustomTitle.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String title = mRouteSelected.getName();
        tvCustomTitle.setText("  " + title);
        tvCustomTitle.setTextColor(getResources().getColor(R.color.black));
        tvCustomTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tvCustomTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        tvCustomTitle.setGravity(Gravity.CENTER_VERTICAL);
        tvCustomTitle.setMaxLines(2);
        tvCustomTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvCustomTitle.setPadding(10, 0, 0, 0);

        // Poner el icono de vuelta y el tipo de ruta
        int state = mRouteSelected.getState();
        int type = mRouteSelected.getType();
        showIcon(tvCustomTitle, state, type);

        // setDisplayOptions with a single flag clears all the others, so home-as-up has to be
        // enabled after this call, as the next line does.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(tvCustomTitle);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Drawable myDrawable;
        // Cambiar el color del icono "<-"
        try {
            // Tries the AppCompat back arrow first; any runtime failure, including a missing
            // resource, falls back to the app's own back icon.
            myDrawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            myDrawable = ContextCompat.getDrawable(this, R.drawable.traceus_icon_back);
        } catch (RuntimeException e) {
            // for RuntimeException
            myDrawable = ContextCompat.getDrawable(this, R.drawable.traceus_icon_back);
        }
        // SRC_ATOP keeps the arrow's shape and paints it in the main color.
        myDrawable.setColorFilter(getMainColor(), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(myDrawable);
    }

    /**
     * Pone el icono correspondiente en el tipo de viaje (ida o vuelta)
     * @param tvCustomTitle TextView objetivo
     * @param state Estado de la ruta
     * @param type  Tipo de ruta
     */
    private void showIcon(TextView tvCustomTitle, int state, int type) {
        // Poner el icono de vuelta y el tipo de ruta
        if(state == Constants.STATE_INACTIVE)
        {
            // Delivery routes get the back icon and every other type the go icon; states other
            // than inactive and active leave the title without an icon.
            if(type == Constants.ROUTE_DELIVERY)
                tvCustomTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back, 0, 0, 0);
            else
                tvCustomTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go, 0, 0, 0);
        }
        if(state == Constants.STATE_ACTIVATE)
        {
            if(type == Constants.ROUTE_DELIVERY)
                tvCustomTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_back, 0, 0, 0);
            else
                tvCustomTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.route_icon_go, 0, 0, 0);
        }
    }


    // ---------> Menu
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        // Recolors the save entry every time the menu is prepared so it matches the main color.
        setMenuTextColor(menu, R.id.save, getMainColor());
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_data_student, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == android.R.id.home) // ---> Vuelve a la pantalla principal sin enviar cambios al servidor
        {
            finish();
            return true;
        }
        else if(id == R.id.save) // ---> Envia usuarios al servidor
        {
            // With nothing added the user sees a short toast and no request is sent.
            if(cacheStudentsStop.isEmpty())
                Toast.makeText(this, "-", Toast.LENGTH_LONG).show();
            else
                saveUsers();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Groups every cached traveller under the stop row it sits in and posts them all in one
     * request; the screen closes only when the server reports a positive status.
     */
    private void saveUsers(){

        // Get added students
        final HashMap<Integer, List<StudentItem>> studentsStopId = new HashMap<>();

        // Example: row tag 10 holds users 5 (from the server) and 7 (added), and row 11 holds only
        // server users, so the map becomes {10: [the item for 7]}.
        for (int i = 0; i < mExpandingList.getItemsCount(); i++) {
            ExpandingItem stopItem = mExpandingList.getItemByIndex(i);
            // The tag was set to the int stop id in addItem, and unboxing it here relies on every
            // row having that tag.
            int stopId = (int) stopItem.getTag();
            List<StudentItem> studentStop = new ArrayList<>();
            for (int j = 0; j < stopItem.getSubItemsCount(); j++) {
                StudentItem studentItem = (StudentItem)stopItem.getSubItemView(j).getTag();
                // Filtering by the cache drops server-loaded travellers, so only the additions
                // made on this screen are sent.
                if(cacheStudentsStop.containsKey(studentItem.userId)) {
                    studentStop.add(studentItem);
                }
            }
            // Stops with no additions are left out of the map.
            if(studentStop.size() > 0){
                studentsStopId.put(stopId, studentStop);
            }
        }
        //enviar listado de usuarios con su parada al servidor
        if(studentsStopId.isEmpty())
            return;

        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);

            String params = ParamsJson.paramsAddTravellers(mDb.getObject("session_id"), mRouteSelected.getId(),
                    studentsStopId, Utils.getVersionApp(getApplicationContext()));

            Services.post(this, Services.ADD_TRAVELLERS, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // Unlike the download handler, the message is set even when the dialog is
                    // already visible.
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                    if (!pDialog.isShowing())
                        pDialog.show();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing "msg" throws JSONException. The catch below then shows the
                        // parser error, and finally closes the dialog.
                        String msg = jsonObject.getString("msg");
                        // A positive status finishes the screen, and the finally block still
                        // closes the dialog afterwards.
                        if(Utils.statusRight(jsonObject)) { // ---> registro correcto
                            finish();


                        }else{ // Error en el registro.
                            CustomDialogUtil dialogUtil = new CustomDialogUtil(SubscriptionListActivity.this,
                                    getResources().getString(R.string.dialog_login_title_error),
                                    msg);

                            // On a rejected save the server's msg is shown and the list and cache
                            // stay as they are, so Save can be pressed again.
                            dialogUtil.showDialog();
                        }

                    } catch (Exception e) {
                        // Any failure in parsing or reading the reply ends here and shows the
                        // generic server error.
                        e.printStackTrace();
                        showServerError(null);
                    }finally {
                        if (pDialog.isShowing()) {
                            pDialog.cancel();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (pDialog.isShowing()) {
                        pDialog.cancel();
                    }
                    // A network failure leaves the cache intact, so the user can press Save again.
                    Log.d("onFailure", statusCode + "");
                    String msgError = getString(R.string.connection_error);

                    CustomDialogUtil dialogUtil = new CustomDialogUtil(SubscriptionListActivity.this,
                            getString(R.string.dialog_login_title_error),
                            msgError);

                    dialogUtil.showDialog();
                }
            });

    }

}
