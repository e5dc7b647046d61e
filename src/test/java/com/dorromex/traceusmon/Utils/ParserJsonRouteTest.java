/*
 * Checks ParserJson with bad input. A route reply that lacks the "plate" key of its response must
 * parse to null, and an HTML error page given to either student search parser must give an empty
 * list.
 */
package com.dorromex.traceusmon.Utils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ParserJson.parserRoute on a route reply (selectRoutev2, updateStopsv2...) that lacks a required key; the student
 * search parsers on an error page.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserJsonRouteTest {

    /**
     * A route reply with one stop that holds two students, the first with a ref and one tutor, the
     * second with no tutors. Only "plate" is removed below, so the null result comes from that key
     * alone.
     */
    private static final String REPLY = "{\"status\":1,\"msg\":\"\",\"response\":{"
            + "\"id\":7,\"name\":\"Ruta 7\",\"state\":1,\"type\":0,\"travel_id\":\"t-7\","
            + "\"default_plate\":\"1234ABC\",\"plate\":\"\",\"editable_stops\":0,\"refresh_rate\":20,"
            + "\"stops_selector_mode\":false,"
            + "\"stops\":[{\"id\":10,\"name\":\"Plaza\",\"type\":0,\"position_pending\":0,\"date\":\"\","
            + "\"latitude\":40.4,\"longitude\":-3.7,\"children\":["
            + "{\"id\":5,\"name\":\"Ana\",\"state\":2,\"annotations\":\"\",\"observations\":\"\",\"image\":\"\","
            + "\"action_type\":0,\"ref\":\"QR5\",\"tutorsInfo\":[{\"id\":3,\"name\":\"Luis\",\"mail\":\"l@x.es\",\"phone\":\"600000000\"}]},"
            + "{\"id\":6,\"name\":\"Leo\",\"state\":1,\"annotations\":\"\",\"observations\":\"\",\"image\":\"\","
            + "\"action_type\":1,\"tutorsInfo\":[]}]}]}}";

    /**
     * The activity is created but never set up, so it goes through no lifecycle calls; the parser
     * only receives it as its first argument.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void routeWithoutARequiredKeyIsNull() throws Exception {
        JSONObject reply = new JSONObject(REPLY);
        // getJSONObject returns the nested object itself, so this removal changes reply before it
        // is turned back into a string.
        reply.getJSONObject("response").remove("plate");

        assertNull(ParserJson.parserRoute(activity(), reply.toString()));
    }

    @Test
    public void studentSearchOfAnErrorPageIsEmpty() {
        // isEmpty is called on each result, so a parser that returned null here would fail the
        // test with an exception rather than pass it.
        assertTrue(ParserJson.parseStudents("<html>Error 502</html>").isEmpty());
        assertTrue(ParserJson.parseStudentsSearch("<html>Error 502</html>").isEmpty());
    }
}
