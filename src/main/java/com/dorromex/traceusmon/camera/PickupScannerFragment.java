/*
 * Shows a full-screen QR scanning dialog for pickup requests: a decoded code sends a POST to the
 * pickup-request service. The reply, whether success or failure, plays a beep, shows a toast and
 * closes the dialog. On success it also asks the hosting activity to reload its pickups, so the
 * host must be a PickupsRequestsActivity. The camera runs from onResume to onPause, and a static
 * application flag reads true from view creation until detach.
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
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.lorrira.library.seleredlibrary.dialogs.DialogsUtil;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.main.TraceusMonitoresApplication;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.pickup_requests.PickupsRequestsActivity;

import cz.msebera.android.httpclient.Header;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PickupScannerFragment extends DialogFragment implements ZXingScannerView.ResultHandler {

    /**
     * Stores the camera id under "cameraId", which is the only argument onCreateView reads back.
     */
    public static PickupScannerFragment newIntance(int cameraId) {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        PickupScannerFragment fragment = new PickupScannerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @BindView(R.id.feedback)
    ImageView feedback;

    @BindView(R.id.flipCamera)
    ImageView flipCamera;

    @BindView(R.id.mScannerView)
    ZXingScannerView mScannerView;

    @BindView(R.id.view_flipper_scan)
    ViewFlipper mViewFlipper;

    private OnUnloadView onUnloadView;
    private int cameraId = 0;
    private DBHelper mDb;

    private PermissionsDelegate permissionsDelegate;
    private boolean hasCameraPermission;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceusMonitoresApplication.scannerEnabled = true;
        View view = inflater.inflate(R.layout.fragment_camera_pickup, null);
        ButterKnife.bind(this, view);

        mDb = new DBHelper(getActivity());

        permissionsDelegate = new PermissionsDelegate(getActivity());

        cameraId = getArguments().getInt("cameraId");

        // Toggles between cameras 0 and 1, and leaves any other id as it is. The current camera is
        // stopped before the other one is started, so it is released first.
        flipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (cameraId) {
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

        // Registered here and unregistered in onDestroy, so that a "resumeCameraReceiber"
        // broadcast can re-arm the preview while the fragment lives.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(resumeCameraReceiber, new IntentFilter("resumeCameraReceiber"));

        hasCameraPermission = permissionsDelegate.hasCameraPermission();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ZXing view clears its handler after each result, so the handler is set again on
        // every resume before the camera starts.
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera(cameraId);
    }

    /**
     * Fires one asynchronous POST for each delivered result and never re-arms the preview here.
     * The dialog therefore handles a single scan and waits for the reply to close it.
     */
    public void handleResult(String rawResult) {
        mDb.getObject("session_id");
        Services.post(getContext(), Services.ADD_PICKUP_REQUEST, "", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A dialog closed before the reply has no screen left to tell.
                if (!isAdded()) {
                    return;
                }
                Utils.playAlarmSound(getContext(), R.raw.beep);
                Toast.makeText(getActivity(), "Petición de recogida registrada correctamente!", Toast.LENGTH_LONG).show();
                ((PickupsRequestsActivity) getActivity()).downloadPickups();
                dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAdded()) {
                    return;
                }
                Utils.playAlarmSound(getContext(), R.raw.beep);
                Toast.makeText(getActivity(), "No ha sido posible registrar la petición", Toast.LENGTH_LONG).show();
                dismiss();
            }
        });
    }

    @Override
    public void handleResult(Result result) {
        handleResult(result.getText());
    }

    private void notifyRouteCantAddTravellers() {
        DialogsUtil dialogs = new DialogsUtil(getActivity(), getString(R.string.atencion), getString(R.string.add_traveller_disabled));
        dialogs.showDialog();
        Utils.playAlarmSound(getContext(), R.raw.access_denied);
        resumeCamera();
    }

    private void notifyScanByBroadcast(String childRef) {
        Log.d("@@@@@@ Scanner   @@@@@", "Student Scanned: " + childRef);
        Intent intent = new Intent("onPickupScanned");
        intent.putExtra("textScanned", childRef);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        resumeCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and the window size is
        // left alone then.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    private void loadData(Context context) {
        if (context == null) {
            context = getContext();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resumeCameraReceiber);
    }

    private void setNfcReader(boolean state) {
        Intent intent = new Intent("onEnableOrDisableReadNFC");
        intent.putExtra("enable", state);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Waits 500 ms on the receiving thread's looper, then hands this fragment back to the ZXing
     * view so that results flow again.
     */
    public BroadcastReceiver resumeCameraReceiber = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.resumeCameraPreview(PickupScannerFragment.this);
                }
            }, 500);
        }
    };

    /**
     * Resumes the preview after the same 500 ms delay that the broadcast receiver uses.
     */
    public void resumeCamera() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScannerView.resumeCameraPreview(PickupScannerFragment.this);
            }
        }, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Lowers the flag raised in onCreateView.
        TraceusMonitoresApplication.scannerEnabled = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (onUnloadView != null) {
            onUnloadView.onUnloadView();
        }
    }

    public interface OnUnloadView {
        void onUnloadView();
    }

    public enum TypeScanner {
        QR,
        NFC,
        FACE
    }

    private void showFeedback(int resource) {
        feedback.setImageResource(resource);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        feedback.setAnimation(animation);
        feedback.setVisibility(View.VISIBLE);
        animation.startNow();
    }
}
