/*
 * Checks that choosing Notifications in the home screen's drawer starts NotificationsActivity. The
 * activity first shows the list already saved under Services.NOTIFICATIONS_LIST. Once resumed, it
 * replaces that list with the server's list and saves the server's list back. The cache is seeded
 * before the drawer tap. The started intent is then driven through the lifecycle in stages, so the
 * cached row can be checked after create alone, before the rest of the lifecycle lets the fetch
 * land.
 */
package com.dorromex.traceusmon.notification_list;

import static com.dorromex.traceusmon.TestSupport.db;
import static com.dorromex.traceusmon.TestSupport.idleMainLooperUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.TestSupport;
import com.dorromex.traceusmon.Utils.Services;
import com.dorromex.traceusmon.main.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Notifications from the home screen's drawer: the cached list first, then the server's. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    /**
     * Builds a fresh row from the list's adapter, with no convertView, and reads the TextView with
     * the given id, so rows are checked without laying out the ListView.
     */
    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensTheCachedNotificationsThenTheServersOnes() throws Exception {
        TestSupport.backend();
        MainActivity main = TestSupport.home();
        // The cache holds the whole JSON envelope with one item in response, which is why the
        // first check expects exactly one row.
        db().save(Services.NOTIFICATIONS_LIST, "{\"status\":1,\"msg\":\"\",\"response\":[{\"date\":\"2025-01-02T09:00:00Z\","
                + "\"text\":\"Aviso guardado\",\"subtitle\":\"\"}]}");
        ((NavigationView) main.findViewById(R.id.nav_view_parent)).getMenu().performIdentifierAction(R.id.action_notifications, 0);
        Intent intent = TestSupport.nextStarted(main, NotificationsActivity.class);

        // Only create() runs here, so the count reflects what the activity read from the cache
        // before the later lifecycle steps.
        ActivityController<NotificationsActivity> controller = Robolectric.buildActivity(NotificationsActivity.class, intent).create();
        ListView list = controller.get().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Aviso guardado", text(list, 0, R.id.title));

        // The rest of the lifecycle lets the server's list arrive; the wait ends on two rows,
        // which the cached list of one cannot reach.
        controller.start().postCreate(null).resume().visible();
        idleMainLooperUntil(() -> list.getCount() == 2);
        assertEquals("La ruta 1 saldrá con 10 minutos de retraso por obras en la Plaza Mayor.", text(list, 0, R.id.title));
        assertEquals("Cambio de horario", text(list, 0, R.id.text));
        // endsWith leaves room for any text the row shows before the date.
        assertTrue(text(list, 0, R.id.date).endsWith("10/03/2025"));
        assertEquals(View.GONE, controller.get().findViewById(R.id.empty).getVisibility());
        // The cache now holds the server's reply in place of the seeded one.
        assertTrue(db().getObject(Services.NOTIFICATIONS_LIST).contains("Cambio de horario"));
    }
}
