/*
 * Lets the user record an absence for the one student passed in the launching intent. onCreate
 * shows that student in a selector that cannot be changed, then asks the server for route
 * categories. If the stored app version is 1 it posts a categories request, otherwise a routes
 * request for the student. A non-empty reply is stored in listCategories, split by setItems into
 * outward and return groups in mHeadersList and mChildsList, and handed to a new
 * ExpandableListAdapter by initListExpandable, so setItems must run first. The send menu item runs
 * checkData and then sendAbsense, which reads the reason, the dates, the switch and the adapter's
 * marked ids.
 */
package com.dorromex.traceusmon.detail_absence;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.customviews.ComponentSelection;
import com.dorromex.traceusmon.customviews.ComponentText;
import com.dorromex.traceusmon.customviews.CustomExpandableListView;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Categorias;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DetailsAbsenceActivity extends BaseActivity {

    /**
     * ButterKnife fills these view fields from the layout. They may only be used after
     * setContentView and binding have run.
     */
    @BindView(R.id.detail_absense_chidlren)
    ComponentSelection mCsStudent;
    @BindView(R.id.detail_absense_reason)
    ComponentText mCsReason;
    @BindView(R.id.main_text_demo)
    TextView tvDemo;

    @BindView(R.id.simple_expandable_listview)
    CustomExpandableListView mExpandableListView;

    /**
     * Stays null until a download returns at least one category. checkData treats null the same as
     * "no category selected".
     */
    ExpandableListAdapter expandableListAdapter;

    @BindView(R.id.container_provisional_route)
    LinearLayout mLayoutContainerGroups;

    @BindView(R.id.switch_categorias)
    Switch mSwitchCategorias;

    //Las categorias de la ida y la vuelta
    List<Categorias> listCategories;
    /**
     * Used here as a key-value store for "session_id" and "demo_date", and as the source of the
     * app version that picks which download runs.
     */
    private DBHelper mDb;

    //Código id del seudante al cual se le va a hacer la ausencia
    private Student mStudentSelected;
    /**
     * Keys are the two localized titles in mHeadersList, and each value is that group's
     * categories. Both are null until the first non-empty download.
     */
    private HashMap<String, List<Categorias>> mChildsList;
    private ArrayList<String> mHeadersList;


    /**
     * setContentView must come before any bound view is touched. The "student" extra is required:
     * without it, the getId call below throws a NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_absence);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mDb = new DBHelper(this);
        mStudentSelected = (Student) getIntent().getSerializableExtra("student");
        // The selector holds only the chosen student and is then made unclickable, so the absence
        // can target no other student.
        mCsStudent.addstudent(getListStudent());
        mCsStudent.setHeader(getResources().getString(R.string.detail_absense_header_children));
        mCsStudent.checkstudent(mStudentSelected.getId());
        mCsStudent.noClickable();
        colorizeViews();

        configuratedActionbar(getString(R.string.detail_absense_activity_title));
        showDemo(mDb.getObject("demo_date"));
        // Version 1 posts a categories request that carries no student id. Any other value posts a
        // routes request for the selected student. Both replies are parsed the same way.
        if(mDb.getAppVersion() == 1) {
            downloadCategories();
        } else {
            downdloadRoutes();
        }

    }

    /**
     * Builds the list only when there is group data. The adapter shares mHeadersList and
     * mChildsList by reference rather than copying them. The switch is enabled here, so "all
     * categories" only becomes usable once there is a list.
     */
    private void initListExpandable() {
        if(mChildsList!= null &&mChildsList.size() > 0) {
            mLayoutContainerGroups.setVisibility(View.VISIBLE);
            mExpandableListView.setExpanded(true);
            /**
             * Quita el icono del listview padre
             */
            mExpandableListView.setGroupIndicator(null);
            expandableListAdapter = new ExpandableListAdapter(this,
                    mHeadersList, mChildsList, new ExpandableListAdapter.OnExpandableListListener() {
                @Override
                public void onChildrenChanged(Categorias categoria) {

                }

                @Override
                public void onAllStudentsMarked() {//Se marcaron todos los alumnos
                    mSwitchCategorias.setOnCheckedChangeListener(null);//Para que el setChecked no se dispare simulando una seleccion
                    mSwitchCategorias.setChecked(true);
                    // Reattaches the listener after the silent setChecked, so that later taps by
                    // the user again reach the adapter.
                    setListenerSwitch();
                }
            });
            mSwitchCategorias.setEnabled(true);
            setListenerSwitch();

            mExpandableListView.setAdapter(expandableListAdapter);
            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent,
                                            View v, int groupPosition,
                                            int childPosition, long id) {
                    // Returning false leaves the click to default handling. Marking happens in the
                    // checkbox listener inside the adapter.
                    return false;
                }
            });
        } else {
            /**
             * Ocultar visibilidad del widget completo
             */
            mLayoutContainerGroups.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any previous listener. Checked marks every category id in the adapter and unchecked
     * clears them all. This needs expandableListAdapter to be non-null, which holds because it is
     * only called after the adapter is created.
     */
    private void setListenerSwitch() {
        mSwitchCategorias.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    expandableListAdapter.markAllStudentsAndNotTouchable();
                } else {
                    expandableListAdapter.unmarkAllStudentsAndSetTouchable();
                }
            }
        });
    }

    /**
     * Rebuilds both lists from scratch on every call, so a repeated download does not append
     * duplicates. Categories whose isCateogry_type is true go to the return group, the rest to the
     * outward group. For example, types false, true, false give two outward and one return. This
     * needs listCategories to be non-null.
     */
    void setItems(){
        mHeadersList = new ArrayList<String>();
        List<Categorias> go_route = new ArrayList<Categorias>();
        List<Categorias> back_route = new ArrayList<Categorias>();
        mChildsList = new HashMap<String, List<Categorias>>();
        mHeadersList.add(getString(R.string.detail_pase_route_outward_route_title));
        mHeadersList.add(getString(R.string.detail_pase_route_back_route_title));

        for(Categorias categoria : listCategories) {
            if(categoria.isCateogry_type()) {
                back_route.add(categoria);
            } else {
                go_route.add(categoria);
            }
        }

        // The order matters: the adapter draws the outward icon for group 0 and the return icon
        // for every other group.
        mChildsList.put(mHeadersList.get(0), go_route); // Header, Child data
        mChildsList.put(mHeadersList.get(1), back_route);
    }

    /**
     * Posts the session id and app version, with a progress dialog open while the request runs.
     */
    private void downloadCategories() {
        String params = ParamsJson.paramsCategories(mDb.getObject("session_id"), Utils.getVersionApp(getApplicationContext()));
        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);
        Services.post(this, Services.GET_CATEGORIES, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                pDialog.setMessage(getString(R.string.dialog_upload_progress));
                if(!pDialog.isShowing()){
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset.
                String response = new String(responseBody);
                List<Categorias> categories = ParserJson.parserCategories(DetailsAbsenceActivity.this, response);
                // An empty parse result changes nothing, so the list keeps whatever state it
                // already had. The dialog is closed in both cases.
                if(categories.size() > 0) {
                    listCategories = categories;
                    setItems();
                    initListExpandable();
                    // Called again so that views made visible just now also receive the colors.
                    colorizeViews();
                }
                if(pDialog.isShowing()){
                    pDialog.cancel();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(pDialog.isShowing()){
                    pDialog.cancel();
                }
                // A failure only logs the status code and shows a connection-error dialog. Nothing
                // is retried.
                Log.d("onFailure", "" + statusCode);
                String msg = getString(R.string.connection_error);
                new CustomDialogUtil(DetailsAbsenceActivity.this,
                        getString(R.string.dialog_login_title_error), msg).showDialog();
            }
        });
    }

    /**
     * Same flow as downloadCategories, but it posts to GET_ROUTES_INFO with the student id and
     * parses the reply with the same category parser.
     */
    private void downdloadRoutes() {
        String params = ParamsJson.paramsRoutes(mDb.getObject("session_id"), Utils.getVersionApp(getApplicationContext()),
                mStudentSelected.getId());
        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);
        Services.post(this, Services.GET_ROUTES_INFO, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                pDialog.setMessage(getString(R.string.dialog_upload_progress));
                if(!pDialog.isShowing()){
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                List<Categorias> categories = ParserJson.parserCategories(DetailsAbsenceActivity.this, response);
                if(categories.size() > 0) {
                    listCategories = categories;
                    setItems();
                    initListExpandable();
                    colorizeViews();
                }
                if(pDialog.isShowing()){
                    pDialog.cancel();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if(pDialog.isShowing()){
                    pDialog.cancel();
                }
                Log.d("onFailure", "" + statusCode);
                String msg = getString(R.string.connection_error);
                new CustomDialogUtil(DetailsAbsenceActivity.this,
                        getString(R.string.dialog_login_title_error), msg).showDialog();
            }
        });
    }

    /**
     * Wraps the selected student in a one-element list for the selector.
     */
    private List<Student> getListStudent() {
        List<Student> students = new ArrayList<>();
        students.add(mStudentSelected);
        return students;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail_absense, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the send action in the app's main color every time the menu is prepared.
        setMenuTextColor(menu, R.id.action_send, getMainColor());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                // The event is consumed even when validation fails. In that case checkData has
                // already shown the error dialog.
                if(checkData()){
                    sendAbsense();
                }
                return true;
            case android.R.id.home://back button
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Collects every problem before showing one dialog, one message per line. For example, a
     * missing reason plus no marked category gives two lines.
     */
    private boolean checkData() {
        boolean status = true;
        String msg = "";
        if (!mCsReason.hasData()) {
            status = false;
            msg += getString(R.string.detail_absense_errorField_reason) + "\n";
        }

        // This also fails when no download ever created the adapter. Switching "all" on marks
        // every id, so that choice passes here.
        if(expandableListAdapter == null || expandableListAdapter.getIdsCategoriasSelected().size() == 0) {
            status = false;
            msg+= getString(R.string.selection_provisional_route_errorField_category) + "\n";
        }

        if(!status) {
            launchDialogFieldsEmpty(msg);
        }

        return status;
    }

    private void launchDialogFieldsEmpty(String msg) {
        new CustomDialogUtil(DetailsAbsenceActivity.this,
                getString(R.string.dialog_login_title_error), msg).showDialog();
    }

    /**
     * When the switch is on, pickUpAll is true and a null id list is sent. Otherwise the adapter's
     * marked-id list itself is passed. checkData guarantees the adapter exists before this runs.
     */
    private void sendAbsense() {
        String sessionId = mDb.getObject("session_id");
        int studentId = mStudentSelected.getId();
        String reason = mCsReason.getReason();
        String dateStart = mCsReason.getDateStart();
        String dateEnd = mCsReason.getDateEnd();
        boolean pickUpAll = mSwitchCategorias.isChecked();
        ArrayList<String> mIdsCategorias = null;
        if(!pickUpAll) {
            mIdsCategorias = expandableListAdapter.getIdsCategoriasSelected();
        }
        String params = ParamsJson.paramsAbsense(sessionId, studentId, reason, dateStart, dateEnd,
                Utils.getVersionApp(getApplicationContext()), pickUpAll, mIdsCategorias);
        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);
        Services.post(this, Services.ADD_ABSENSES, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply that is not JSON or has no "msg" ends in the catch, which shows the
                    // parser error; the finally still closes the dialog.
                    String msg = jsonObject.getString("msg");
                    // On a status the server accepts, the screen returns RESULT_OK to its caller
                    // and closes. Otherwise the server's "msg" text is shown as an error.
                    if (Utils.statusRight(jsonObject)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        new CustomDialogUtil(DetailsAbsenceActivity.this,
                                getResources().getString(R.string.dialog_login_title_error), msg).showDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showServerError(null);
                } finally {
                    if (pDialog.isShowing())
                        pDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                Log.d("onFailure", "" + statusCode);
                String msg = getString(R.string.connection_error);
                new CustomDialogUtil(DetailsAbsenceActivity.this,
                        getString(R.string.dialog_login_title_error), msg).showDialog();
            }
        });
    }

    /**
     * A null or empty date hides the demo banner and stores an empty string. Any other value
     * renders the banner through Utils.demoVersion and writes the same date back under
     * "demo_date".
     */
    private void showDemo(String endDate) {
        if(endDate == null || endDate.isEmpty()) {
            tvDemo.setVisibility(View.GONE);
            mDb.save("demo_date", "");
        } else {
            Utils.demoVersion(this, tvDemo, endDate);
            tvDemo.setVisibility(View.VISIBLE);
            mDb.save("demo_date", endDate);
        }
    }
}
