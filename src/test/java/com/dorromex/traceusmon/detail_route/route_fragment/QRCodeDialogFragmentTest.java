/*
 * A route in reverse-reader mode, once started, opens QRCodeDialogFragment from the scan button's
 * popup. The test checks the dialog's route name and date text, decodes the drawn bitmap with
 * ZXing to prove it encodes "RUTA-001", and checks that closing removes the fragment.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendStandIn;

/** A route in reverse-reader mode shows its own QR for the travellers to scan. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeDialogFragmentTest {

    @Test
    public void theScanButtonOffersToShowTheRoutesQrWithItsNameAndDate() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        backend.routeOptions(1).addProperty("reverse_qr_reader", 1);
        // Camera permission is granted before the route is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetailRouteActivity activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);

        activity.findViewById(R.id.qr_nfc_btn).performClick();
        TestSupport.clickPopupItem(1); // "Mostrar QR"
        // The dialog is looked up by its "qrTravelReader" tag, the same one checked for absence
        // after closing.
        QRCodeDialogFragment qr = (QRCodeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("qrTravelReader");

        View view = qr.getView();
        // The label is the route's name, a newline, and the travel's "fecha" exactly as the
        // backend stores it.
        assertEquals("Ruta 1 Ida al colegio\n" + backend.travel(1).get("fecha").getAsString(),
                ((TextView) view.findViewById(R.id.route_name)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.qrCodeView)).getDrawable()).getBitmap();
        // The ARGB pixels are copied out and turned into luminance, then HybridBinarizer
        // thresholds them into black and white for QRCodeReader.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        // Decoding proves the image is a readable QR of "RUTA-001", not just some bitmap.
        assertEquals("RUTA-001", new QRCodeReader().decode(image).getText());

        view.findViewById(R.id.closeQR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the close click and an idle, the fragment must no longer be registered under its
        // tag.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("qrTravelReader"));
    }
}
