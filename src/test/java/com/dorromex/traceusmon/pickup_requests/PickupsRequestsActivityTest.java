/*
 * Checks PickupsRequestsActivity, reached from the home drawer, against the backend's three seeded
 * requests. The tests cover adding a request through the student search and the authorised-person
 * dialog, filtering by status, and polling every 15 seconds only while a request is pending. They
 * also cover what happens when the screen is recreated or a scan dialog closes before its reply.
 * Tests that need the backend quiet hold its monitor in a synchronized block, and
 * repliesInFlightLand lets replies still in flight finish before the assertions.
 */
package com.dorromex.traceusmon.pickup_requests;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.camera.PickupScannerFragment;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendStandIn;

/** Pickup requests by relatives. Seed: R-0001 pending, R-0002 approved, R-0003 denied. */
@RunWith(RobolectricTestRunner.class)
public class PickupsRequestsActivityTest {

    /**
     * Set by open() so that a test can recreate the same screen it opened.
     */
    private ActivityController<PickupsRequestsActivity> controller;

    /** Home → drawer "Solicitudes de recogida" (pickup_config enabled) → the list with the pending request shown. */
    private PickupsRequestsActivity open() throws Exception {
        MainActivity main = TestSupport.home();
        ((NavigationView) main.findViewById(R.id.nav_view_parent)).getMenu().performIdentifierAction(R.id.action_pickups, 0);
        // The screen is built from the intent the drawer tap started, so it gets whatever extras
        // MainActivity put in it.
        controller = Robolectric.buildActivity(PickupsRequestsActivity.class, TestSupport.nextStarted(main, PickupsRequestsActivity.class));
        PickupsRequestsActivity screen = controller.setup().get();
        ListView list = screen.findViewById(R.id.personList);
        // One row means the default list shows only the pending R-0001 of the three seeded
        // requests.
        idleMainLooperUntil(() -> list.getCount() == 1);
        return screen;
    }

    /**
     * Inflates a fresh row for the position and reads one TextView from it, so no layout pass is
     * needed.
     */
    private static String shown(PickupsRequestsActivity screen, int position, int viewId) {
        ListView list = screen.findViewById(R.id.personList);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Gives the stand-in a second to answer the requests still in flight, then runs their callbacks. */
    private static void repliesInFlightLand() throws InterruptedException {
        // The sleep is wall-clock time for replies from another thread; idle() then runs the
        // callbacks they posted. A reply slower than one second is not waited for.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickupByAnAuthorisedPersonIsRequestedAndListedPending() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        PickupsRequestsActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_add);
        idleMainLooperUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("searchStudentsDialog") != null);
        View search = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchStudentsDialog")).requireView();
        RecyclerView results = search.findViewById(R.id.rv_users_search);
        ((SearchView) search.findViewById(R.id.searchview_users)).setQuery("Navarro", true);
        idleMainLooperUntil(() -> results.getAdapter().getItemCount() == 1);
        // The RecyclerView has no child rows until it is measured and laid out; 720×1280 gives the
        // result a row, so getChildAt(0) exists.
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        results.getChildAt(0).findViewById(R.id.button_add_user_search).performClick();

        Dialog people = ShadowDialog.getLatestDialog();
        // The people dialog offers a negative button.
        assertEquals(View.VISIBLE, ((AlertDialog) people).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        ListView persons = people.findViewById(R.id.list);
        View luis = persons.getAdapter().getView(0, null, persons);
        assertEquals("Luis Navarro", ((TextView) luis.findViewById(R.id.name)).getText().toString());
        assertEquals("Tío", ((TextView) luis.findViewById(R.id.relation)).getText().toString());
        ImageView photo = luis.findViewById(R.id.image);
        // Picasso batches its results on a delayed message: the clock has to move for them to arrive.
        TestSupport.runMainLooperUntil(() -> photo.getDrawable() instanceof BitmapDrawable // the photo, not no_photo
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.no_photo);
        // Confirming this person creates the request for the chosen student.
        luis.findViewById(R.id.confirmPickup).performClick();

        // The adapter confirms on a 1 ms delay.
        TestSupport.runMainLooperUntil(() -> !people.isShowing() && ((ListView) screen.findViewById(R.id.personList)).getCount() == 2);
        // The new request is the first in the backend's list, and its status is 0, the same as the
        // pending rows the screen lists.
        JsonObject request = backend.pickups().get(0).getAsJsonObject();
        assertEquals("Luis Navarro", request.get("tutor_name").getAsString());
        assertEquals(0, request.get("status").getAsInt());
        // The new request is listed first, ahead of R-0001, making the two pending rows awaited
        // above.
        assertEquals("Sofía Navarro", shown(screen, 0, R.id.traveller_name));
        assertEquals(request.get("request_id").getAsString(), shown(screen, 0, R.id.requestId));
    }

    @Test
    public void theFilterShowsOnlyRequestsOfTheChosenStatus() throws Exception {
        TestSupport.backend();
        PickupsRequestsActivity screen = open();
        ListView list = screen.findViewById(R.id.personList);
        assertEquals("R-0001", shown(screen, 0, R.id.requestId));
        // Each filter is checked right after its click with no wait, so filtering works on the
        // rows already fetched.
        shadowOf(screen).clickMenuItem(R.id.filter_approved);
        assertEquals(1, list.getCount());
        assertEquals("R-0002", shown(screen, 0, R.id.requestId));
        assertEquals("Elena Ruiz", shown(screen, 0, R.id.teacher));
        shadowOf(screen).clickMenuItem(R.id.filter_denegado);
        assertEquals(1, list.getCount());
        assertEquals("R-0003", shown(screen, 0, R.id.requestId));
        // A denied row shows the status text from the app's resources.
        assertEquals(screen.getString(R.string.pickup_request_status_denied), shown(screen, 0, R.id.status));
    }

    @Test
    public void theListRefreshesEvery15SecondsOnlyWhileARequestIsPending() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        PickupsRequestsActivity screen = open();
        ListView list = screen.findViewById(R.id.personList);
        // With the approved filter, an approval of R-0001 shows up as a second row beside R-0002.
        shadowOf(screen).clickMenuItem(R.id.filter_approved);
        // Status 1 makes R-0001 approved by the same teacher as the seeded R-0002.
        backend.resolvePickup("R-0001", 1, "Elena Ruiz");
        // Fifteen seconds on the paused clock reaches the next poll, which R-0001 still being
        // pending keeps scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idleMainLooperUntil(() -> list.getCount() == 2); // R-0001 now approved too
        repliesInFlightLand(); // a poll sent before R-0001 was approved has its reply too

        // Nothing pending any more: polling has stopped, so a request pending again is not seen.
        backend.resolvePickup("R-0002", 0, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        repliesInFlightLand();
        assertEquals(2, list.getCount());
    }

    /** A turn with the search open, and a filter picked before the new screen's first reply: the old screen stops polling. */
    @Test
    public void aTurnKeepsTheSearchTakesAnEarlyFilterAndStopsTheOldScreensPolling() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        PickupsRequestsActivity old = open();
        ListView oldList = old.findViewById(R.id.personList);
        // The search dialog is opened on the old screen, so the recreated screen must keep it.
        shadowOf(old).clickMenuItem(R.id.action_add);
        repliesInFlightLand(); // the poll that the pending request started has its reply
        PickupsRequestsActivity screen;
        // While the monitor is held, the screen is recreated and the filter is picked, so the
        // filter is chosen before the new screen's first reply.
        synchronized (backend) { // the stand-in answers nothing meanwhile
            screen = controller.recreate().get();
            shadowOf(screen).clickMenuItem(R.id.filter_approved);
        }
        // The search dialog survived the turn.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("searchStudentsDialog"));
        ListView list = screen.findViewById(R.id.personList);
        idleMainLooperUntil(() -> list.getCount() == 1);

        backend.resolvePickup("R-0001", 1, "Elena Ruiz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        idleMainLooperUntil(() -> list.getCount() == 0); // the new screen has fetched
        repliesInFlightLand();
        assertEquals(1, oldList.getAdapter().getCount()); // the old one has not
    }

    /** The scan dialog (openNewPickup) closed before the reply: the reply finds no dialog to tell. */
    @Test
    public void aScanWhoseDialogIsClosedBeforeTheReplyIsLeftAlone() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        PickupsRequestsActivity screen = open();
        // idle() runs the fragment transaction, so the scanner tagged dialogQRPickup can be found.
        screen.openNewPickup();
        shadowOf(Looper.getMainLooper()).idle();
        PickupScannerFragment scanner = (PickupScannerFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogQRPickup");
        // The toast shown before the scan is kept; a toast from the reply would take its place as
        // the latest one.
        Toast before = ShadowToast.getLatestToast();
        synchronized (backend) { // the stand-in answers nothing until the dialog is gone
            // The lookup for QR005 cannot be answered before the block ends, and by then the
            // scanner is dismissed and no longer added.
            scanner.handleResult("QR005");
            scanner.dismiss();
            idleMainLooperUntil(() -> !scanner.isAdded());
        }
        // About five seconds of wall clock in 500 passes of 10 ms, idling the looper on each pass,
        // so a late reply's callback would have run before the check.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(before, ShadowToast.getLatestToast());
    }
}
