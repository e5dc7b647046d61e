package com.dorromex.traceusmon.camera;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static com.dorromex.traceusmon.TestSupport.runMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.dorromex.traceusmon.persintence.model.StudentState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendStandIn;
import io.fotoapparat.Fotoapparat;
import io.fotoapparat.facedetector.Rectangle;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scanning travellers on seed route 1 (stops 11 Plaza Mayor: QR001, QR002; 12: QR003, QR004; 13 school) with the
 * scanner the route screen opens: QR codes, NFC tags and faces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone where a stop's three travellers fit: only rows on screen are built and hear scans
public class SimpleScannerFragmentTest {

    /**
     * Assigned at the start of every test, before openScanner, because markOf, assignment and
     * sentState all read travel 1 from it.
     */
    private BackendStandIn backend;
    /**
     * Set by openScanner; the tests read strings, views and the ViewPager from it.
     */
    private DetailRouteActivity activity;
    /**
     * The app database shared through TestSupport: markOf reads student states from it, and one
     * test rewrites base_url in it.
     */
    private final DBHelper db = TestSupport.db();

    /** Opens route 1, starts it and taps the scan button; returns the scanner dialog it shows. */
    private SimpleScannerFragment openScanner(String tag) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera feature is declared in addition to the permission being granted, both before
        // the route screen opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);
        activity.findViewById(R.id.qr_nfc_btn).performClick();
        // Idling commits the dialog transaction started by the click, so findFragmentByTag can
        // find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (SimpleScannerFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The mark the student row stored for the traveller on this travel (1 yes, 0 no), -1 when none. */
    private int markOf(int travellerId) {
        // The states are looked up by the backend travel's id, which ties the local rows to route
        // 1's travel.
        List<StudentState> states = db.getStudentStates(backend.travel(1).get("id").getAsString());
        int mark = -1;
        // A null result from getStudentStates is treated as an empty list, giving -1; if several
        // states share the traveller, the last one in the list wins.
        for (StudentState state : states != null ? states : new ArrayList<StudentState>()) {
            if (state.getAlumnoId() == travellerId) mark = state.getState();
        }
        return mark;
    }

    /**
     * Returns the traveller's entry in travel 1's asignaciones, or null when the traveller has
     * none.
     */
    private JsonObject assignment(int travellerId) {
        for (JsonElement a : backend.travel(1).getAsJsonArray("asignaciones")) {
            if (a.getAsJsonObject().get("viajero").getAsInt() == travellerId) return a.getAsJsonObject();
        }
        return null;
    }

    private int sentState(int stopId, int travellerId) {
        JsonObject marks = backend.travel(1).getAsJsonObject("marcas");
        // Sent marks are keyed "stop:traveller", so stop 11 and traveller 102 give "11:102"; -1
        // means nothing was sent for that pair.
        String key = stopId + ":" + travellerId;
        return marks.has(key) ? marks.getAsJsonObject(key).get("estado").getAsInt() : -1;
    }

    private static Result qr(String text) {
        // A QR result carrying only the text, with no raw bytes or result points.
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    @Test
    public void qrAtTheCurrentStopMarksTheTravellerAndNextAndBackMoveBetweenStops() throws Exception {
        backend = TestSupport.backend();
        SimpleScannerFragment scanner = openScanner("dialogQr");

        // QR001 belongs to traveller 101 at stop 11, the stop the scanner starts on.
        scanner.handleResult(qr("QR001"));
        idleMainLooperUntil(() -> markOf(101) == 1);

        // "Next" marks the rest of the stop as not boarded and sends it; the scanner follows to the next stop.
        scanner.getDialog().findViewById(R.id.nextStop).performClick();
        TextView stopName = scanner.getDialog().findViewById(R.id.stop_fragment_stop_name);
        // The stop label changes to stop 12's name once Next has been handled, so the sent marks
        // below can then be checked.
        idleMainLooperUntil(() -> stopName.getText().toString().startsWith("Avenida del Parque"));
        // 101 was scanned, so it was sent as 1; 102 was never scanned, so Next sent it as 0.
        assertEquals(1, sentState(11, 101));
        assertEquals(0, sentState(11, 102));

        // Back returns to stop 11, and the activity's ViewPager follows to page 0, keeping the
        // scanner and the pager on the same stop.
        scanner.getDialog().findViewById(R.id.backStop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopName.getText().toString().startsWith("Plaza Mayor"));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aRefFromAnotherStopIsVerifiedMovedHereWithItsRouteChangeRefsAndMarked() throws Exception {
        backend = TestSupport.backend();
        // With route_change_refs set on route 1, moving a traveller also records the route's ref
        // (RUTA-001) on the assignment.
        backend.routeOptions(1).addProperty("route_change_refs", 1);
        SimpleScannerFragment scanner = openScanner("dialogQr");

        scanner.handleResult(qr("QR003")); // Martina López boards at stop 12
        // QR003 is at stop 12, not the current stop 11, so the mark only appears after the backend
        // has verified the ref and moved the assignment.
        runMainLooperUntil(() -> markOf(103) == 1);
        JsonObject moved = assignment(103);
        // The assignment now points at the current stop 11, and parada_org holds 13.
        assertEquals(11, moved.get("parada").getAsInt());
        assertEquals(13, moved.get("parada_org").getAsInt());
        assertEquals("RUTA-001", moved.get("route_change_refs").getAsString());
    }

    /** ZXing's handler for the next decoded frame: none from a decoded code until the preview is resumed. */
    private static Object nextFrameHandler(SimpleScannerFragment scanner) {
        try {
            // The private field is read by reflection; if the field cannot be found or read, the
            // test fails with an AssertionError instead of a checked exception.
            Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
            handler.setAccessible(true);
            return handler.get(scanner.mScannerView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aVerificationThatFailsShowsTheConnectionErrorAndTheScannerReadsOn() throws Exception {
        backend = TestSupport.backend();
        SimpleScannerFragment scanner = openScanner("dialogQr");
        // The unreachable base URL makes the verification of the off-stop code QR003 fail.
        db.save("base_url", "https://localhost:1");
        scanner.mScannerView.setResultHandler(null); // as ZXing leaves it after each decoded code
        scanner.handleResult(qr("QR003"));
        // Reading goes on only when the scanner has set itself as the result handler again after
        // the failure, which this poll waits for.
        runMainLooperUntil(() -> nextFrameHandler(scanner) == scanner);
        assertEquals(activity.getString(R.string.connection_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void anNfcTagOfAnUnknownTravellerIsRefusedWithTheDenySoundWhenAddingIsDisabled() throws Exception {
        backend = TestSupport.backend();
        // QR is turned off for the platform and adding travellers is turned off for route 1, so
        // the NFC path meets the disabled-add case.
        backend.platformConfig().addProperty("qr_enabled", false);
        backend.routeOptions(1).addProperty("add_traveller_enabled", 0);
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // The media info provider lets ShadowMediaPlayer accept any sound source, and the create
        // listener records every player, so the last sound played can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // NFC hardware, the NFC feature and an enabled adapter all have to be in place before the
        // scanner opens.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        openScanner("dialogQr");

        // A mock tag matches no seed traveller, so its read goes down the unknown-traveller path.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag());
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.add_traveller_disabled),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The last media player created is the one holding the deny sound.
        assertEquals(R.raw.access_denied, sounds.get(sounds.size() - 1).getSourceResId());
        // Route 1 still has its 4 seed assignments, so no traveller was added.
        assertEquals(4, backend.travel(1).getAsJsonArray("asignaciones").size());
    }

    @Test
    public void aCameraGrantInTheNfcScannerStartsNoFaceCamera() throws Exception {
        backend = TestSupport.backend();
        backend.platformConfig().addProperty("qr_enabled", false);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        SimpleScannerFragment scanner = openScanner("dialogQr");
        // Fotoapparat log entries are counted before the grant; a camera start would add more
        // entries.
        int starts = ShadowLog.getLogsForTag("Fotoapparat").size();

        // A camera grant is delivered directly to the fragment under request code 2001.
        scanner.onRequestPermissionsResult(2001, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // An unchanged count means the grant in the NFC scanner started no face camera.
        assertEquals(starts, ShadowLog.getLogsForTag("Fotoapparat").size());
    }

    /**
     * NATIVE graphics mode makes Robolectric back bitmaps with real pixels, so the colour filled
     * in below is really in the frame.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFaceIsRecognisedByTheServerAndItsTravellerMarked() throws Exception {
        backend = TestSupport.backend();
        backend.platformConfig().addProperty("qr_enabled", false);
        backend.platformConfig().addProperty("nfc_enabled", false);
        openScanner("dialogFace");

        // A 480 by 640 frame filled with one colour stands as the face image.
        Bitmap face = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.parseColor("#d35400")); // Lucía Martín's photo colour in the seed
        // One detected face rectangle is delivered with the frame, which sends it to the server
        // for recognition.
        Fotoapparat.deliverFrame(face, Collections.singletonList(new Rectangle(0.3f, 0.3f, 0.4f, 0.4f)));
        // The server matches the colour to traveller 101, whose local mark then becomes 1.
        runMainLooperUntil(() -> markOf(101) == 1);
    }
}
