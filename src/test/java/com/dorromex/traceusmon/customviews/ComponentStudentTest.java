package com.dorromex.traceusmon.customviews;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.data_student.DataStudentActivity;
import com.dorromex.traceusmon.detail_route.DetailRouteActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

/** A traveller's row on route 1's first stop (Lucía Martín, tutor Ana Martín 600111201): tutor calls, detail, stop change. */
@RunWith(RobolectricTestRunner.class)
public class ComponentStudentTest {

    /**
     * Created in openLucia; the assignment helper and the assertions read travel 1 from it.
     */
    private BackendStandIn backend;
    private DetailRouteActivity activity;

    /** The contacts of a device where the tutor is saved and has WhatsApp. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns one row for any query: the _id column gets 700 on the data table, 70 on
         * raw_contacts and 7 on anything else, and every other column gets "Ana Martín"; this is
         * why the WhatsApp intent points at data/700.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            String table = uri.getPathSegments().get(0);
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals("_id") ? (table.equals("data") ? 700 : table.equals("raw_contacts") ? 70 : 7) : "Ana Martín";
            }
            cursor.addRow(row);
            return cursor;
        }

        /**
         * The remaining provider operations do nothing; only query is used by the tests.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ComponentStudent openLucia() throws Exception {
        backend = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        // The telephony shadow is set to report a GSM phone before the route and its rows are
        // built.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        activity = TestSupport.openRoute(1);
        TestSupport.startRoute(activity, backend, 1);
        // Stop 11's page holds the boarding list, and its first item is Lucía Martín.
        ListView travellers = TestSupport.stopPage(activity, 11).getView().findViewById(R.id.stop_fragment_students_up);
        // getView with a null convertView builds a new row bound to position 0, and the tests
        // click on that row.
        return (ComponentStudent) travellers.getAdapter().getView(0, null, travellers);
    }

    /** Picks an option of the dialog shown last; returns the activity it started, if any. */
    private Intent pick(int option) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        // Idling lets the option's handler run, so any activity it starts is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the option started no activity.
        return shadowOf(activity).getNextStartedActivity();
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

    @Test
    public void theTutorsPhoneOffersTheDialerAWhatsAppCallAndTheInAppCall() throws Exception {
        // Reading contacts is granted and the fake provider is registered under the contacts
        // authority, so the WhatsApp option can find the tutor's data row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
        View phone = openLucia().findViewById(R.id.component_student_textView_phone_tutor);
        assertEquals("600111201", ((TextView) phone).getText().toString());

        phone.performClick();
        // Option 0 opens the dialer with the tutor's number as a tel: URI.
        Intent dial = pick(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:600111201", dial.getDataString());

        phone.performClick();
        // Option 1 targets WhatsApp's voice call on the contact data row 700 returned by Contacts.
        Intent whatsapp = pick(1);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("content://com.android.contacts/data/700", whatsapp.getDataString());
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.voip.call", whatsapp.getType());

        phone.performClick();
        // Option 2 starts no activity; the backend records 201 in the travel's llamadas, and a
        // toast then names the contact.
        pick(2);
        idleMainLooperUntil(() -> backend.travel(1).getAsJsonArray("llamadas").size() == 1);
        assertEquals(201, backend.travel(1).getAsJsonArray("llamadas").get(0).getAsInt());
        idleMainLooperUntil(() -> (activity.getString(R.string.locution_sended) + " Ana Martín").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void annotationsSavedInTheTravellersDetailShowInTheRowAndGoWithTheNextSendOfTheStop() throws Exception {
        ComponentStudent lucia = openLucia();
        lucia.findViewById(R.id.component_student_layout_data).performClick();
        // The detail screen is started for a result and built here from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DataStudentActivity detail = Robolectric.buildActivity(DataStudentActivity.class, started.intent).setup().get();
        assertEquals("Lucía Martín", ((TextView) detail.findViewById(R.id.data_student_name)).getText().toString());
        ((EditText) detail.findViewById(R.id.data_student_annotations)).setText("La recoge su abuelo");
        shadowOf(detail).clickMenuItem(R.id.save);
        // The detail screen's result is passed back to the route activity by hand, as the system
        // would do, so the row can show the annotation.
        shadowOf(activity).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        TextView note = lucia.findViewById(R.id.component_studen_textView_note);
        TestSupport.runMainLooperUntil(() -> "La recoge su abuelo".equals(note.getText().toString()));

        // Sending stop 11's boarding list sends each traveller's mark, and Lucía's mark under
        // "11:101" carries the annotation.
        TestSupport.stopPage(activity, 11).getView().findViewById(R.id.stop_fragment_send_up_stop).performClick();
        idleMainLooperUntil(() -> backend.travel(1).getAsJsonObject("marcas").has("11:101"));
        assertEquals("La recoge su abuelo",
                backend.travel(1).getAsJsonObject("marcas").getAsJsonObject("11:101").get("anotaciones").getAsString());
    }

    @Test
    public void theOptionsMenuMovesTheTravellerToAnotherStopOfTheSameKind() throws Exception {
        openLucia().findViewById(R.id.component_student_buttonView_options).performClick();
        // The first popup item leads to a dialog that lists the other stops of the same kind.
        TestSupport.clickPopupItem(0); // "Cambiar de parada"
        pick(0); // the only other pick-up stop: Avenida del Parque
        // The assignment moves to stop 12, and parada_org holds 13.
        idleMainLooperUntil(() -> assignment(101).get("parada").getAsInt() == 12);
        assertEquals(13, assignment(101).get("parada_org").getAsInt());
    }
}
