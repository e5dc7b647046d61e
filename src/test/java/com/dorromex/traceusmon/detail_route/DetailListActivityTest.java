/*
 * Robolectric tests of the listing screen for list 1, with three travellers who start with state
 * 2. open goes from home through the second segmented tab into the listing and waits for its
 * travellers; row builds a row from the adapter; state reads a traveller's state from the
 * backend's listing JSON; scanner opens the listing scanner from the menu. The first test marks
 * travellers by hand (yes gives 1, the ind button gives 3, no gives 0), marks one by scan, and
 * closes the listing, after which the listing's state is 2. The second test checks that a real ref
 * missing from the listing is refused with a toast and leaves every state at 2.
 */
package com.dorromex.traceusmon.detail_route;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.camera.ListQRScannerFragment;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

/** Listings: list 1 "Excursión al museo" with travellers 101, 102 and 121, all unmarked. */
@RunWith(RobolectricTestRunner.class)
public class DetailListActivityTest {

    /** Home → "Listados" tab → list 1; its travellers loaded. */
    private static DetailListActivity open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = TestSupport.home();
        ListView listings = main.findViewById(R.id.main_listView_listChildren);
        // The home list must hold its three entries before the tab is switched and an item
        // clicked.
        idleMainLooperUntil(() -> listings.getCount() == 3);
        ((ViewGroup) main.findViewById(R.id.segmentedButton)).getChildAt(1).performClick();
        // Clicks position 1 of the home list after switching to the second tab.
        listings.performItemClick(null, 1, 0);
        DetailListActivity screen = Robolectric.buildActivity(DetailListActivity.class,
                TestSupport.nextStarted(main, DetailListActivity.class)).setup().get();
        ListView travellers = screen.findViewById(R.id.detail_list_listview);
        idleMainLooperUntil(() -> travellers.getCount() == 3);
        return screen;
    }

    private static View row(DetailListActivity screen, int position) {
        ListView travellers = screen.findViewById(R.id.detail_list_listview);
        // Each call builds a new row for the position; clicks on it still reach the screen through
        // the row's own views.
        return travellers.getAdapter().getView(position, null, travellers);
    }

    private static int state(BackendStandIn backend, int travellerId) {
        // Throws an AssertionError when the traveller is not in the listing, so the tests fail at
        // once.
        for (JsonElement child : backend.listing(1).getAsJsonArray("children")) {
            JsonObject c = child.getAsJsonObject();
            if (c.get("id").getAsInt() == travellerId) return c.get("state").getAsInt();
        }
        throw new AssertionError(travellerId + " not in the listing");
    }

    private static ListQRScannerFragment scanner(DetailListActivity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.action_scan_list);
        idleMainLooperUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("dialogListQr") != null);
        return (ListQRScannerFragment) screen.getSupportFragmentManager().findFragmentByTag("dialogListQr");
    }

    @Test
    public void travellersAreMarkedByHandAndByScanAndTheListingClosed() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        DetailListActivity screen = open();
        // An array holds the counter so the anonymous observer can change it.
        int[] refreshes = {0};
        ((ListView) screen.findViewById(R.id.detail_list_listview)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        assertEquals("Lucía Martín", ((TextView) row(screen, 0).findViewById(R.id.component_studen_textView_name)).getText().toString());
        // Zero here means building rows through getView did not notify the adapter's observers.
        assertEquals(0, refreshes[0]); // drawing a row does not refresh the list again
        row(screen, 0).findViewById(R.id.component_studen_imageView_chilc_yes).performClick();
        row(screen, 2).findViewById(R.id.component_studen_imageView_chilc_ind).performClick();
        // yes sends state 1 for 101, and the ind button sends 3 for 121.
        idleMainLooperUntil(() -> state(backend, 101) == 1 && state(backend, 121) == 3);
        row(screen, 2).findViewById(R.id.component_studen_imageView_chilc_no).performClick();
        // Marking 121 again with no replaces its 3 with 0.
        idleMainLooperUntil(() -> state(backend, 121) == 0);

        // The listing scanner's handleResult takes the text directly; QR002 is traveller 102.
        scanner(screen).handleResult("QR002"); // what the camera reads off Hugo's card
        idleMainLooperUntil(() -> state(backend, 102) == 1);

        shadowOf(screen).clickMenuItem(R.id.action_close_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooperUntil(screen::isFinishing);
        // The listing's state becomes 2 once it is closed.
        assertEquals(2, backend.listing(1).get("state").getAsInt());
    }

    @Test
    public void aScannedRefNotInTheListingIsRefusedAtTheScanner() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        DetailListActivity screen = open();
        // QR003 is a real traveller (Martina, route 1) but not on this listing.
        scanner(screen).handleResult("QR003");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The refusal shows Android's unknownName string as a toast.
        assertEquals(screen.getString(android.R.string.unknownName), ShadowToast.getTextOfLatestToast());
        // All three travellers keep their starting state 2, so the scan changed nothing.
        assertEquals(2, state(backend, 101));
        assertEquals(2, state(backend, 102));
        assertEquals(2, state(backend, 121));
    }
}
