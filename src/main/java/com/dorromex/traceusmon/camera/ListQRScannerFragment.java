/*
 * Shows a full-screen scanning dialog that checks scanned codes against the student list passed in
 * its arguments and announces each match with a local broadcast. The scanner type fixed at
 * creation decides which ViewFlipper page shows and what runs. QR drives the ZXing camera through
 * onResume, onPause and handleResult. NFC switches the reader on by broadcast and listens for its
 * results, and FACE only registers a receiver. Matches from QR and NFC both leave through
 * notifyScanByBroadcast, and a static application flag reads true from view creation until detach.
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
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.Utils;
import com.dorromex.traceusmon.face.PermissionsDelegate;
import com.dorromex.traceusmon.main.TraceusMonitoresApplication;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.responser.ResponseDetailList;

import io.fotoapparat.view.CameraView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ListQRScannerFragment extends DialogFragment implements ZXingScannerView.ResultHandler {

    /**
     * Stores the camera id, student list and scanner type under the keys "cameraId", "list" and
     * "typeScanner", which onCreateView reads back, so the keys here and there must stay in step.
     */
    public static ListQRScannerFragment newIntance(int cameraId, ResponseDetailList responseDetailList, TypeScanner typeScanner) {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putSerializable("list", responseDetailList);
        bundle.putSerializable("typeScanner", typeScanner);
        ListQRScannerFragment fragment = new ListQRScannerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @BindView(R.id.feedback)
    ImageView feedback;

    @BindView(R.id.camera_view)
    CameraView cameraView;

    @BindView(R.id.switchCamera)
    View switchCameraButton;

    @BindView(R.id.flipCamera)
    ImageView flipCamera;

    @BindView(R.id.mScannerView)
    ZXingScannerView mScannerView;

    @BindView(R.id.view_flipper_scan)
    ViewFlipper mViewFlipper;

    public boolean checkingFaces = false;
    private OnUnloadView onUnloadView;
    private int cameraId = 0;
    private DBHelper mDb;

    private PermissionsDelegate permissionsDelegate;
    private boolean hasCameraPermission;
    /**
     * These are child indices of the ViewFlipper, so they must match the order of its pages in the
     * layout.
     */
    private final int PAGE_SCAN_QR = 0;
    private final int PAGE_SCAN_NFC = 1;
    private final int PAGE_SCAN_FACE = 2;
    private TypeScanner mTypeScanner;
    private ResponseDetailList mList;
    /**
     * Holds the time in milliseconds of the last QR result that was checked. Because it starts at
     * 0, the first scan always passes the two-second gap in handleResult.
     */
    long lastScann = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Raised here and lowered in onDetach.
        TraceusMonitoresApplication.scannerEnabled = true;
        View view = inflater.inflate(R.layout.activity_camera_list_qr, null);
        ButterKnife.bind(this, view);

        mDb = new DBHelper(getActivity());

        permissionsDelegate = new PermissionsDelegate(getActivity());

        if (getArguments().containsKey("typeScanner")) {
            mTypeScanner = (TypeScanner) getArguments().get("typeScanner");
        } else {
            mTypeScanner = TypeScanner.QR;
        }

        cameraId = getArguments().getInt("cameraId");
        mList = (ResponseDetailList) getArguments().getSerializable("list");

        flipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between cameras 0 and 1. Any other id is left as it is and restarted
                // unchanged. The open camera is stopped first so that it is released before the
                // other one starts.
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

        // Registered for every scanner type; the NFC and face receivers below are registered only
        // for their own type, and onDestroy unregisters them under the same checks.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(resumeCameraReceiber, new IntentFilter("resumeCameraReceiber"));

        if (mTypeScanner == TypeScanner.QR) {
            mViewFlipper.setDisplayedChild(PAGE_SCAN_QR);
        } else if (mTypeScanner == TypeScanner.NFC) {
            mViewFlipper.setDisplayedChild(PAGE_SCAN_NFC);
            if (mTypeScanner == TypeScanner.NFC) {
                setNfcReader(true);
            }
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(nfcScannedBroadcastReceiver, new IntentFilter("resultScanNfc"));

        } else if (mTypeScanner == TypeScanner.FACE) {
            mViewFlipper.setDisplayedChild(PAGE_SCAN_FACE);
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(onCheckedFaces, new IntentFilter("onCheckedFaces"));
        }

        // Without permission, the camera view stays hidden until onRequestPermissionsResult
        // reports a grant.
        hasCameraPermission = permissionsDelegate.hasCameraPermission();
        if (hasCameraPermission) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            permissionsDelegate.requestCameraPermission();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the QR page uses the ZXing camera, and onPause stops it under the same check.
        if (mTypeScanner == TypeScanner.QR) {
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera(cameraId);
        }
    }

    /**
     * Checks a scan only if at least two whole seconds have passed since the last checked one,
     * then looks for a student whose ref equals the text. The gap is divided down to seconds, so
     * 1999 ms gives 1 and the scan is dropped, while 2000 ms gives 2 and it is checked. An unknown
     * code plays the denied sound and shows a toast. The preview is re-armed in every case,
     * dropped scans included.
     */
    public void handleResult(String rawResult) {
        long diff = System.currentTimeMillis() - lastScann;
        if (diff / 1000 >= 2) {
            boolean isAddedToChildren = false;
            for (Student s : mList.getChildren()) {
                if (s.getRef().equals(rawResult)) {
                    isAddedToChildren = true;
                    break;
                }
            }
            if (isAddedToChildren) {
                notifyScanByBroadcast(rawResult);
            } else {
                Utils.playAlarmSound(getContext(), R.raw.access_denied);
                Toast.makeText(getActivity(), getString(android.R.string.unknownName), Toast.LENGTH_SHORT).show();
            }
            lastScann = System.currentTimeMillis();
        }
        resumeCamera();
    }

    @Override
    public void handleResult(Result result) {
        handleResult(result.getText());
    }

    /**
     * Sends the matched ref as "textScanned" on the "onStudentListScanned" local broadcast, then
     * re-arms the preview.
     */
    private void notifyScanByBroadcast(String childRef) {
        Log.d("@@@@@@ Scanner   @@@@@", "Student Scanned: " + childRef);
        Intent intent = new Intent("onStudentListScanned");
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
        if (mTypeScanner == TypeScanner.QR) {
            mScannerView.stopCamera();
        }
    }

    private void loadData(Context context) {
        if (context == null) {
            context = getContext();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells the NFC reader to stop and removes each receiver that onCreateView registered for
        // this scanner type.
        if (mTypeScanner == TypeScanner.NFC) {
            setNfcReader(false);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(nfcScannedBroadcastReceiver);
        }
        if (mTypeScanner == TypeScanner.FACE) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onCheckedFaces);
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resumeCameraReceiber);
    }

    private void setNfcReader(boolean state) {
        Intent intent = new Intent("onEnableOrDisableReadNFC");
        intent.putExtra("enable", state);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public BroadcastReceiver onCheckedFaces = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Lets other code re-arm the QR preview with a "resumeCameraReceiber" broadcast, after the
     * same 500 ms delay that resumeCamera uses.
     */
    public BroadcastReceiver resumeCameraReceiber = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScannerView.resumeCameraPreview(ListQRScannerFragment.this);
                }
            }, 500);
        }
    };

    /**
     * Forwards an NFC code from the "resultScanNfc" broadcast when it matches a student ref.
     * Unlike handleResult, there is no time gap here, and an unknown code is ignored without a
     * sound or a toast.
     */
    public BroadcastReceiver nfcScannedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("textScanned");

            boolean isAddedToChildren = false;
            for (Student s : mList.getChildren()) {
                if (s.getRef().equals(code)) {
                    isAddedToChildren = true;
                    break;
                }
            }
            if (isAddedToChildren) {
                notifyScanByBroadcast(code);
            }
        }
    };

    /**
     * The ZXing view clears its handler and stops the preview after each result, so no further
     * result arrives until resumeCameraPreview names this fragment again. That call is posted 500
     * ms later on the calling thread's looper.
     */
    public void resumeCamera() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScannerView.resumeCameraPreview(ListQRScannerFragment.this);
            }
        }, 500);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TraceusMonitoresApplication.scannerEnabled = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (onUnloadView != null) {
            onUnloadView.onUnloadView();
        }
    }

    public void setOnUnloadView(OnUnloadView onUnloadView) {
        this.onUnloadView = onUnloadView;
    }

    public interface OnUnloadView {
        void onUnloadView();
    }

    public enum TypeScanner {
        QR,
        NFC,
        FACE
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial leaves the camera view hidden.
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            cameraView.setVisibility(View.VISIBLE);
        }
    }
}
