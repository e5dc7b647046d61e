/*
 * Dialog fragment that encodes a string as a QR code image sized from the screen height, with an
 * optional title and a close callback. The newInstance factories store the value and title in the
 * arguments bundle. onCreateView binds the views, reads those values back, wires the close button
 * to dismiss and draws the code through createQRView. The callback is kept in a field and called
 * from onDestroy.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.Utils.CustomQREncoder;

public class QRCodeDialogFragment extends DialogFragment {

    @BindView(R.id.qrCodeView)
    ImageView qrCodeView;
    @BindView(R.id.closeQR)
    Button closeQR;
    @BindView(R.id.route_name)
    TextView title;
    /**
     * Set to true in onCreateView and not changed anywhere else in this class; the image's tap
     * handler passes its negation to createQRView.
     */
    boolean mainColor;
    private String mQRValue;
    private String titleValue;
    private OnCloseQRCodeDialog onCloseListener;

    public QRCodeDialogFragment() {
    }

    /**
     * No title is stored here, so titleValue is read back as null.
     */
    public static QRCodeDialogFragment newInstance(String qrValue) {
        QRCodeDialogFragment qrDialogFragment = new QRCodeDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("qrValue", qrValue);
        qrDialogFragment.setArguments(bundle);
        return qrDialogFragment;
    }

    /**
     * The listener is held only in a field, not in the bundle, so an instance the system recreates
     * from its arguments has no listener.
     */
    public static QRCodeDialogFragment newInstance(String qrValue, String titleValue, OnCloseQRCodeDialog onClose) {
        QRCodeDialogFragment qrDialogFragment = new QRCodeDialogFragment();
        qrDialogFragment.setOnCloseListener(onClose);

        Bundle bundle = new Bundle();
        bundle.putString("qrValue", qrValue);
        bundle.putString("titleValue", titleValue);
        qrDialogFragment.setArguments(bundle);
        return qrDialogFragment;
    }

    public void setOnCloseListener(OnCloseQRCodeDialog onClose) {
        this.onCloseListener = onClose;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.travel_qr_code, container, false);
        ButterKnife.bind(this, rootView);
        // The arguments come from newInstance; a fragment built with the bare constructor has
        // none, and this read fails.
        mQRValue = getArguments().getString("qrValue");
        titleValue = getArguments().getString("titleValue");
        closeQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        title.setText(titleValue);

        mainColor = true;
        createQRView(true);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (onCloseListener != null) {
            // Runs whenever the fragment is destroyed, whether through the close button or some
            // other way.
            onCloseListener.onClose();
        }
    }

    private void createQRView(boolean mainColor) {
        // The display height in pixels becomes the encoder's size, so the code scales with the
        // screen.
        WindowManager manager = (WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int height = point.y;


        //Encode with a QR Code image
        CustomQREncoder qrCodeEncoder = new CustomQREncoder(mQRValue,
                null,
                "TEXT_TYPE",
                height);

        // These ARGB values are opaque black and opaque white.
        qrCodeEncoder.setColorBlack(0xFF000000);
        qrCodeEncoder.setColorWhite(0XFFFFFFFF);


        // If encoding throws, the exception is printed and a message is shown; the image stays
        // empty with no tap handler.
        try {
            Bitmap bitmap = qrCodeEncoder.getBitmap();
            qrCodeView.setImageBitmap(bitmap);
            // A tap rebuilds the image by calling this method again.
            qrCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createQRView(!mainColor);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.qr_code_error, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnCloseQRCodeDialog {
        void onClose();
    }
}
