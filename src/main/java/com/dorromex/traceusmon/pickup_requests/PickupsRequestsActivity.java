/*
 * Shows the pickup requests for the stored session id in a filterable list and keeps that list
 * fresh by polling the server. Each downloadPickups call posts the session id, parses the reply
 * into pickupRequests and hands it to loadData, which feeds PickupRequestAdapter. A download runs
 * on every resume; while the latest reply holds a pending request, a Handler repeats the download
 * every 15 seconds, and a reply with none stops the loop. The add action opens a student search
 * and then a list of that student's authorized people, and a confirmed pickup triggers a new
 * download. The menu's filter items switch the adapter between pending, approved and denied.
 */
package com.dorromex.traceusmon.pickup_requests;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.authpeople.AuthorizedPersonsAdapter;
import com.dorromex.traceusmon.camera.PickupScannerFragment;
import com.dorromex.traceusmon.detail_route.route_fragment.QRCodeDialogFragment;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.PickupRequest;
import com.dorromex.traceusmon.persintence.model.Student;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class PickupsRequestsActivity extends BaseActivity {

    @BindView(R.id.personList)
    ListView list;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * The runnable checks this flag before it reposts itself; stopTask clears it so that a pass
     * already running schedules no further pass.
     */
    private boolean shouldContinue = true;

    /**
     * Created on the thread that builds the activity, so the polling runnable and its downloads
     * start on the main thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable;

    private PickupRequestAdapter mAdapter;

    /**
     * Created on the first download's start and reused by later downloads.
     */
    ProgressDialog pDialog;

    DBHelper mDb;

    /**
     * The last parsed server reply; loadData passes this list to the adapter as its full data.
     */
    ArrayList<PickupRequest> pickupRequests;

    private boolean hasCameraPermission;
    private PermissionsDelegate permissionsDelegate;

    /**
     * True while the polling loop is active. It also keeps the progress dialog from showing, so
     * polled downloads run without it.
     */
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickups);
        ButterKnife.bind(this);
        // The list shows emptyView whenever it has no rows to display.
        list.setEmptyView(emptyView);

        mDb = new DBHelper(this);
        permissionsDelegate = new PermissionsDelegate(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        configuratedActionbar(getString(R.string.pickup_requests));

        // Polls the server every 15 seconds while there are pending requests
        runnable = new Runnable() {
            @Override
            public void run() {
                if (shouldContinue) {
                    downloadPickups();
                    // Reposting this same runnable after each pass forms the loop; removeCallbacks
                    // in stopTask drops the next queued pass.
                    handler.postDelayed(this, 15000);
                }
            }
        };

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Each return to the screen reloads the list, and this download also decides whether
        // polling starts.
        downloadPickups();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Polling holds this screen: it ends with it.
        stopTask();

    }

    public void downloadPickups() {

        // The request body is built from the session id stored in the local database.
        String params = ParamsJson.paramsPickups(mDb.getObject("session_id"));
        Services.post(this, Services.PENDING_PICKUP_REQUESTS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                if (pDialog == null) {
                    pDialog = new ProgressDialog(PickupsRequestsActivity.this);
                    pDialog.setMessage(getString(R.string.pickup_requests));
                }
                // The dialog appears only for downloads made while polling is off, such as on
                // resume or after a confirmed pickup, so the 15-second refreshes run without it.
                if (!pDialog.isShowing() && !running) {
                    pDialog.show();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // new String(byte[]) decodes the response with the platform's default charset.
                String dataResponse = new String(response);
                if (pDialog.isShowing()) pDialog.dismiss();
                pickupRequests = (ArrayList<PickupRequest>) ParserJson.parserPickups(PickupsRequestsActivity.this, dataResponse);
                // An empty list leaves the polling state as it is, but loadData still shows it, so
                // the list becomes empty.
                if (pickupRequests != null && pickupRequests.size() > 0) {
                    boolean hasPending = false;
                    // A single request with status 0 is enough. For example, statuses [1, 0, 2]
                    // keep polling running and [1, 2] stop it.
                    for (PickupRequest pickup : pickupRequests) {
                        if (pickup.getStatus() == 0) {
                            hasPending = true;
                        }
                    }
                    if (hasPending) {
                        // Polling starts only on the first response that has a pending request.
                        // Later ones find running already true, and a reply after the screen is
                        // destroyed starts none.
                        if (!running && !isDestroyed()) {
                            startTask();
                            running = true;
                        }
                    } else {
                        // Clearing running lets a later download that finds a new pending request
                        // start polling again.
                        running = false;
                        stopTask();
                    }
                }
                loadData();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                // A failed download keeps the list last shown and leaves the polling state
                // unchanged; if polling is on, the next queued pass tries again.
                if (pDialog.isShowing()) pDialog.dismiss();

            }
        });

    }

    /**
     * Posts the runnable to run at once, so a polled download starts right away and then repeats
     * every 15 seconds.
     */
    public void startTask() {
        shouldContinue = true;
        handler.post(runnable);
    }

    /**
     * When nothing is queued, this only clears the flag.
     */
    public void stopTask() {
        shouldContinue = false;
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_pickups, menu);

        MenuItem newPickup = menu.findItem(R.id.action_add);
        Drawable newPickupIcon = newPickup.getIcon();
        // mutate gives this item its own drawable state, so tinting it with the main color does
        // not change other uses of the same icon resource.
        newPickupIcon.mutate().setColorFilter(getMainColor(), PorterDuff.Mode.SRC_IN);
        newPickup.setIcon(newPickupIcon);

        MenuItem filter = menu.findItem(R.id.action_filter);
        Drawable filterIcon = filter.getIcon();
        filterIcon.mutate().setColorFilter(getMainColor(), PorterDuff.Mode.SRC_IN);
        filter.setIcon(filterIcon);

        return true;

    }

    public void openNewPickup() {

        int cameraId = (!mDb.getDefaultCamera().equals("back")) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;

        PickupScannerFragment mPickupScannerFragment = PickupScannerFragment.newIntance(cameraId);
        mPickupScannerFragment.show(getSupportFragmentManager(), "dialogQRPickup");

    }

    /**
     * Kept as a field so that the confirm callback, created inside the search listener, can close
     * the search dialog it came from.
     */
    SearchStudentsPickupDialogFragment searchFragment = null;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                // Choosing a student opens an alert that lists that student's authorized people;
                // confirming one closes both dialogs and reloads the list.
                searchFragment = new SearchStudentsPickupDialogFragment(new SearchStudentsPickupDialogFragment.OnSearchUsersDialogListener() {

                    @Override
                    public void onSelectUser(Student student) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(PickupsRequestsActivity.this);
                        builder.setTitle(R.string.pickup_request_select_auth_person);
                        View view = getLayoutInflater().inflate(R.layout.pickup_select_auth_person, null);
                        builder.setView(view);
                        ListView authorizedList = view.findViewById(R.id.list);
                        final AlertDialog dialog = builder.create();
                        AuthorizedPersonsAdapter authorizedAdapter = new AuthorizedPersonsAdapter(getApplicationContext(), student.getAuthorized_people(), student.getId(), new AuthorizedPersonsAdapter.OnConfirmPickupListener() {

                            @Override
                            public void onConfirmPickup() {

                                dialog.dismiss();
                                searchFragment.dismiss();
                                // Reloads at once so the new request shows without waiting for a
                                // poll; the reply may also start polling.
                                downloadPickups();

                            }

                        });
                        authorizedList.setAdapter(authorizedAdapter);
                        authorizedAdapter.notifyDataSetChanged();

                        // Cancel closes only the person list; the search dialog stays open for
                        // another choice.
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                            }

                        });
                        dialog.show();

                    }

                });
                searchFragment.show(getSupportFragmentManager(), "searchStudentsDialog");
                return true;
            // All three filter items take one path; filterList maps the item id to a filter and an
            // empty-list message.
            case R.id.filter_approved:
            case R.id.filter_denegado:
            case R.id.filter_pending:
                filterList(item.getItemId());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    private void showQRCode(String code) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("qrCodeDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        QRCodeDialogFragment qrCodeDialogFragment = QRCodeDialogFragment.newInstance(code);
        qrCodeDialogFragment.show(ft, "qrCodeDialog");
    }

    /**
     * Sets the empty-view text before filtering so it matches the new filter. Relies on mAdapter,
     * which loadData creates after the first successful download; before it there is nothing to
     * filter.
     */
    private void filterList(int filterId) {

        if (mAdapter == null) {
            return;
        }

        switch (filterId) {
            case R.id.filter_pending:
                emptyView.setText(R.string.no_pickup_requests);
                mAdapter.updateFilter(PickupRequestAdapter.FilterStatus.PENDING);
                break;
            case R.id.filter_approved:
                emptyView.setText(R.string.no_pickups_approved);
                mAdapter.updateFilter(PickupRequestAdapter.FilterStatus.APPROVED);
                break;
            case R.id.filter_denegado:
                emptyView.setText(R.string.no_pickups_denied);
                mAdapter.updateFilter(PickupRequestAdapter.FilterStatus.DENIED);
                break;
            default:
                break;
        }
    }

    /**
     * The first call creates the adapter, binds the list and applies the default filter. Later
     * calls swap in the new data and keep the selected filter.
     */
    private void loadData() {

        if (this.mAdapter == null) {
            this.mAdapter = new PickupRequestAdapter(this, pickupRequests);
            this.list.setAdapter(mAdapter);
        }
        // Runs on the first call as well, because a new adapter has no rows until a filter pass
        // fills them.
        mAdapter.refreshData(pickupRequests);

        mAdapter.notifyDataSetChanged();

    }

}
