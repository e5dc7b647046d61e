/*
 * ButterKnife binding for QRCodeDialogFragment. The constructor looks up three views in source by
 * id and stores them in the fragment's package-visible fields, and it throws if any view is absent
 * or of another type. unbind nulls those fields; a second call throws IllegalStateException
 * because target is cleared first.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorromex.traceusmon.R;

public class QRCodeDialogFragment_ViewBinding implements Unbinder {
    private QRCodeDialogFragment target;

    public QRCodeDialogFragment_ViewBinding(QRCodeDialogFragment target, View source) {
        this.target = target;

        target.qrCodeView = Utils.findRequiredViewAsType(source, R.id.qrCodeView, "field 'qrCodeView'", ImageView.class);
        target.closeQR = Utils.findRequiredViewAsType(source, R.id.closeQR, "field 'closeQR'", Button.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.route_name, "field 'title'", TextView.class);
    }

    @Override
    public void unbind() {
        QRCodeDialogFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.qrCodeView = null;
        target.closeQR = null;
        target.title = null;
    }
}
