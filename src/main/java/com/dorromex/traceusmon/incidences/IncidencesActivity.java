/*
 * Shows the monitor's incidences: the list is first filled from the cached Services.INCIDENCES
 * reply, then from the server's reply, which replaces the cache only when it parses. onCreate also
 * starts requestConfigs so that the incidence types reach the cache before the add screen needs
 * them, and openAddIncidence asks for them again while they are missing. The list, the shared
 * progress dialog and the DBHelper are used by every request callback, so onCreate sets them up
 * before the first request starts. A cancel goes from a confirmation dialog to cancelIncidence
 * and, when the server accepts it, to a fresh requestIncidences.
 */
package com.dorromex.traceusmon.incidences;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.incidences.AddIncidence.AddIncidenceActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Incidences;
import com.dorromex.traceusmon.persintence.responser.ResponseIncidences;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The monitor's incidences. The cached list shows at once and is replaced by the server's; the
 * incidence types are fetched too and cached for AddIncidenceActivity, which reads them only from
 * the cache. A pending incidence can be cancelled.
 */
public class IncidencesActivity extends BaseActivity implements IListIncidence {

    /**
     * Opened from the drawer, not from a route: route 0 stands for all of the monitor's routes.
     */
    private static final int ALL_ROUTES = 0;

    private ListView listView;
    private TextView tvEmpty;

    /**
     * Created by the first showIncidences call and only refilled afterwards, so the ListView keeps
     * a single adapter.
     */
    private IncidencesAdapter mAdapter;
    private DBHelper mDb;
    /**
     * One dialog serves both requestIncidences and cancelIncidence; each shows it in onStart only
     * if it is not already showing, and cancels it on success or failure.
     */
    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidences);

        listView = findViewById(R.id.incidences_list);
        tvEmpty = findViewById(R.id.incidences_empty);
        // The empty view shows whenever the adapter has no rows, including when neither the cache
        // nor the server gave a list.
        listView.setEmptyView(tvEmpty);
        Button btAdd = findViewById(R.id.incidences_add);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddIncidence();
            }
        });

        if (getSupportActionBar() != null) {
            configuratedActionbar(getString(R.string.incidences_title));
        }

        mDb = new DBHelper(this);
        pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);

        // With no cache, showIncidences(null) still builds the adapter with an empty list, so
        // later setData calls always have an adapter to fill.
        String cached = mDb.getObject(Services.INCIDENCES);
        if (cached != null) {
            showIncidences(ParserJson.parserIncidences(this, cached));
        } else {
            showIncidences(null);
        }

        // requestConfigs has no onStart, so only the incidences download shows the progress
        // dialog.
        requestConfigs();
        requestIncidences();
    }

    /**
     * A new incidence is saved by AddIncidenceActivity in the cache; the list is then reloaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.INTENT_ADD_INCIDENCE && resultCode == RESULT_OK) {
            // The cache is shown at once, then the server is asked, and its reply replaces the
            // cache only when it parses.
            showIncidences(ParserJson.parserIncidences(this, mDb.getObject(Services.INCIDENCES)));
            requestIncidences();
        }
    }

    /**
     * AddIncidenceActivity needs the cached incidence types, so it opens only once they are there.
     */
    private void openAddIncidence() {
        if (mDb.getObject(Services.INCIDENCES_CONFIG) == null) {
            // The add screen is not opened on this tap; requestConfigs runs again so that a later
            // tap can find the types in the cache.
            new CustomDialogUtil(this, getString(R.string.dialog_login_title_error), getString(R.string.incidences_config_missing)).showDialog();
            requestConfigs();
            return;
        }
        Intent intent = new Intent(this, AddIncidenceActivity.class);
        // ALL_ROUTES (0) is passed as route_id, the same route that every request here sends.
        intent.putExtra("route_id", ALL_ROUTES);
        startActivityForResult(intent, Constants.INTENT_ADD_INCIDENCE);
    }

    private void showIncidences(ResponseIncidences response) {
        // Falls back to an empty list when the reply or its list is null, so the adapter never
        // receives null.
        ArrayList<Incidences> incidences = new ArrayList<>();
        if (response != null && response.getIncidences() != null) {
            incidences = response.getIncidences();
        }
        if (mAdapter == null) {
            mAdapter = new IncidencesAdapter(this, incidences, this);
            listView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(incidences);
        }
    }

    @Override
    public void removeIncidence(final Incidences incidence) {
        // The listener passed along with the two button labels is what calls cancelIncidence.
        new CustomDialogUtil(this, getString(R.string.incidences_cancel_title), getString(R.string.incidences_cancel_msg))
                .showDialog(getString(R.string.dialog_positive_button), getString(R.string.dialog_negative_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelIncidence(incidence);
                    }
                });
    }

    /*
     * SERVER
     */

    private void requestIncidences() {
        // The session id is read from the cache under "session_id" on every call, so each request
        // uses the session stored at that moment.
        String params = ParamsJson.paramsIncidences(mDb.getObject("session_id"), ALL_ROUTES, Utils.getVersionApp(this));
        Services.post(this, Services.INCIDENCES, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The message is set on every start because the same dialog also carries the send
                // message for cancels.
                pDialog.setMessage(getString(R.string.dialog_downdload_progress));
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                // new String(byte[]) decodes the body with the platform's default charset.
                String content = new String(responseBody);
                // Only a parsed list replaces the cache; the parser shows a refused reply's msg.
                ResponseIncidences response = ParserJson.parserIncidences(IncidencesActivity.this, content);
                if (response != null) {
                    mDb.save(Services.INCIDENCES, content);
                    showIncidences(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                // On failure the list keeps what it showed and the cache stays unchanged.
                Log.d("onFailure", "" + statusCode);
                showConnectionError();
            }
        });
    }

    /**
     * The incidence types and associated options, kept only in the cache.
     */
    private void requestConfigs() {
        String params = ParamsJson.paramsConfigs(mDb.getObject("session_id"), ALL_ROUTES, Utils.getVersionApp(this));
        Services.post(this, Services.INCIDENCES_CONFIG, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String content = new String(responseBody);
                // As with incidences, only a reply that parses replaces the cached config, so a
                // bad reply leaves the previous types for AddIncidenceActivity.
                if (ParserJson.parserConfig(IncidencesActivity.this, content) != null) {
                    mDb.save(Services.INCIDENCES_CONFIG, content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures here only log; a user who taps add with no cached types gets the error
                // dialog from openAddIncidence.
                Log.d("onFailure", "" + statusCode);
            }
        });
    }

    private void cancelIncidence(Incidences incidence) {
        String params = ParamsJson.paramsCancelIncidence(mDb.getObject("session_id"), incidence, ALL_ROUTES, Utils.getVersionApp(this));
        Services.post(this, Services.CANCEL_INCIDENCE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                pDialog.setMessage(getString(R.string.dialog_send_progress));
                if (!pDialog.isShowing()) {
                    pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                // json is checked for null before statusRight reads it; on a right status the
                // whole list is fetched again instead of the row being removed locally, so the
                // list shows the server's state.
                JSONObject json = parseJson(responseBody);
                if (json != null && Utils.statusRight(json)) {
                    requestIncidences();
                } else {
                    showServerError(json);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
                // After a connection failure the incidence stays in the list as it was.
                showConnectionError();
            }
        });
    }
}
