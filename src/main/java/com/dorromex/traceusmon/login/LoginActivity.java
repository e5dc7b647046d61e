/*
 * Runs a two-step sign-in screen held in a ViewFlipper, where the displayed page decides what the
 * single button does. On the username page it posts the user name to get a base URL, stores that
 * URL, the app version and the style in the local DB, and only then moves to the password page. On
 * the password page it checks both fields and posts the login. On success it stores the session
 * id, the user name and the encrypted password, logs an analytics event and opens the main screen.
 * At creation it may go straight to the tutorial or the main screen, and it also asks the server
 * whether an info panel must be shown.
 */
package com.dorromex.traceusmon.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.BuildConfig;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.BaseActivity;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ImageUtils;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.panel_info.PanelInfoActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.PanelInfo;
import com.dorromex.traceusmon.tutorial.TutorialActivity;

import cz.msebera.android.httpclient.Header;

public class LoginActivity extends BaseActivity {

    /**
     * Compared with String lengths, so a length equal to this value means the field is empty.
     */
    public static final int STRING_EMPTY = 0;
    /**
     * Child indices of mViewFlipper; the button and back handlers branch on getDisplayedChild
     * compared with these.
     */
    private final int PAGE_USERNAME = 0;
    private final int PAGE_PASSWORD = 1;
    /**
     * Created in onCreate before any lookup; holds the keys "tutorial", "session_id", "base_url",
     * "version", "username", "password" and "panel_info_<id>".
     */
    private DBHelper mDb;

    /**
     * The view fields are assigned by ButterKnife.bind in onCreate and stay null until then.
     */
    @BindView(R.id.login_editText_user)
    EditText etUser;

    @BindView(R.id.login_editText_password)
    EditText etPassword;

    @BindView(R.id.login_button_login)
    Button butLogin;

    @BindView(R.id.login_version)
    TextView mTvVersion;

    @BindView(R.id.login_manual)
    TextView mTvManual;

    @BindView(R.id.viewflipper_login)
    ViewFlipper mViewFlipper;

    @BindView(R.id.logo)
    ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Assigned before any request is sent, because the login success callback logs through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // Must come before any use of the view fields, including resetColors and the listeners
        // below.
        ButterKnife.bind(this);
        mDb = new DBHelper(this);
        if (!BuildConfig.SKIP_TUTORIAL && mDb.getObject("tutorial") == null)
            launchTutorial();

        // A non-empty stored session_id counts as logged in, so the form is skipped.
        if (isLoged())
            launchMain();
        else
            resetColors();

        butLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button acts as "next" on the username page and as "login" on the
                // password page.
                if (mViewFlipper.getDisplayedChild() == PAGE_USERNAME) {
                    if (!isUserInEditTextValid())
                        launchDialogFieldsEmpty(getString(R.string.login_errorField_user));
                    else
                        requestBaseURL(etUser.getText().toString(), new OnRequestBaseUrlListener() {
                            @Override
                            public void onSuccess() {
                                showNextPageViewFlipper();
                                butLogin.setText(R.string.login_text_loguin);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                } else {
                    // checkData shows its own dialog when a field is empty, so nothing more is
                    // needed here on false.
                    if (checkData())
                        doLogin();
                }
            }
        });

        etUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the user field acts like a button press; returning false leaves the
                // action unconsumed.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        butLogin.performClick();
                        break;
                }
                return false;
            }
        });
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password field presses the button; returning true marks every editor
                // action as consumed.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        butLogin.performClick();
                        break;
                }
                return true;
            }
        });
        // Joins the version name and the device id, e.g. "2.0" and "X" give "2.0 | X".
        mTvVersion.setText(Utils.getVersionNameApp(getApplicationContext()) + " | " + Utils.getDeviceId(getApplicationContext()));

        mTvManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the manual URL from resources in whatever app handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_manual)));
                startActivity(i);
            }
        });

        // Asynchronous, so the panel may open after the form or the main screen has already been
        // shown.
        checkPanelInfo();
    }

    public void checkPanelInfo() {
        // Only the app version is sent with this request.
        String params = ParamsJson.paramsPanelInfo(false, Utils.getVersionApp(getApplicationContext()),null);
        Services.post(getApplicationContext(), Services.PANEL_INFO, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String response = new String(responseBody);
                PanelInfo panelInfo = ParserJson.parserPanelInfo(LoginActivity.this, response);

                if (panelInfo != null) {
                    String rta = mDb.getObject("panel_info_" + panelInfo.getId());
                    // The panel is skipped only when it is cancelable and a stored answer exists
                    // for its id other than "false"; e.g. a stored "true" with a cancelable panel
                    // skips it, while a non-cancelable panel is always shown.
                    if (rta == null || String.valueOf(false).equals(rta) || !panelInfo.isPanel_cancelable()) {
                        Intent intent = new Intent(getApplicationContext(), PanelInfoActivity.class);
                        // A non-cancelable panel starts a new task that clears the existing one,
                        // so the user cannot go back to earlier screens.
                        if (!panelInfo.isPanel_cancelable()) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        intent.putExtra("panelInfo", panelInfo);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Going back from the password page restores the logo, the colors and the "next" label;
        // from the username page it is the default back action.
        if (mViewFlipper.getDisplayedChild() == PAGE_PASSWORD) {
            resetLogo();
            resetColors();
            showPreviusViewFlipper();
            butLogin.setText(R.string.next);
        } else
            super.onBackPressed();
    }

    private void resetLogo() {
        // Puts back the default logo image.
        logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_monitores));
    }

    private void showNextPageViewFlipper() {
        // The password is cleared on each page change so an earlier entry never carries over.
        etPassword.setText("");
        // Left-moving animations go forward; showPreviusViewFlipper uses right-moving ones to go
        // back.
        mViewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
        mViewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
        mViewFlipper.showNext();
    }

    private void showPreviusViewFlipper() {
        etPassword.setText("");
        mViewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
        mViewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
        mViewFlipper.showPrevious();
    }

    private boolean isLoged() {
        // Logged in means a session_id that is non-null and non-empty; an empty stored string
        // counts as logged out.
        String token_name_session = mDb.getObject("session_id");

        if (null != token_name_session && token_name_session.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void requestBaseURL(String username, final OnRequestBaseUrlListener listener) {
        // Only the user name is sent; the reply decides the base URL that later steps rely on.
        String params = ParamsJson.paramsGetBaseURL(username);
        final ProgressDialog pDialog = new ProgressDialog(this);

        // The dialog is configured here but only shown in onStart.
        prepareProgressDialog(pDialog);

        Services.postFixed(this, Services.GET_URL_BASE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The dialog only appears when there is a listener to report to.
                if (listener != null) {
                    pDialog.setMessage(getString(R.string.dialog_login_progress));
                    if (!pDialog.isShowing())
                        pDialog.show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String response = new String(responseBody);
                String urlBase = ParserJson.parserBaseUrl(LoginActivity.this, response);

                // A null parsed URL is treated like a failure: nothing is stored and onError is
                // called.
                if (null != urlBase) {
                    int version = ParserJson.getAppVersion(response);
                    ParserJson.parseStyle(LoginActivity.this, response);
                    mDb.save("base_url", urlBase);
                    // Stored as text, e.g. version 3 is saved as "3".
                    mDb.save("version", String.valueOf(version));
                    if (listener != null)
                        listener.onSuccess();

                } else
                    if (listener != null)
                        listener.onError();

                // The dialog is closed after the listener has run, in both branches.
                if (pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // The dialog is closed before onError so the listener never runs with it still
                // open.
                if (pDialog.isShowing())
                    pDialog.cancel();

                if (listener != null)
                    listener.onError();
            }
        });
    }

    private void changeLogoToImage(String url) {
        // Null or empty URLs leave the current logo unchanged.
        if (url != null && !url.isEmpty()) {
            ImageUtils.loadImage(getApplicationContext(), url, logo);
        }
    }

    /*
    * Function to do the Login
    */
    private void doLogin() {

        // The push token, the device id and the app version are sent along with the credentials.
        String user = etUser.getText().toString();
        String password = etPassword.getText().toString();
        String deviceId = Utils.getDeviceId(this);
        String params = ParamsJson.paramsLogin(user, password, Utils.getTokenGCM(this), deviceId, Utils.getVersionApp(getApplicationContext()));

        final ProgressDialog pDialog = new ProgressDialog(this);
        prepareProgressDialog(pDialog);

        Services.post(this, Services.LOGIN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                pDialog.setMessage(getString(R.string.dialog_login_progress));
                if (!pDialog.isShowing())
                    pDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                String response = new String(responseBody);
                // A null token means the login was not accepted; no navigation or storage happens
                // in that case.
                String token_name_session = ParserJson.parserLogin(LoginActivity.this, response);
                if (null != token_name_session) {
                    mDb.save("session_id", token_name_session);
                    // The user name and password are read from the fields when the response
                    // arrives, not when the request was sent.
                    mDb.save("username", etUser.getText().toString());
                    // The password is stored only after passing through Services.encryptText.
                    mDb.save("password", Services.encryptText(etPassword.getText().toString()));
                    Bundle bundle = new Bundle();
                    bundle.putString("user_name", etUser.getText().toString());
                    // Logs a "login_monitor" event carrying the user name.
                    mFirebaseAnalytics.logEvent("login_monitor", bundle);
                    launchMain();
                }

                if (pDialog.isShowing())
                    pDialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // Every HTTP failure shows the same connection-error dialog; the status code is
                // only logged.
                if (pDialog.isShowing())
                    pDialog.cancel();
                Log.d("onFailure", statusCode + "");

                String response = getString(R.string.connection_error);

                new CustomDialogUtil(LoginActivity.this, getString(R.string.dialog_login_title_error), response).showDialog();
            }
        });
    }

    /**
     * Call MainActivity
     */
    private void launchMain() {
        // Finishing removes the login screen, so back from the main screen does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Call TutorialActivity
     */
    private void launchTutorial() {
        // Also finishes this screen, so the tutorial replaces it.
        startActivity(new Intent(this, TutorialActivity.class));
        finish();
    }

    /**
     * Check if the user and the password are not empty.
     *
     * @return TRUE ONLY if both are not empty.
     */
    private boolean checkData() {

        String user = etUser.getText().toString();
        String password = etPassword.getText().toString();

        // Both fields are checked, so the message lists every empty field with one line each; with
        // both empty it has two lines.
        boolean retorno = true;
        String resp = "";
        // LOGIN USER
        if (user.length() == STRING_EMPTY) {
            resp += getString(R.string.login_errorField_user) + "\n";
            retorno = false;
        }

        // LOGIN PASSWORD
        if (password.length() == STRING_EMPTY) {
            resp += getString(R.string.login_errorField_pass) + "\n";
            retorno = false;
        }

        if (!retorno)
            launchDialogFieldsEmpty(resp);

        return retorno;
    }

    /**
     * Check if the user in ETUSER is not empty.
     *
     * @return TRUE ONLY if user is not empty.
     */
    private boolean isUserInEditTextValid() {
        String user = etUser.getText().toString();

        // Only an empty string fails; a name made only of spaces passes.
        return user.length() != STRING_EMPTY;
    }

    /*
    * Launch a CustomDialog with a custom message
    */
    private void launchDialogFieldsEmpty(String resp) {
        // Uses the same error title as the login failure dialog.
        CustomDialogUtil customDialog = new CustomDialogUtil(LoginActivity.this, getString(R.string.dialog_login_title_error), resp);
        customDialog.showDialog();
    }
}
