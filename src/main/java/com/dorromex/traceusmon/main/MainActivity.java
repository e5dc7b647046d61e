/*
 * Runs the home screen, which lists routes and, when the listing module is on, a second list of
 * listings, with a segmented button to switch between them. onCreate first fills both lists from
 * JSON cached in DBHelper; callUpdateListRoutes and callUpdateListings then post to the server,
 * cache each good response and pass it through setupLists into the two adapters. The shared fields
 * routes, listings and moduleConfig decide what the lists, the segmented button, the navigation
 * menu and the route-tap dialogs show. Creation also asks for permissions, sends the messaging
 * token and checks for an info panel, and every resume looks for a flexible store update.
 */
package com.dorromex.traceusmon.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.Constants;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.detail_route.DetailListActivity;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.fcm.TokenRegiserService;
import com.dorromex.traceusmon.incidences.IncidencesActivity;
import com.dorromex.traceusmon.login.LoginActivity;
import com.dorromex.traceusmon.notification_list.NotificationsActivity;
import com.dorromex.traceusmon.panel_info.PanelInfoActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.PreferencesTraceus;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Lists;
import com.dorromex.traceusmon.persintence.model.PanelInfo;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.responser.ResponseConfig;
import com.dorromex.traceusmon.persintence.responser.ResponseListings;
import com.dorromex.traceusmon.persintence.responser.ResponseRoutes;
import com.dorromex.traceusmon.pickup_requests.PickupsRequestsActivity;
import com.dorromex.traceusmon.settings.SettingsActivity;
import com.dorromex.traceusmon.subscriptions.SubscriptionListActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements AdapterRoutes.OnRouteListListener because the route adapter is built with this
 * activity as its listener and calls back into onSubscription.
 */
public class MainActivity extends BaseActivity implements AdapterRoutes.OnRouteListListener {

    /**
     * Sends the messaging token passed as the first argument to the server through
     * TokenRegiserService on a background thread, keeping that network call off the main thread;
     * nothing happens when it finishes.
     */
    class SyncToken extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            TokenRegiserService.sendRegistrationToServer(MainActivity.this.getApplicationContext(), strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {}
    }

    /**
     * The views below are filled by ButterKnife.bind in onCreate, so they are null until that call
     * and nothing may touch them before it.
     */
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.nav_view_parent)
    NavigationView mNavigationView;

    @BindView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @BindView(R.id.main_linearlayout_routes)
    LinearLayout linearRoutes;

    /**
     * Both lists get one header row at position 0 in onCreate, so the click handlers subtract one
     * from the tapped position to get the adapter index.
     */
    @BindView(R.id.main_listView_listRoutes)
    ListView lvRoutes;

    @BindView(R.id.main_listView_listChildren)
    ListView lvChildren;

    @BindView(R.id.emptyViewRoutes)
    TextView emptyViewRoutes;

    @BindView(R.id.main_version)
    TextView tvVersion;

    @BindView(R.id.main_linearlayout_listing)
    LinearLayout linearChildren;

    /**
     * Position 0 shows the routes panel and position 1 the listings panel; setupLists keeps it
     * hidden unless it has listings to show.
     */
    @BindView(R.id.segmentedButton)
    SegmentedButtonGroup segmentedButtonGroup;

    /**
     * Made visible by showDemo only while the routes response carries a non-empty demo date.
     */
    @BindView(R.id.main_text_demo)
    TextView tvDemo;

    /**
     * Local store for the session id, the user name, the cached routes and listings JSON and the
     * module flags; onCreate creates it before anything reads from it.
     */
    private DBHelper mDb;

    /**
     * Starts false in onCreate. The refresh menu item sets it to true and nothing in this class
     * clears it, so after the first manual refresh every load shows its progress dialog.
     */
    private boolean isActionMenu;

    private AdapterRoutes mAdapter;

    private AdapterLists mAdapterLists;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Last parsed routes response, from the cache in onCreate or from the server; while it is
     * null, tapping a route that is not active is handled as if an active route existed.
     */
    private ResponseRoutes routes;

    /**
     * Last parsed listings response; after any successful listings request it is non-null, because
     * a response that fails to parse is replaced with an empty ResponseListings.
     */
    private ResponseListings listings;

    /**
     * Parsed once in onCreate and read only by showIncidences.
     */
    private ResponseConfig config;

    /**
     * Navigation-header logo view, looked up once by customizeLogo; it is package-visible so
     * LogoImageRunnable can load a remote image into it.
     */
    ImageView mLogoMenu;

    private boolean isReturning;

    /**
     * Read from DBHelper in onCreate; configuration and listings are requested only when it equals
     * 1, so for any other value only routes are loaded.
     */
    private int appVersion = 0;

    /**
     * The location request. On grant onRequestPermissionsResult reloads the lists; on denial it
     * shows the permissions dialog.
     */
    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 100;
    /**
     * The single request for contacts and phone calls. Its answer makes the notification
     * request again in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;

    /**
     * Request code handed to the store's update flow in checkUpdate.
     */
    private static final int UPDATE_REQUEST_CODE = 1;
    private static final String TAG = "MainActivity";

    /**
     * Used by checkUpdate to start and watch a flexible update, and by the snackbar action to
     * install it once it has downloaded.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Reloads routes and listings and checks for a store update each time the screen comes back to
     * the front, for example on return from a route or listing detail.
     */
    @Override
    protected void onResume() {
        super.onResume();
        callUpdateListRoutes();
        callUpdateListings();
        checkUpdate();
    }

    /**
     * Asks the server for an info panel. It opens PanelInfoActivity when the panel's DB flag is
     * missing or "false", or whenever the panel is not cancelable; for id 7, for example, it reads
     * the key "panel_info_7". This method only reads that flag and never writes it.
     */
    public void checkPanelInfo() {
        String sessionId = mDb.getObject("session_id");
        String params = ParamsJson.paramsPanelInfo(true,
                Utils.getVersionApp(getApplicationContext()),
                sessionId);
        Services.post(getApplicationContext(), Services.PANEL_INFO, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                PanelInfo panelInfo = ParserJson.parserPanelInfo(MainActivity.this, response);
                if (panelInfo != null) {
                    String panelInfoShown = mDb.getObject("panel_info_" + panelInfo.getId());
                    if (panelInfoShown == null || "false".equals(panelInfoShown) || !panelInfo.isPanel_cancelable()) {
                        Intent intentPanelInfo = new Intent(MainActivity.this.getApplicationContext(), PanelInfoActivity.class);
                        // A panel that cannot be cancelled is started in a new, cleared task, so
                        // the back key cannot return to this screen beneath it.
                        if (!panelInfo.isPanel_cancelable()) {
                            intentPanelInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intentPanelInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intentPanelInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        intentPanelInfo.putExtra("panelInfo", panelInfo);
                        startActivity(intentPanelInfo);
                    }
                }
            }

            // A failed request shows nothing, and the home screen stays as it is.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * The steps are ordered: views are bound first, DBHelper exists before anything reads it,
     * moduleConfig is set before setupLists and the menu use it, and the headers are added before
     * the adapters are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        appUpdateManager = AppUpdateManagerFactory.create(this);

        mDb = new DBHelper(this);
        // The stored version is read once here; the configuration and listings calls compare it
        // against 1 on every load.
        appVersion = mDb.getAppVersion();

	    appUpdateManager = AppUpdateManagerFactory.create(this);

        drawerToggle = setupDrawerToggle();
        // Tints the drawer toggle with the main color that BaseActivity supplies, matching the
        // segmented button and the menu icons.
        drawerToggle.getDrawerArrowDrawable().setColor(getMainColor());

        mDrawerLayout.addDrawerListener(drawerToggle);
        mNavigationView.setItemIconTintList(null);

        // Logout, alerts, notifications and manual close the drawer before they act; settings and
        // pickups open their screens with the drawer left open.
        mNavigationView.setNavigationItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_logout:
                    closeMenuDrawer();
                    doLogout();
                    break;
                case R.id.action_settings:
                    showSettings();
                    break;
                case R.id.action_alerts:
                    closeMenuDrawer();
                    goToIncidences();
                    break;
                case R.id.action_notifications:
                    closeMenuDrawer();
                    goToNotifications();
                    break;
                case R.id.action_manual:
                    closeMenuDrawer();
                    goToManual();
                    break;
                case  R.id.action_pickups:
                    showPickupRequest();
                    break;
            }
            // Returning false means the tapped item is never shown as selected in the drawer.
            return false;
        });

        String userName = mDb.getObject("username");
        View headerView = mNavigationView.getHeaderView(0);
        TextView mUserTextView = headerView.findViewById(R.id.tv_name_header_user);
        mUserTextView.setText(userName);
        mUserTextView.setTextColor(getMainColor());
        // Tags crash reports with the stored user name.
        FirebaseCrashlytics.getInstance().setCustomKey("username", userName);
        isReturning = false;
        // Headers go in before setupLists sets any adapter; on older Android versions a ListView
        // refuses addHeaderView once its adapter is set.
        addHeader();
        addListHeader();

        customizeLogo();

        String modules = null;

        isActionMenu = false;

        // Cached JSON from the last good responses fills the lists at once, before the network
        // refresh ends; with no cache the fields stay null.
        String listJson = mDb.getObject(Services.ROUTES);

        if (listJson != null) {
            routes = ParserJson.parserRoutes(MainActivity.this, listJson);
        }

        String listJsonListings = mDb.getObject(Services.LISTINGS);

        if (listJsonListings != null) {
            listings = ParserJson.parserListings(MainActivity.this, listJsonListings);
        }

        // The configuration is parsed from the same cached routes JSON, which may be null on a
        // first run.
        config = ParserJson.parserConfig(MainActivity.this, listJson);
        modules = mDb.getObject("modules_config");
        // With no saved module configuration a default Configuration is used, so the later
        // moduleConfig calls have an object even on first launch.
        if (modules != null)
            moduleConfig = ParserJson.parseConfiguration(this, modules);
        else
            moduleConfig = new Configuration();

        // Fills the adapters from the cached data just parsed.
        setupLists();

        // Hidden at first; setupLists shows it only once there are listings to switch to.
        segmentedButtonGroup.setVisibility(View.GONE);

        segmentedButtonGroup.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                switch (position) {
                    case 0:
                        linearRoutes.setVisibility(View.VISIBLE);
                        linearChildren.setVisibility(View.GONE);
                        break;
                    case 1:
                        linearChildren.setVisibility(View.VISIBLE);
                        linearRoutes.setVisibility(View.GONE);
                        break;
                }
            }
        });

        lvRoutes.setEmptyView(emptyViewRoutes);
        lvRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row and is ignored. Tapping the third row, position 2,
                // opens adapter item 1.
                if (position > 0) {
                    final Route routeSimple = (Route) mAdapter.getItem(position - 1);
                    // An active route offers three choices: read mode, an attempt to edit it, or
                    // cancel. Editing first asks the server whether the trip is locked.
                    if (routeSimple.getState() == Constants.STATE_ACTIVATE) {
                        // Preguntar si se quiere ir modo lectura
                        new CustomDialogUtil(MainActivity.this, getString(R.string.dialog_back_detail_route_title), getString(R.string.msg_reading_mode))
                                .showDialog(getString(R.string.positive_button_reading_mode),
                                        getString(R.string.negative_button_reading_mode),
                                        getString(R.string.dialog_negative_button),
                                        (positiveResponse, v) -> showRoute(routeSimple, true),
                                        (negativeResponse, v) -> {
                                            // The lock check sends the session id, route id,
                                            // device id and version name.
                                            final String sessionId = mDb.getObject("session_id");
                                            String deviceId = Utils.getDeviceId(MainActivity.this.getApplicationContext());
                                            final String params = ParamsJson.paramsLockedTravel(sessionId, routeSimple.getId(), deviceId, Utils.getVersionNameApp(MainActivity.this.getApplicationContext()));
                                            Services.post(MainActivity.this, Services.TRAVEL_LOCKED, params, new AsyncHttpResponseHandler() {
                                                @Override
                                                public void onStart() {
                                                    super.onStart();
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                    String response = new String(responseBody);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        // Only a status equal to Constants.STATUS_OK counts.
                                                        // A "response" of false means the trip is free and
                                                        // opens in edit mode; true shows the locked dialog,
                                                        // which offers only read mode.
                                                        if(jsonObject.has("status") && jsonObject.getInt("status") == Constants.STATUS_OK){
                                                            if (jsonObject.has("response") && !jsonObject.getBoolean("response")) {
                                                                showRoute(routeSimple, false);
                                                            }else if(jsonObject.getBoolean("response")){
                                                                showReadModeDialog(routeSimple);
                                                            }
                                                        }
                                                    }catch (Exception e){
                                                        Log.e("Main", e.getMessage(), e);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                }
                                            });
                                        },
                                        (neutralResponse, v) -> {
                                            // The neutral button only closes the dialog.
                                            neutralResponse.dismiss();
                                        }
                                );
                    } else {
                        // Blocks starting a second route. With routes [A active, B pending] and
                        // multiple active routes not allowed, tapping B shows the warning. When
                        // routes is null or moduleConfig is null, the block applies too.
                        if ((routes == null || existActiveRoute(routes.getRoutes())) &&
                                (moduleConfig == null || !moduleConfig.isAllow_multiple_active_routes())) {
                            new CustomDialogUtil(MainActivity.this, getString(R.string.atencion), getString(R.string.finish_started_route))
                                    .showDialog();
                        } else {
                            showRoute(routeSimple, false);
                        }
                    }
                }
            }
        });

        lvChildren.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same header offset as the route list; listings always open without any lock
                // check.
                if (position > 0) {
                    final Lists listSimple = (Lists) mAdapterLists.getItem(position - 1);
                    showListing(listSimple, false);
                }
            }
        });

        // Puts the toolbar in as the action bar with the custom logo view.
        configuredActionBar();

        checkPermission();
        checkNotificationPermissions();

        tvVersion.setText(Utils.getVersionNameApp(getApplicationContext()));

        runtimeEnableAutoInit();

        setupSegmentedButton();

        setItemsMenuNavigationView();

        // Fetches the messaging token; on success SyncToken sends it to the server, and on failure
        // it is only logged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult();

                        SyncToken mSyncToken = new SyncToken();
                        mSyncToken.execute(token);
                    }
                });

        // The first loads are started here, and onResume starts them again when the activity first
        // comes to the front.
        checkPanelInfo();
        callUpdateListRoutes();
        callUpdateListings();

    }

    /**
     * Shown when the server reports the route as locked; the positive button opens it in read
     * mode, and cancel closes the dialog.
     */
    private void showReadModeDialog(final Route routeSimple) {
        new CustomDialogUtil(MainActivity.this, getString(R.string.atencion), getString(R.string.route_locked_for_gps))
                .showDialog(getString(R.string.positive_button_reading_mode),
                        getString(android.R.string.cancel),
                        (dialog, which) -> showRoute(routeSimple, true));
    }

    /**
     * The settings item is only ever made visible here, when QR or face is enabled; the pickups
     * item follows isPickup_enabled each time. It runs again after getConfiguration saves a new
     * configuration.
     */
    private void setItemsMenuNavigationView() {
        if (mNavigationView != null) {
            if (moduleConfig != null &&
                    (moduleConfig.isQr_enabled() || moduleConfig.isFace_enabled())) {
                MenuItem menuSettings = mNavigationView.getMenu().findItem(R.id.action_settings);
                menuSettings.setVisible(true);
            }

            mNavigationView.getMenu()
                    .findItem(R.id.action_pickups)
                    .setVisible(moduleConfig.isPickup_enabled());
        }
    }

    /**
     * Enseñar las listas
     */
    private void setupLists() {
        // Builds each adapter on first use and afterwards only swaps its data, so scroll position
        // and header stay. The routes part hides the segmented button before the listings part may
        // show it again.
        if (routes != null && routes.getRoutes() != null) {
            segmentedButtonGroup.setVisibility(View.GONE);
            if (mAdapter == null) {
                mAdapter = new AdapterRoutes(this, routes.getRoutes(), this);
                lvRoutes.setAdapter(mAdapter);
            } else {
                mAdapter.setData(routes.getRoutes());
            }
            mAdapter.notifyDataSetChanged();
            showDemo(routes.getDemoDate());

        }

        // The listing tab needs a non-empty listing set and the listing module enabled; otherwise
        // the button stays in whatever state the routes part left it.
        if (listings != null && listings.getListings() != null && listings.getListings().size() > 0 && moduleConfig != null && moduleConfig.isListingEnabled()) {
            segmentedButtonGroup.setVisibility(View.VISIBLE);

            // While the routes tab is selected, the listings panel is hidden, so only one panel
            // shows.
            if (segmentedButtonGroup.getPosition() == 0) {
                linearChildren.setVisibility(View.GONE);
            }

            if (mAdapterLists == null) {
                mAdapterLists = new AdapterLists(this, listings.getListings());
                lvChildren.setAdapter(mAdapterLists);
            } else {
                mAdapterLists.setData(listings.getListings());
            }
            mAdapterLists.notifyDataSetChanged();
        }
    }

    /**
     * Colors the border, dividers, ripple and selected background with the main color.
     */
    private void setupSegmentedButton() {
        segmentedButtonGroup.setBorder(1, getMainColor(), 1, 1);
        segmentedButtonGroup.setDivider(getMainColor(), 1, 1, 1);
        segmentedButtonGroup.setRipple(getMainColor());
        segmentedButtonGroup.setSelectedBackground(getMainColor());
    }

    /**
     * comprueba si existe alguna ruta activa
     */
    private boolean existActiveRoute(List<Route> rList) {
        // Scans every route and does not stop at the first match; an empty list returns false.
        boolean active = false;
        for (Route route : rList) {
            if (route.getState() == Constants.STATE_ACTIVATE) {
                active = true;
            }
        }

        return active;
    }

    private void goToNotifications() {
        Intent intent = new Intent(this, NotificationsActivity.class);
        startActivity(intent);
    }

    private void goToIncidences() {
        Intent intent = new Intent(this, IncidencesActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the manual URL from resources in whatever app handles viewing it.
     */
    private void goToManual() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_manual)));
        startActivity(intent);
    }

    /**
     * Called by AdapterRoutes; opens the subscription list for the given route.
     */
    @Override
    public void onSubscription(Route route) {
        Intent i = new Intent(this,SubscriptionListActivity.class);
        i.putExtra("route",route);
        startActivity(i);
    }

    /**
     * Manually enable auto-initialization.
     */
    public void runtimeEnableAutoInit() {
        // Enables messaging auto-initialization at runtime, so the token can be produced and
        // refreshed.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
    }

    /**
     * Passes the route and the read-mode flag under the exact keys "RouteSimple" and "Modo
     * lectura".
     */
    private void showRoute(Route routeSimple, boolean isReadMode) {
        Intent intentDetail = new Intent(MainActivity.this, DetailRouteActivity.class);
        routeSimple.getTravellers_disabled();
        intentDetail.putExtra("RouteSimple", routeSimple);
        intentDetail.putExtra("Modo lectura", isReadMode);
        startActivity(intentDetail);
        isReturning = true;
    }

    /**
     * The isReadMode argument is not passed on; only the listing goes into the intent.
     */
    private void showListing(Lists listSimple, boolean isReadMode) {
        Intent intentDetail = new Intent(MainActivity.this, DetailListActivity.class);
        intentDetail.putExtra("ListSimple", listSimple);
        startActivity(intentDetail);
        isReturning = true;
    }

    /**
     * Solicitud de permisos para posibilitar las notificaciones push.
     */
    private void checkNotificationPermissions() {
        // Asks only when the push-notification permission is not already held.
        PermissionsDelegate permissionsDelegate = new PermissionsDelegate(this);
        if (!permissionsDelegate.hasPushNotificationPermission()) {
            permissionsDelegate.requestPushNotificationsPermission();
        }
    }

    /**
     * Asks for location through an explaining dialog, but for contacts and calls straight away; a
     * request is made only for permissions not yet granted.
     */
    private void checkPermission() {

        boolean hasFineLocation = false;
        boolean hasServiceLocation = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasFineLocation = true;
        }

        // FOREGROUND_SERVICE_LOCATION is only checked from Android 14 (UPSIDE_DOWN_CAKE); on
        // earlier versions it counts as held.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                hasServiceLocation = true;
            }
        }else{
            hasServiceLocation = true;
        }

        if (!hasFineLocation || !hasServiceLocation) {
            // Background location is added on Android 10 (Q) only: from Android 11 the system
            // ignores a request that asks for it together with fine location. Fine location comes
            // first in both arrays, and that first result is the one the result handler checks.
            final String[] permissons = (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) ? new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION} : new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION};
            // The system prompt appears only if the user presses allow in the privacy dialog;
            // cancel asks for nothing.
            new CustomDialogUtil(MainActivity.this,
                    getString(R.string.atencion),
                    getString(R.string.loc_privacy_text))
                    .showDialog(getString(R.string.permitir),
                            getString(R.string.cancel),
                            (dialog, which) -> {
                                // request permissions
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        permissons,
                                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                            });
        }

        // Contacts and phone calls go in one request: a second request while the first is pending
        // is refused with an empty result.
        List<String> contactPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Only ask for these permissions on runtime when running Android 6.0 or higher
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //Do nothing, this is for prior versions
            } else {
                contactPermissions.add(Manifest.permission.READ_CONTACTS);
            }
        }
        PackageManager packageManager = getPackageManager();
        // CALL_PHONE is only asked for on devices with telephony.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {// do phone call
            // permissions
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Only ask for these permissions on runtime when running Android 6.0 or higher
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    //Do nothing, this is for prior versions
                }
                else {
                    contactPermissions.add(Manifest.permission.CALL_PHONE);
                }
            }
        }
        // The list can only be filled on Android 6.0 or later, which is where
        // Activity.requestPermissions exists.
        if (!contactPermissions.isEmpty()) {
            requestPermissions(contactPermissions.toArray(new String[0]),
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Fine location, the first entry of the request, was granted, so routes and
                    // listings are reloaded.
                    callUpdateListRoutes();
                    callUpdateListings();
                } else {
                    // User refused to grant permission.
                    dialogPermission();
                }
                break;
            }
            // The notification request made in onCreate is refused while this one is pending, so
            // it is made again once this one is answered.
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                checkNotificationPermissions();
                break;
            }
        }
        // Passes the result on to the base class as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Mostrar alerta para que el usuario habilite permisos de forma manual
     */
    private void dialogPermission() {
        // Explains that permissions are needed. The positive button opens this app's system
        // details page through a "package:" URI; the negative one closes the home screen.
        new CustomDialogUtil(MainActivity.this, getString(R.string.permissions), getString(R.string.permissions_text))
                .showDialog("Permisos", "Cancelar",
                        (positiveResponse, v) -> {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        },
                        (negativeResponse, v) -> {
                            finish();
                        });
    }

    /**
     * configurar el action bar con el logotipo
     */
    private void configuredActionBar() {
        // The toolbar title is emptied so that only the custom view's entity logo shows; the other
        // logo in that view is hidden.
        setSupportActionBar(mToolbar);

        LayoutInflater mInflater = getLayoutInflater();


        View mCustomView = mInflater.inflate(R.layout.toolbar_view, null);


        ImageView traceus_logo_image = mCustomView.findViewById(R.id.traceus_logo);
        ImageView entity_logo_image = mCustomView.findViewById(R.id.entity_logo);
        mToolbar.setTitle("");
        entity_logo_image.setImageResource(R.drawable.appbar_logo);
        traceus_logo_image.setVisibility(View.GONE);

        mToolbar.addView(mCustomView);
    }

    /**
     * Añade un header a la lista
     */
    private void addHeader() {
        // Adds the default routes header, whose layout is shared with the listings list.
        View header = getLayoutInflater().inflate(R.layout.header_list_routes, null);
        lvRoutes.addHeaderView(header);
    }

    private void addListHeader() {
        // Uses the same layout as the routes header with its title replaced by the listings text.
        View header = getLayoutInflater().inflate(R.layout.header_list_routes, null);
        TextView title = header.findViewById(R.id.header_title);
        title.setText(getString(R.string.main_text_list_header));
        lvChildren.addHeaderView(header);
    }


    /**
     * Colors the refresh item's text each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setMenuTextColor(menu, R.id.action_refresh, getMainColor());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_routes, menu);
        tintIconMenu(menu);
        return true;
    }

    private void tintIconMenu(Menu menuOptions) {
        MenuItem menuItem = menuOptions.findItem(R.id.action_refresh);
        Drawable drawableRefresh = menuItem.getIcon();
        // mutate() gives this icon its own drawable state, so the color filter does not spread to
        // other users of the same resource.
        drawableRefresh.mutate().setColorFilter(getMainColor(), PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(drawableRefresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first chance at the item, so the toolbar's navigation icon opens
        // the drawer.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        // Refresh reloads both lists and turns on progress dialogs through isActionMenu.
        if (item.getItemId() == R.id.action_refresh) {
            isActionMenu = true;
            callUpdateListRoutes();
            callUpdateListings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Solicitar al servidor la configuración de módulos y guardarla.
     */
    private void getConfiguration() {
        // Runs only when appVersion is 1. The whole response is saved as "modules_config", which
        // onCreate parses on the next launch, and selected flags are also stored one by one as
        // "true" or "false" strings.
        if (appVersion == 1) {
            Services.post(this, Services.GET_CONFIGURATION,
                    ParamsJson.paramsConfiguration(mDb.getObject("session_id"),
                            Utils.getVersionApp(getApplicationContext())),
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response = new String(responseBody);
                            moduleConfig = ParserJson.parseConfiguration(MainActivity.this, response);
                            if (moduleConfig != null) {
                                mDb.save("modules_config", response);
                                mDb.save("delays_enabled", String.valueOf(moduleConfig.isDelays_enabled()));
                                mDb.save("trackEmpty_enabled", String.valueOf(moduleConfig.isTrackEmpty_enabled()));
                                mDb.save("advanced_options_enable", String.valueOf(moduleConfig.isAdvanced_options_enabled()));
                                mDb.save("phonecall_enabled", String.valueOf(moduleConfig.isPhonecall_enabled()));
                                mDb.save("send_one_enabled", String.valueOf(moduleConfig.isSendOneEnabled()));
                                mDb.save("allow_multiple_active_routes", String.valueOf(moduleConfig.isAllow_multiple_active_routes()));
                                // Refreshes the drawer items from the new configuration.
                                setItemsMenuNavigationView();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                            // A failed configuration request keeps the current moduleConfig.
                            error.getMessage();
                        }
                    });
        }
    }

    /**
     * Logs out on the server behind a progress dialog. Local data is cleared only when the server
     * confirms; after an error or a refusal the user stays signed in.
     */
    private void doLogout() {

        String params = ParamsJson.paramsLogout(mDb.getObject("session_id"),
                Utils.getDeviceId(getApplicationContext()),
                Utils.getVersionApp(getApplicationContext()));

        final ProgressDialog pDialog = new ProgressDialog(this);

        prepareProgressDialog(pDialog);

        Services.post(this, Services.LOGOUT, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                pDialog.setMessage(getString(R.string.dialog_logout_progress));

                if (!pDialog.isShowing())
                    pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                boolean isLogout = ParserJson.parseLogout(MainActivity.this, response);
                // Removes the session id and clears the stored data before opening login, so no
                // cached session is left behind.
                if (isLogout) {
                    mDb.delete("session_id");
                    mDb.clearData();
                    launchLogin();
                }

                if (pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (pDialog.isShowing())
                    pDialog.cancel();

                Log.d("onFailure", "" + statusCode);

                String errorMessage = getString(R.string.connection_error);
                new CustomDialogUtil(MainActivity.this, getString(R.string.dialog_login_title_error), errorMessage)
                        .showDialog();
            }
        });
    }

    /**
     * finish() takes the home screen off the back stack, so the back key cannot return to it from
     * login.
     */
    private void launchLogin() {
        Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intentLogin);
        finish();
    }

    /**
     * Runs only when appVersion is 1. It also requests the module configuration each time, and
     * sends the same session and version parameters as the routes request.
     */
    private void callUpdateListings() {
        if (appVersion == 1) {
            getConfiguration();
            String params = ParamsJson.paramsRoutes(mDb.getObject("session_id"), Utils.getVersionApp(getApplicationContext()));
            final ProgressDialog pDialog = new ProgressDialog(this);
            prepareProgressDialog(pDialog);

            Services.post(this, Services.LISTINGS, params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // The dialog shows only when listings were already loaded or a manual refresh
                    // was asked for, so a first silent load shows no dialog.
                    if (listings != null || isActionMenu) {
                        pDialog.setMessage(getString(R.string.dialog_downdload_progress));

                        if (!pDialog.isShowing())
                            pDialog.show();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    String response = new String(responseBody);
                    // A parsed response is cached under the LISTINGS key and shown; one that fails
                    // to parse leaves the cache alone and shows an empty set.
                    listings = ParserJson.parserListings(MainActivity.this, response);
                    if (listings != null) {
                        mDb.save(Services.LISTINGS, response);
                        setupLists();
                    } else {
                        listings = new ResponseListings();
                        setupLists();
                    }

                    if (pDialog.isShowing())
                        pDialog.cancel();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (pDialog.isShowing()) {
                        try {
                            // dismiss can throw IllegalArgumentException when the dialog's window
                            // is no longer attached; that error is ignored.
                            pDialog.dismiss();
                        }catch (IllegalArgumentException e){
                        }
                    }

                    Log.d("onFailure", "" + statusCode);

                    // No error dialog is shown while the activity is finishing, since its window
                    // is going away.
                    if (isFinishing())
                        return;

                    String errorMessage = getString(R.string.connection_error);
                    new CustomDialogUtil(MainActivity.this, getString(R.string.dialog_login_title_error), errorMessage)
                            .showDialog();
                }
            });
        }
    }

    /**
     * Loads routes with the same dialog rule as the listings load: the progress dialog shows only
     * if routes exist or a manual refresh was asked for.
     */
    private void callUpdateListRoutes() {

        String params = ParamsJson.paramsRoutes(mDb.getObject("session_id"),
                Utils.getVersionApp(getApplicationContext()));
        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);

        Services.post(this, Services.ROUTES, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                if (routes != null || isActionMenu) {
                    pDialog.setMessage(getString(R.string.dialog_downdload_progress));

                    if (!pDialog.isShowing())
                        pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply that arrives while finishing is dropped, and neither the cache nor the
                // UI is touched.
                if (isFinishing()) return;

                if (pDialog.isShowing())
                    pDialog.dismiss();

                String response = new String(responseBody);
                routes = ParserJson.parserRoutes(MainActivity.this, response);
                // A response that fails to parse sets routes to null and leaves the cached JSON
                // unchanged.
                if (routes != null) {
                    mDb.save(Services.ROUTES, response);
                    setupLists();
                    showDemo(routes.getDemoDate());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The dialog is dismissed and the error shown only while the activity is not
                // finishing.
                if (pDialog.isShowing() && !isFinishing())
                    pDialog.dismiss();
                Log.d("onFailure", "" + statusCode);
                if (isFinishing())
                    return;
                String errorMessage = getString(R.string.connection_error);
                new CustomDialogUtil(MainActivity.this, getString(R.string.dialog_login_title_error), errorMessage)
                        .showDialog();
            }
        });
    }

    /**
     * Whenever config is non-null, the alerts item ends up hidden whatever the size of the
     * incidence list.
     */
    private void showIncidences() {
        if (config != null) {
            if (config.getIncidenceConfigs().size() > 0) {
                mNavigationView.getMenu().findItem(R.id.action_alerts).setVisible(false);

            } else {
                mNavigationView.getMenu().findItem(R.id.action_alerts).setVisible(false);
            }
        }
    }

    private void customizeLogo() {

        // The header view is looked up only once; later calls find mLogoMenu already set and do
        // nothing.
        if (mLogoMenu == null) {
            View headerView = mNavigationView.getHeaderView(0);
            mLogoMenu = headerView.findViewById(R.id.nav_header_imageView);
            setLogo();
        }
    }

    private void setLogo() {
        mDb.getObject("logo");
        // Shows the bundled logo; LogoImageRunnable can replace it with a remote image.
        mLogoMenu.setImageResource(R.drawable.appbar_logo);
    }

    private void showSettings() {
        Intent intentSettings = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivity(intentSettings);
    }

    /**
     * Replaces the routes adapter with a new one rather than swapping its data, as setupLists
     * does.
     */
    private void updateList() {
        mAdapter = new AdapterRoutes(this, routes.getRoutes(), this);
        lvRoutes.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the listings adapter with a new one built from listings.
     */
    private void updateListings() {
        mAdapterLists = new AdapterLists(this, listings.getListings());
        lvChildren.setAdapter(mAdapterLists);
        mAdapterLists.notifyDataSetChanged();
    }

    /**
     * A non-empty date shows the demo banner and stores it under "demo_date"; a null or empty date
     * hides the banner and stores an empty string.
     */
    private void showDemo(String demoDate) {
        if (demoDate != null && !demoDate.isEmpty()) {
            Utils.demoVersion(this, tvDemo, demoDate);
            tvDemo.setVisibility(View.VISIBLE);
            PreferencesTraceus.writePref(this, "demo_date", demoDate);
        } else {
            tvDemo.setVisibility(View.GONE);
            PreferencesTraceus.writePref(this, "demo_date", "");
        }
    }

    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeMenuDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void closeMenuDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The open and close strings are the accessibility descriptions for the drawer toggle.
     */
    private ActionBarDrawerToggle setupDrawerToggle() {
        return new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.open, R.string.close);
    }

    /**
     * Offers a flexible update only when one is available, the store reports a staleness value and
     * the flexible type is allowed.
     */
    private void checkUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            //check if update is allowed
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.clientVersionStalenessDays() != null &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // The listener is registered before the flow starts, so the download-finished
                // state is not missed.
                try {
                    //create a listener
                    InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
                        @Override
                        public void onStateUpdate(InstallState installState) {
                            // When the download finishes, a snackbar asks the user to restart so the
                            // update installs, and the listener is unregistered.
                            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                                popupSnackbarForCompleteUpdate();
                                appUpdateManager.unregisterListener(this);
                            }
                        }
                    };
                    //add that listener
                        appUpdateManager.registerListener(listener);
                        //start the update
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                this,
                                UPDATE_REQUEST_CODE
                        );
                    //the listener unregisters itself once the download completes
                }
                catch (IntentSender.SendIntentException e) {
                    // If the flow cannot start, the error is printed and no update is offered.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Solicitar recogida - Pickup request
     */
    private void showPickupRequest() {
        Intent intentPR = new Intent(getApplicationContext(), PickupsRequestsActivity.class);
        startActivity(intentPR);
    }

    private void popupSnackbarForCompleteUpdate() {
        // The snackbar stays until the user acts on it; its action calls completeUpdate to install
        // the update and restart the app.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.restart_app), view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.darkGray));
        snackbar.show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's icon with the drawer state once creation and any restore are done.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its icon keeps up.
        drawerToggle.onConfigurationChanged(newConfig);
    }
}
