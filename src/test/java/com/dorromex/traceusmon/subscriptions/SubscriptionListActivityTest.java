/*
 * Checks SubscriptionListActivity, opened from the subscribe icon of route 1 on the home screen.
 * There, travellers found through a search dialog are added to or removed from a stop, and saving
 * sends the route to the backend. The helpers open the screen and wait for its three stops, query
 * and close the searchUsersDialog, and tap a result by name. They also find a sub-item by title
 * and look a traveller up on a stop in the saved route's JSON. The tests cover saving, leaving
 * added travellers out of later searches, a repeated tap, recreation, a search failing after the
 * dialog closes, and stop choice on a return route.
 */
package com.dorromex.traceusmon.subscriptions;

import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.diegodobelo.expandingview.ExpandingItem;
import com.diegodobelo.expandingview.ExpandingList;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.main.MainActivity;
import com.dorromex.traceusmon.persintence.model.Route;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import backend.BackendStandIn;

/** Subscriptions: travellers added per stop to a not-started editable route. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionListActivityTest {

    /** Home → subscribe icon of route 1 → the screen with its three stops loaded. */
    private static ActivityController<SubscriptionListActivity> openScreen() throws Exception {
        MainActivity main = TestSupport.home();
        ListView routes = main.findViewById(R.id.main_listView_listRoutes);
        // Adapter position 1 is route 1's row; it is inflated afresh and its subscription layout
        // clicked.
        View row = routes.getAdapter().getView(1, null, routes);
        row.findViewById(R.id.main_layout_subscription).performClick();
        ActivityController<SubscriptionListActivity> screen = Robolectric.buildActivity(SubscriptionListActivity.class,
                TestSupport.nextStarted(main, SubscriptionListActivity.class)).setup();
        ExpandingList list = screen.get().findViewById(R.id.expanding_list_main);
        // Three expandable items, one per stop of the route.
        idleMainLooperUntil(() -> list.getItemsCount() == 3);
        return screen;
    }

    private static SubscriptionListActivity open() throws Exception {
        return openScreen().get();
    }

    /** Taps the stop's "+" and submits the query in the search dialog it opens; returns the results list. */
    private static RecyclerView search(SubscriptionListActivity screen, ExpandingItem stop, String query) throws Exception {
        stop.findViewById(R.id.add_more_sub_items).performClick();
        idleMainLooperUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("searchUsersDialog") != null);
        View dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchUsersDialog")).requireView();
        RecyclerView results = dialog.findViewById(R.id.rv_users_search);
        ((SearchView) dialog.findViewById(R.id.searchview_users)).setQuery(query, true);
        // The wait ends on the first result, so a query matching nothing would keep it waiting.
        idleMainLooperUntil(() -> results.getAdapter().getItemCount() > 0);
        // Rows exist as children only after measure and layout; 720×1280 leaves room for the
        // results the tests pick from.
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        return results;
    }

    private static void close(SubscriptionListActivity screen) {
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchUsersDialog")).dismiss();
        // Running the pending transactions removes the fragment now, so the next search finds a
        // new searchUsersDialog rather than the closing one.
        screen.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Only laid-out children are searched; a name not among them fails with an AssertionError.
     */
    private static void pick(RecyclerView results, String name) {
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name_user_search)).getText().toString())) {
                row.findViewById(R.id.button_add_user_search).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in the results");
    }

    /**
     * Returns null when no sub-item has that title, so a caller using the result fails on the
     * null.
     */
    private static View subItem(ExpandingItem stop, String name) {
        for (int i = 0; i < stop.getSubItemsCount(); i++) {
            View sub = stop.getSubItemView(i);
            if (name.equals(((TextView) sub.findViewById(R.id.sub_title)).getText().toString())) return sub;
        }
        return null;
    }

    /**
     * True only if the stop with stopId lists a child with travellerId; a stop id missing from the
     * route gives false.
     */
    private static boolean onStop(JsonObject route, int stopId, int travellerId) {
        for (JsonElement stop : route.getAsJsonArray("stops")) {
            if (stop.getAsJsonObject().get("id").getAsInt() != stopId) continue;
            for (JsonElement child : stop.getAsJsonObject().getAsJsonArray("children")) {
                if (child.getAsJsonObject().get("id").getAsInt() == travellerId) return true;
            }
        }
        return false;
    }

    @Test
    public void travellersAddedToAStopAreSavedOnTheRoute() throws Exception {
        BackendStandIn backend = TestSupport.backend();
        SubscriptionListActivity screen = open();
        ExpandingItem avenida = ((ExpandingList) screen.findViewById(R.id.expanding_list_main)).getItemByIndex(1);
        assertEquals("Avenida del Parque", ((TextView) avenida.findViewById(R.id.title)).getText().toString());
        // Avenida del Parque starts with two travellers.
        assertEquals(2, avenida.getSubItemsCount());

        pick(search(screen, avenida, "Sofía"), "Sofía Navarro");
        close(screen);
        pick(search(screen, avenida, "Daniel"), "Daniel Torres");
        close(screen);
        // Two picks on top of the two seeded travellers make four.
        assertEquals(4, avenida.getSubItemsCount());
        subItem(avenida, "Daniel Torres").findViewById(R.id.remove_sub_item).performClick();
        // One removal brings the stop to three, and the subtitle counts them.
        assertEquals("Viajeros: 3", ((TextView) avenida.findViewById(R.id.subtitle)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.save);
        // Saving finishes the screen; waiting on isFinishing makes sure the save ran before the
        // route is read from the backend.
        idleMainLooperUntil(screen::isFinishing);
        JsonObject route = backend.route(1);
        assertTrue(onStop(route, 12, 105));
        assertTrue(onStop(route, 13, 105)); // the route's only school stop, taken without asking
        // Only the sub-items left after the removal are saved, not every pick.
        assertFalse(onStop(route, 12, 106));
    }

    @Test
    public void aTravellerAlreadyAddedIsLeftOutOfLaterSearches() throws Exception {
        TestSupport.backend();
        SubscriptionListActivity screen = open();
        ExpandingList list = screen.findViewById(R.id.expanding_list_main);
        pick(search(screen, list.getItemByIndex(1), "Sofía"), "Sofía Navarro");
        close(screen);

        // The refs QR001-QR006 all match: the stand-in answers six travellers, Sofía (QR005) is not offered again.
        RecyclerView results = search(screen, list.getItemByIndex(0), "QR00");
        // Six matches less the one already placed on a stop leaves five.
        assertEquals(5, results.getAdapter().getItemCount());
        for (int i = 0; i < results.getChildCount(); i++) {
            assertFalse("Sofía Navarro".equals(((TextView) results.getChildAt(i).findViewById(R.id.tv_name_user_search)).getText().toString()));
        }
    }

    @Test
    public void aSecondQuickTapOnAResultAddsNoOtherTraveller() throws Exception {
        TestSupport.backend();
        SubscriptionListActivity screen = open();
        ExpandingItem avenida = ((ExpandingList) screen.findViewById(R.id.expanding_list_main)).getItemByIndex(1);
        // The first laid-out result's add button is kept, so both taps hit the same view.
        View add = search(screen, avenida, "QR00").getChildAt(0).findViewById(R.id.button_add_user_search);
        add.performClick();
        add.performClick(); // before the list is laid out again
        close(screen);
        // Two seeded travellers plus one add make three, so the second tap added nothing.
        assertEquals(3, avenida.getSubItemsCount());
    }

    @Test
    public void aSearchOpenWhenTheScreenIsRecreatedIsClosed() throws Exception {
        TestSupport.backend();
        ActivityController<SubscriptionListActivity> controller = openScreen();
        ((ExpandingList) controller.get().findViewById(R.id.expanding_list_main)).getItemByIndex(1)
                .findViewById(R.id.add_more_sub_items).performClick();
        idleMainLooperUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("searchUsersDialog") != null);
        SubscriptionListActivity screen = controller.recreate().get(); // e.g. the device rotates
        ExpandingList list = screen.findViewById(R.id.expanding_list_main);
        idleMainLooperUntil(() -> list.getItemsCount() == 3);
        // The recreated screen closes the search rather than restoring it, so no fragment with
        // that tag remains.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("searchUsersDialog"));
    }

    @Test
    public void aSearchThatFailsAfterTheDialogIsClosedShowsNothing() throws Exception {
        TestSupport.backend();
        SubscriptionListActivity screen = open();
        RecyclerView results = search(screen, ((ExpandingList) screen.findViewById(R.id.expanding_list_main)).getItemByIndex(1), "QR00");
        // A one-element array lets the anonymous observer set a flag that the wait below can read.
        boolean[] failed = {false};
        results.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                failed[0] = true;
            }
        });
        SearchView query = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("searchUsersDialog"))
                .requireView().findViewById(R.id.searchview_users);
        // Pointing base_url in the DB at a closed port makes the next search fail.
        TestSupport.db().save("base_url", "https://localhost:1"); // no server there
        query.setQuery("Sofía", true);
        // The dialog is closed right after the query, before the failure can come back.
        close(screen);
        idleMainLooperUntil(() -> failed[0]); // the failure reached the closed dialog
        // The failure reaching the closed dialog must not finish the activity.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void onAReturnRouteTheTravellerGoesToTheDeliveryStopAndOneLeftWithoutAStopCanBeSearchedAgain() throws Exception {
        TestSupport.backend();
        SubscriptionListActivity screen = open();
        // mRouteSelected is private; reflection gets the screen's own Route, so its type and stops
        // can be changed in place.
        Field field = SubscriptionListActivity.class.getDeclaredField("mRouteSelected");
        field.setAccessible(true);
        Route route = (Route) field.get(screen);
        route.setType(1); // route 1 as a return route: the traveller joins at the school and leaves at a delivery stop
        // Item 2 is the school stop of the route's three.
        ExpandingItem school = ((ExpandingList) screen.findViewById(R.id.expanding_list_main)).getItemByIndex(2);

        pick(search(screen, school, "Sofía"), "Sofía Navarro");
        ShadowDialog.getLatestDialog().cancel(); // two delivery stops offered, none chosen
        close(screen);

        // Removing stop 11 leaves one delivery stop.
        route.getStopsAll().removeIf(stop -> stop.getId() == 11); // the one delivery stop left is taken without asking
        pick(search(screen, school, "Sofía"), "Sofía Navarro");
        // The sub-item's tag holds its StudentItem: stopId 12 is the delivery stop left, and
        // organizationStopId 13 is the school stop it joined at.
        SubscriptionListActivity.StudentItem added = (SubscriptionListActivity.StudentItem) subItem(school, "Sofía Navarro").getTag();
        assertEquals(12, added.stopId);
        assertEquals(13, added.organizationStopId);
    }
}
