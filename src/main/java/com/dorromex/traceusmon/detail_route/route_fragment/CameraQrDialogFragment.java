/*
 * Shows a full-screen dialog with a camera preview that decodes QR codes and sends each new read
 * as a local onStudentScanned broadcast with the textScanned extra. newInstance stores which
 * camera to use in the arguments; onCreateView inflates and binds the views and reads that choice,
 * onViewCreated wires the reader and selects the camera, and onResume and onPause start and stop
 * the camera as the fragment becomes visible or hidden.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.dorromex.traceusmon.R;

public class CameraQrDialogFragment extends DialogFragment implements QRCodeReaderView.OnQRCodeReadListener {


    @BindView(R.id.qrdecoderview)
    QRCodeReaderView qrCodeReaderView;

    @BindView(R.id.qrCameraClose)
    Button qrCameraClose;

    @BindView(R.id.switchCamera)
    ImageView switchCamera;

    public final static int BACK_CAMERA = 0;
    public final static int FRONT_CAMERA = 1;
    /**
     * Starts empty, so the first non-empty code read is broadcast.
     */
    private String lastCodeQR = "";

    boolean frontCamera = true;
    int cameraView;

    /**
     * Use this rather than the constructor so the camera choice survives recreation through the
     * arguments; pass BACK_CAMERA or FRONT_CAMERA.
     */
    static CameraQrDialogFragment newInstance(int cameraView) {
        CameraQrDialogFragment cameraQrDialogFragment = new CameraQrDialogFragment();
        Bundle args = new Bundle();
        args.putInt("camera", cameraView);
        cameraQrDialogFragment.setArguments(args);
        return cameraQrDialogFragment;
    }
    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // Only broadcast a code once while it stays in front of the camera
        if (!text.equals(lastCodeQR)) {
            // Only the previous text is remembered: reading A, A, B, A broadcasts A, B, A.
            lastCodeQR = text;

            Intent intent = new Intent("onStudentScanned");
            intent.putExtra("textScanned", text);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_qr, container, true);
        ButterKnife.bind(this, view);
        // Arguments must come from newInstance; without them getArguments returns null.
        cameraView = getArguments().getInt("camera");

        // The switch icon is hidden, so the camera chosen in newInstance cannot be changed from
        // this dialog.
        switchCamera.setVisibility(View.GONE);

        qrCameraClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Refocuses every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        // Any value other than the two constants leaves the reader's own default camera.
        switch (cameraView) {
            case BACK_CAMERA:
                qrCodeReaderView.setBackCamera();
                break;
            case FRONT_CAMERA:
                qrCodeReaderView.setFrontCamera();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Both dimensions are MATCH_PARENT so the dialog fills the screen; this happens in
            // onStart, when the dialog window exists.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (qrCodeReaderView != null) {
            // The camera runs only while the fragment is resumed and is released again in onPause.
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }
}
