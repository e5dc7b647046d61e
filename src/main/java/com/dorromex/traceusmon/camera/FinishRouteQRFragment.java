/*
 * Shows a full-screen dialog that scans a QR code with the camera to finish a route. The route,
 * camera id and scanner type come in as arguments, while the listener that receives the closed
 * route comes through the constructor. Each decoded code goes to handleResult, which posts it to
 * the server with the session id, route and app version. A reply that parses to a route closes the
 * dialog and hands the route to the listener; other replies and failures reopen the preview after
 * 500 ms. The scanner camera runs only between onResume and onPause and only for the QR type, and
 * a receiver registered on the activity lets other code resume the preview.
 */
package com.dorromex.traceusmon.camera;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.CustomDialogUtil;
import com.dorromex.traceusmon.Utils.ParamsJson;
import com.dorromex.traceusmon.Utils.ParserJson;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.detail_route.route_fragment.RouteFragment;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.main.TraceusMonitoresApplication;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Route;

import cz.msebera.android.httpclient.Header;

import io.fotoapparat.view.CameraView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Implements the scanner's result handler so that each decoded code arrives in
 * handleResult(Result).
 */
public class FinishRouteQRFragment extends DialogFragment implements ZXingScannerView.ResultHandler {

    public boolean checkingFaces = false;

    private DBHelper mDb;
    private int cameraId = 0;
    private Route mRoute;
    private int mCurrentStop;

    /**
     * Read from the arguments, falling back to QR when none is given; only the QR value starts and
     * stops the scanner camera.
     */
    private TypeScanner mTypeScanner;
    private OnUnloadView onUnloadView;
    /**
     * Null when the system recreated the dialog through the no-argument constructor; handleResult
     * checks it before use.
     */
    public RouteFragment.OnClosedRouteListener listener;

    @BindView(R.id.feedback)
    ImageView feedback;

    @BindView(R.id.mScannerView)
    ZXingScannerView mScannerView;

    @BindView(R.id.flipCamera)
    ImageView flipCamera;

    @BindView(R.id.view_flipper_scan)
    ViewFlipper mViewFlipper;

    @BindView(R.id.camera_view)
    CameraView cameraView;

    @BindView(R.id.switchCamera)
    View switchCameraButton;

    private PermissionsDelegate permissionsDelegate;
    private boolean hasCameraPermission;

    private final int PAGE_SCAN_QR = 0;
    private final int PAGE_SCAN_NFC = 1;
    private final int PAGE_SCAN_FACE = 2;

    public enum TypeScanner {
        QR, NFC, FACE;
    }

    /**
     * The Bundle holds the camera id, route and scanner type. The listener goes through the
     * constructor, not the arguments, so a dialog the system recreates has none.
     */
    public static FinishRouteQRFragment newIntance(int cameraId, Route route, TypeScanner typeScanner,RouteFragment.OnClosedRouteListener listener){
        Bundle args = new Bundle();
        args.putInt("cameraId", cameraId);
        args.putSerializable("route", route);
        args.putSerializable("typeScanner", typeScanner);

        FinishRouteQRFragment  myScannerFragment = new FinishRouteQRFragment(listener);
        myScannerFragment.setArguments(args);
        return myScannerFragment;
    }

    public FinishRouteQRFragment(RouteFragment.OnClosedRouteListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the system when it recreates the dialog, e.g. after a rotation.
     */
    public FinishRouteQRFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Shared flag raised while this dialog is attached and lowered again in onDetach.
        TraceusMonitoresApplication.scannerEnabled = true;
        View rootView = inflater.inflate(R.layout.fragment_finish_route_qr, null);

        ButterKnife.bind(this, rootView);
        mDb = new DBHelper(getActivity());
        permissionsDelegate = new PermissionsDelegate(getActivity());

        // getArguments must be set, as newIntance does; a missing scanner type falls back to QR.
        if(getArguments().containsKey("typeScanner"))
            mTypeScanner = (TypeScanner) getArguments().get("typeScanner");
        else
            mTypeScanner = TypeScanner.QR;

        cameraId = getArguments().getInt("cameraId");
        mRoute = (Route) getArguments().getSerializable("route");

        flipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between camera 0 and 1, e.g. 0 becomes 1, and leaves any other id as is;
                // the scanner is then restarted on the chosen camera.
                switch (cameraId){
                    case 0:
                        cameraId = 1;
                        break;
                    case 1:
                        cameraId = 0;
                        break;
                }
                mScannerView.stopCamera();
                mScannerView.startCamera(cameraId);
            }
        });

        loadData(null);

        // Registered on the activity for the resumeCameraReceiber action and not exported;
        // onDestroy unregisters it from the same activity.
        ContextCompat.registerReceiver(getActivity(), resumeCameraReceiver, new IntentFilter("resumeCameraReceiber"), ContextCompat.RECEIVER_NOT_EXPORTED);


        mViewFlipper.setDisplayedChild(PAGE_SCAN_QR);
        hasCameraPermission = permissionsDelegate.hasCameraPermission();
        // Without camera permission a request is made, and onRequestPermissionsResult shows the
        // camera view once it is granted.
        if (hasCameraPermission) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            permissionsDelegate.requestCameraPermission();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set before the camera starts so that decoded codes reach this
        // fragment; onPause stops the same camera for the same type.
        if(mTypeScanner == TypeScanner.QR) {
            mScannerView.setResultHandler(this);
            mScannerView.startCamera(cameraId);
        }
    }

    /**
     * Works on the raw text of a decoded code, as passed on by handleResult(Result).
     */
    public void handleResult(String result) {

        String params = ParamsJson.paramsFinishRouteQR(mDb.getObject("session_id"),
                mRoute, result, Utils.getVersionApp(getActivity()));

        Services.post(getActivity(), Services.CHECK_FINISH_QR, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The preview is resumed even when the reply yields a route and the dialog is
                // about to close.
                resumeCamera();
                String response = new String(bytes);
                final Route route = ParserJson.parserRoute(getActivity(), response);
                // The isAdded check keeps the beep, listener call and dismiss from running after
                // the dialog was removed; a reply that parses to no route leaves the dialog open
                // for another scan.
                if (route != null && isAdded()) {
                    Utils.playAlarmSound(getContext(), R.raw.beep);
                    if (listener != null) {
                        listener.onClosedRoute(route);
                    }
                    dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // As on success, the preview resumes so the code can be scanned again.
                resumeCamera();
                // The error dialog is shown only while the fragment is attached, since getString
                // needs an attached fragment.
                if (isAdded()) {
                    new CustomDialogUtil(getActivity(), getString(R.string.dialog_login_title_error), getString(R.string.connection_error)).showDialog();
                }
            }
        });
    }

    @Override
    public void handleResult(Result result) {
        handleResult(result.getText());
    }

    /**
     * Send a Broadcast to notify if a qr/nfc/face was scanned and to know which students was scanned
     */
    private void notifyScanByBroadcast(String result){

        Log.d("@@@@@@ Scanner   @@@@@", "Student Scanned: "+result);

        Intent intent = new Intent("onStudentScanned");
        intent.putExtra("textScanned", result);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        resumeCamera();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Stretches the dialog window to fill the screen in both directions; this is skipped when
        // the fragment has no dialog.
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mTypeScanner == TypeScanner.QR)
            mScannerView.stopCamera();
    }

    private void loadData (Context ctx) {
        if(ctx == null)
            ctx = getContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null)
            getActivity().unregisterReceiver(resumeCameraReceiver);
    }

    /**
     * Broadcast subscribed when a qr/nfc/face was scanned and the app is processing it
     */
    public BroadcastReceiver resumeCameraReceiver = new BroadcastReceiver() {
        // Any broadcast for this action waits 500 ms and then resumes the preview with this
        // fragment as result handler, the same steps as resumeCamera.
        @Override
        public void onReceive(Context context, Intent intent) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.resumeCameraPreview(FinishRouteQRFragment.this);
                }
            }, 500);
        }
    };

    /**
     * Send a broadcast to enable or disable the NFC reader
     */
    private void setNfcReader(boolean enable){
        Intent intent = new Intent("onEnableOrDisableReadNFC");
        intent.putExtra("enable", enable);

        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * A decoded code pauses the scanner preview; this restarts it 500 ms later through a handler
     * on the calling thread's looper, with this fragment still receiving results.
     */
    public void resumeCamera(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScannerView.resumeCameraPreview(FinishRouteQRFragment.this);
            }
        }, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lowers the shared flag that onCreateView raised.
        TraceusMonitoresApplication.scannerEnabled = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the owner react once the dialog's views are torn down; only the last listener given
        // to setOnUnloadView is called.
        if(onUnloadView != null)
            onUnloadView.onUnloadView();
    }

    public void setOnUnloadView(OnUnloadView onUnloadView) {
        this.onUnloadView = onUnloadView;
    }

    private void showFeedback(int drawable){
        feedback.setImageResource(drawable);
        // load the animation
        Animation bounce = AnimationUtils.loadAnimation(getActivity(),R.anim.bounce);
        feedback.setAnimation(bounce);
        feedback.setVisibility(View.VISIBLE);
        // start the animation
        bounce.startNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera view is shown only when the delegate reports the permission request as
        // granted.
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    public interface OnUnloadView {
        void onUnloadView();
    }
}
