/*
 * Builds the JSON parameter strings sent with each backend request, one static method per request.
 * Every public method starts from generalParams(), which supplies a timestamp, a key computed from
 * that same timestamp, the device language and the platform. The method then adds its own fields
 * and returns toString(). Student state updates are nested two levels deep through arrayStops and
 * arrayStudents. The methods catch JSONException only, print it, and return whatever keys were put
 * before the failure. Other exceptions, such as a NullPointerException from a null object
 * argument, reach the caller; arrayStops' own stop lookup is the one place that catches any
 * exception.
 */
package com.dorromex.traceusmon.Utils;

import android.util.Log;

import com.lorrira.library.seleredlibrary.date.DateUtils;
import com.dorromex.traceusmon.dto.SurveyAnswer;
import com.dorromex.traceusmon.persintence.StopUpdate;
import com.dorromex.traceusmon.persintence.model.AssociatedOption;
import com.dorromex.traceusmon.persintence.model.IncidenceConfig;
import com.dorromex.traceusmon.persintence.model.Incidences;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.subscriptions.SubscriptionListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each call builds and returns its own JSONObject, so calls share no state
 * through this class.
 */
public class ParamsJson {

    /**
     * Common base for every request. The timestamp string is computed once and used both as the
     * "timestamp" value and as the input to Services.encryptText for "key", so both come from one
     * reading of the clock. Reading getCurrentTimestamp twice could give two different values.
     * Locale.getLanguage() gives the default locale's language code, e.g. "es", or an empty string
     * when the locale has none.
     */
    private static JSONObject generalParams() {

        JSONObject jsonObject = new JSONObject();
        String timestamp = String.valueOf(new DateUtils().getCurrentTimestamp());
        String language = "";

        try {
            language = Locale.getDefault().getLanguage();
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("key", Services.encryptText(timestamp));
            jsonObject.put("lang", language);
            jsonObject.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Used before any session exists, so it sends the username instead of a session_id. It also
     * sets the fixed app_name that the login, logout, call and panel builders set too.
     */
    public static String paramsGetBaseURL(String username) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("username", username);
            jsonObject.put("app_name", "alsa_mon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Names the travel by its int route_id, while paramsLockUnlockTravel below names it by a
     * travel_id string. Otherwise the two carry the same session, version and device fields.
     */
    public static String paramsLockedTravel(String session, int routeId,String device_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", routeId);
            jsonObject.put("version", version);
            jsonObject.put("device_id", device_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String paramsLockUnlockTravel(String session, String travelId, String device_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travelId);
            jsonObject.put("version", version);
            jsonObject.put("device_id", device_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The "password" field holds the result of Services.encryptText, the same helper generalParams
     * applies to the timestamp, not the argument as given. The token and device_id are written
     * unchanged.
     */
    public static String paramsLogin(String username, String password, String token, String device_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("username", username);
            jsonObject.put("password", Services.encryptText(password));
            jsonObject.put("token", token);
            jsonObject.put("device_id", device_id);
            jsonObject.put("version", version);
            jsonObject.put("app_name", "alsa_mon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The logout body carries the same device_id and app_name as login, so both requests describe
     * the same device.
     */
    public static String paramsLogout(String session, String device_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("device_id", device_id);
            jsonObject.put("version", version);
            jsonObject.put("app_name", "alsa_mon");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The two overloads differ only in child_id. The one-argument-shorter form leaves the key out
     * altogether, and the long childId is written as a JSON number.
     */
    public static String paramsRoutes(String session, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsRoutes(String session, String version, long childId) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("child_id", childId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsCheckPendingSurvey(String session, int routeId, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("route_id", routeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Each SurveyAnswer becomes one object in the "answers" array, in list order. An empty list
     * sends "answers": []. A null list throws NullPointerException out of the for loop, which the
     * JSONException catch does not handle.
     */
    public static String paramsSurveyAnswered(String session, String version, ArrayList<SurveyAnswer> answers, int route, String travelId) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("route_id", route);
            jsonObject.put("travel_id", travelId);

            JSONArray jsonArray = new JSONArray();

            for (SurveyAnswer answer : answers) {
                JSONObject jsonObjectAnswer = new JSONObject();
                jsonObjectAnswer.put("answer", answer.getAnswer());
                jsonObjectAnswer.put("question_id", answer.getQuestion_id());
                jsonObjectAnswer.put("date", answer.getDate());
                jsonObjectAnswer.put("survey_id", answer.getSurvey_id());

                jsonArray.put(jsonObjectAnswer);
            }
            // The array is put only after the loop completes. If a JSONException stops the loop
            // partway, the body has no "answers" key at all rather than a partial list.
            jsonObject.put("answers", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsConfiguration(String session, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * paramsDetailList below writes exactly the same three keys. For equal arguments the two
     * bodies are identical, differing only in the timestamp and key.
     */
    public static String paramsCloseList(String session, String list_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("list_id", list_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsDetailList(String session, String list_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("list_id", list_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The student is sent under "alumno_id" and its new state as a plain int. The list_id stays a
     * string, as in the other list builders.
     */
    public static String paramsUpdateUserList(String session, String list_id, int alumno_id, int state, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
            jsonObject.put("list_id", list_id);
            jsonObject.put("alumno_id", alumno_id);
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsIncidences(String session, int routeId, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", routeId);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The dates are passed through as the caller formatted them; no format is checked here.
     * all_day is written as a JSON boolean next to both date and date_to.
     */
    public static String paramsAbsense(String session, int child_id, String motive, String date, String date_to, String version, boolean all_day, List<String> categories) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("child_id", child_id);
            jsonObject.put("motive", motive);
            jsonObject.put("date", date);
            jsonObject.put("date_to", date_to);
            jsonObject.put("version", version);
            jsonObject.put("all_day", all_day);

            // Categories are left out entirely when the list is null or empty, rather than sent as
            // an empty array. For example, a list of "a" and "b" becomes "categories":["a","b"].
            if(categories != null && categories.size()>0) {
                // The list is copied into a String[] and wrapped again with Arrays.asList, so the
                // JSONArray constructor receives a Collection in the list's order.
                String[] categoriesArray = new String[categories.size()];
                categoriesArray = categories.toArray(categoriesArray);
                jsonObject.put("categories", new JSONArray(Arrays.asList(categoriesArray)));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    /**
     * The boolean route_change goes under "route_change_refs". paramsUpdateUserStop uses the same
     * key for a string value, so the server sees a different type depending on the call.
     */
    public static String paramsVerifyTravellerRef(String session, String ref, boolean route_change) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("ref", ref);
            jsonObject.put("route_change_refs", route_change);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    /**
     * The same ref check, scoped to a list: list_id takes the place of the route_change_refs flag.
     */
    public static String paramsVerifyTravellerRefForList(String session, String ref, String listId) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("ref", ref);
            jsonObject.put("list_id", listId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
    /**
     * The caller must pass the image already Base64-encoded. The string is written unchanged, so
     * the body size grows with the image.
     */
    public static String paramsVerifyFaceRec(String session, String b64) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("img_b64", b64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * stop_id and version are always written. travel_id is only written when it is non-null and
     * non-empty, so "no travel" sends no travel_id key rather than an empty string.
     */
    public static String paramsSetNextStopInTravel(String session, String travel_id, int stopId, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            if (travel_id != null && !travel_id.isEmpty()) {
                jsonObject.put("travel_id", travel_id);
            }
            jsonObject.put("stop_id", stopId);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String paramsRemainingStops(String session, String travel_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            if (travel_id != null && !travel_id.isEmpty()) {
                jsonObject.put("travel_id", travel_id);
            }
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The two paramsRoute overloads take their strings in different orders. Here date comes before
     * version, while the six-argument form takes version before date. Because all of them are
     * Strings, swapped arguments still compile and would send the version as travel_date.
     */
    public static String paramsRoute(String session, int route_id, String travel_id, String date, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
            if (travel_id != null && !travel_id.isEmpty()) {
                jsonObject.put("travel_id", travel_id);
            }
            // travel_date is optional in the same way as travel_id: a null or empty date leaves
            // the key out.
            if (date != null && !date.isEmpty()) {
                jsonObject.put("travel_date", date);
            }
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsRoute(String session, int route_id, String travel_id, String version, String date, boolean includeEmptyStops) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
            // include_empty_stops is written even when false, so this overload always sends an
            // explicit value. The other overload sends none.
            jsonObject.put("include_empty_stops", includeEmptyStops);
            if (travel_id != null && !travel_id.isEmpty()) {
                jsonObject.put("travel_id", travel_id);
            }
            if (date != null && !date.isEmpty()) {
                jsonObject.put("travel_date", date);
            }
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * route must be non-null, because its travel id and id are read directly. A
     * NullPointerException there reaches the caller, since only JSONException is caught.
     */
    public static String paramsFinishRouteQR(String session, Route route, String qr, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", route.getTravelId());
            jsonObject.put("route_id", route.getId());
            jsonObject.put("qr_code", qr);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Sends a batch of student state changes per stop. arrayStops needs the route to read each
     * stop's retry flag. travel_id is written as given, without the non-empty check used by
     * paramsRoute, so an empty string is sent as an empty value.
     */
    public static String paramsUpdateStudents(String session, String travel_id, ArrayList<StopUpdate> updates, String version, Route route) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("stops", arrayStops(updates, route));
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Builds one object per StopUpdate, in list order, with the stop's students nested under
     * "children" through arrayStudents. A JSONException ends the loop and returns the stops added
     * so far. A null updates list throws NullPointerException to the caller.
     */
    private static JSONArray arrayStops(ArrayList<StopUpdate> updates, Route route) {

        JSONArray arrayStops = new JSONArray();

        try {
            for (StopUpdate update : updates) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stop_id", update.getId());
                jsonObject.put("date", update.getDate());
                jsonObject.put("children", arrayStudents(update.getStudents()));
                // num_travellers solo se incluye si tiene valor (-1 = sin valor)
                if (update.getNumTravellers() != -1) {
                    jsonObject.put("num_travellers", update.getNumTravellers());
                }
                // Indicador para backend: la parada se está reenviando por reintento
                boolean updateStopInfoFlag = false;
                // This lookup has its own catch of any Exception. A null route, or a stop id the
                // route can't resolve, then only logs and sends false instead of abandoning the
                // whole array. The flag is read from the route's stop, not from the StopUpdate.
                try {
                    updateStopInfoFlag = route.getStopById(update.getId()).isSenderNewStateRetry();
                } catch (Exception e) {
                    Log.e("ParamsJson", "Error calculando uupdate_stop_info_flag", e);
                }

                // The flag is written even when false, so every stop object carries
                // update_stop_info_flag.
                jsonObject.put("update_stop_info_flag", updateStopInfoFlag);

                arrayStops.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayStops;
    }

    /**
     * One object per Student, holding its id, new state, annotations and state date. A StopUpdate
     * with a null student list throws NullPointerException through arrayStops to the caller,
     * because neither method catches it.
     */
    private static JSONArray arrayStudents(ArrayList<Student> students) {

        JSONArray arrayStudents = new JSONArray();

        try {
            for (Student student : students) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", student.getId());
                jsonObject.put("state", student.getNewState());
                jsonObject.put("annotations", student.getAnnotations());
                jsonObject.put("date", student.getDateState());

                // Añado latitude y longitude solo si tenemos ambos (sino se enviaría la ubicación a -1 -1)
                if(student.getLatitude() != -1 && student.getLongitude() != -1) {
                    // Example: a latitude of 40.4 with a longitude of -1 fails the test, so
                    // neither coordinate is written. The doubles go in unrounded here, unlike in
                    // paramsUpdateLocation.
                    jsonObject.put("latitude", student.getLatitude());
                    jsonObject.put("longitude", student.getLongitude());
                }

                arrayStudents.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayStudents;
    }

    /**
     * Assigns one student, sent as alumno_id, to a stop on a travel. add_incidence and
     * is_stop_change are always written as booleans. organizational_stop_id uses -1 to mean "not
     * set". route_change_refs is a string that is left out only when null, so an empty string is
     * still sent.
     */
    public static String paramsUpdateUserStop(String session, int route_id, String travel_id, int childId, String version, int stopId, boolean addIncidence, int organizationalStopId, boolean isStopChanged, String date, String route_change_refs) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
            jsonObject.put("alumno_id", childId);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("stop_id", stopId);
            jsonObject.put("add_incidence", addIncidence);
            jsonObject.put("is_stop_change", isStopChanged);
            jsonObject.put("version", version);
            jsonObject.put("date", date);

            if (organizationalStopId != -1) {
                jsonObject.put("organizational_stop_id", organizationalStopId);
            }

            if(route_change_refs != null){
                jsonObject.put("route_change_refs",route_change_refs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The studentId argument goes under "child_id", the key paramsTutorsCallInfo uses for the same
     * child.
     */
    public static String paramsMakeCall(String session, String travelId, int studentId, int tutorId, String version) {
        JSONObject jsonObject = generalParams();
        try {
            jsonObject.put("version", version);
            jsonObject.put("app_name", "alsa_mon");
            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travelId);
            jsonObject.put("tutor_id", tutorId);
            jsonObject.put("child_id", studentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The common fields are built even when logged is false, and session may then be null.
     * Android's JSONObject.put removes a key whose value is null rather than writing null, so
     * session_id would be missing.
     */
    public static String paramsPanelInfo(boolean logged, String version, String session) {
        JSONObject jsonObject = generalParams();
        try {
            jsonObject.put("logged", logged);
            jsonObject.put("version", version);
            jsonObject.put("app_name", "alsa_mon");
            jsonObject.put("session_id", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Handles the optional travel_id and travel_date the same way as paramsRoute, and adds the
     * route's new state as an int.
     */
    public static String paramsUdapteRoute(String session, int route_id, String travel_id, int state, String date, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
            jsonObject.put("state", state);
            if (travel_id != null && !travel_id.isEmpty()) {
                jsonObject.put("travel_id", travel_id);
            }
            if (date != null && !date.isEmpty()) {
                jsonObject.put("travel_date", date);
            }
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
    /**
     * Differs from paramsUpdateLocation only by loc_update_error, which is always true here.
     * Coordinates and velocity pass through Utils.round first, so the JSON holds the rounded
     * values rather than the raw fix.
     */
    public static String paramsUpdateLocationErrors(String session, String travel_id, double latitude, double longitude, double velocity, String locationDate, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("latitude", Utils.round(latitude));
            jsonObject.put("longitude", Utils.round(longitude));
            jsonObject.put("velocity", Utils.round(velocity));
            jsonObject.put("version", version);
            jsonObject.put("loc_update_error", true);
            jsonObject.put("location_date", locationDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * location_date is the fix's own time as a string. It is separate from the request timestamp
     * that generalParams adds at build time.
     */
    public static String paramsUpdateLocation(String session, String travel_id, double latitude, double longitude, double velocity, String locationDate, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("latitude", Utils.round(latitude));
            jsonObject.put("longitude", Utils.round(longitude));
            jsonObject.put("velocity", Utils.round(velocity));
            jsonObject.put("location_date", locationDate);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * The smallest travel-scoped body: session, travel and version only.
     */
    public static String paramsDelay(String session, String travel_id, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * The free text is written as given. JSONObject.toString escapes quotes and control
     * characters, so no escaping is needed before the call.
     */
    public static String paramsCustomNotification(String session, String travel_id, String text, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("notification_text", text);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * bus_plate and driver_name are written as given. A null one is dropped from the body rather
     * than sent as a JSON null.
     */
    public static String paramsBusPlate(String session, String travel_id, String bus_plate, String driver_name, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("bus_plate", bus_plate);
            jsonObject.put("driver_name", driver_name);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * These coordinates skip Utils.round, unlike the travel location builders. A NaN or infinite
     * double makes put throw JSONException, which stops the builder there, so that key and every
     * later one down to version are missing.
     */
    public static String paramsUpdateStopLocation(String session, int stop_id, double latitude, double longitude, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("stop_id", stop_id);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsConfigs(String session, int route_id, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * incidenceConfig must be non-null. option may be null, in which case associated_id is left
     * out. incidence_date comes from Utils.createDate with an empty argument, not from the caller.
     */
    public static String paramsAddIncidence(String session, IncidenceConfig incidenceConfig, String text, AssociatedOption option, int routeId, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("incidence_config_id", incidenceConfig.getId());
            jsonObject.put("route_id", routeId);
            jsonObject.put("incidence_date", Utils.createDate(""));
            jsonObject.put("comment", text);
            if (option != null) {
                jsonObject.put("associated_id", option.getAssociatedId());
            }
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Only the incidence's id is read. A null incidence throws NullPointerException to the caller.
     */
    public static String paramsCancelIncidence(String session, Incidences incidence, int routeId, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", routeId);
            jsonObject.put("incidence_id", incidence.getId());
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Carries only the common fields and session_id, with no version.
     */
    public static String paramsNotifications(String session) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * time is an int and distance a double, both written unconverted. A non-finite distance makes
     * put throw, which leaves both distance and version out.
     */
    public static String paramsSetFinishTime(String session, String travel_id, int time, double distance, String version) {

        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("time", time);
            jsonObject.put("distance", distance);
            jsonObject.put("version", version);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * routeId is a String here, unlike the int route ids elsewhere. lateBus becomes a boolean by
     * comparing it with 1: 1 gives true, while 0, 2 or -1 all give false.
     */
    public static String paramsSearchUsers(String session, String routeId, int lateBus, String query, boolean refRequired, String version) {
        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("route_id", routeId);
            jsonObject.put("query", query);
            jsonObject.put("version", version);
            jsonObject.put("ref_required", refRequired);
            jsonObject.put("late_bus", lateBus == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsStudents(String session, String query, String version) {
        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("query", query);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Groups new travellers by stop. Each map entry becomes one stop object with its key as
     * stop_id and its items under "children", and each child also carries its own stop_id and
     * organizational_stop_id. HashMap iteration order is unspecified, so the stops array does not
     * follow insertion order. A null or empty map leaves the "stops" key out.
     */
    public static String paramsAddTravellers(String session, int routeId, HashMap<Integer, List<SubscriptionListActivity.StudentItem>> stops, String version) {
        JSONObject jsonObject = generalParams();

        try {

            jsonObject.put("session_id", session);
            jsonObject.put("route_id", routeId);
            jsonObject.put("version", version);

            if (stops != null && stops.size()>0){

                JSONArray jsonArray = new JSONArray();

                for (Map.Entry<Integer, List<SubscriptionListActivity.StudentItem>> stop : stops.entrySet()) {
                    Integer idStop = stop.getKey();
                    List<SubscriptionListActivity.StudentItem> studentItems = stop.getValue();

                    JSONObject jsonObjectStop = new JSONObject();
                    jsonObjectStop.put("stop_id", idStop);

                    JSONArray arrayStudents = new JSONArray();
                    for (SubscriptionListActivity.StudentItem item: studentItems) {
                        JSONObject jsonObjectStudent = new JSONObject();
                        jsonObjectStudent.put("user_id", item.userId);
                        jsonObjectStudent.put("stop_id", item.stopId);
                        jsonObjectStudent.put("organizational_stop_id", item.organizationStopId);
                        arrayStudents.put(jsonObjectStudent);
                    }

                    jsonObjectStop.put("children", arrayStudents);
                    jsonArray.put(jsonObjectStop);
                }

                jsonObject.put("stops", jsonArray);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsCategories(String session, String version) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Sends no version, unlike most builders here. action is an int passed straight through, and
     * the coordinates are written unrounded.
     */
    public static String paramsRouteStopEvent(String session, String travel_id, int route_id, int stop_id, int action, double latitude, double longitude) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("travel_id", travel_id);
            jsonObject.put("route_id", route_id);
            jsonObject.put("stop_id", stop_id);
            jsonObject.put("action", action);
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Only the session and route are added; no version is sent.
     */
    public static String paramsRouteAbasences(String session, int route_id) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("route_id", route_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsTutorsCallInfo(String sessionId, String version, String travelId, int childId) {
        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", sessionId);
            jsonObject.put("version", version);
            jsonObject.put("travel_id", travelId);
            jsonObject.put("child_id", childId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String paramsPickups(String session) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Follows the same pattern as the params builders: it only builds and returns the JSON string,
     * with child_id and auth_person_id as ints.
     */
    public static String addPickupRequest(String session, int childId, int authPersonId) {

        JSONObject jsonObject = generalParams();

        try {
            jsonObject.put("session_id", session);
            jsonObject.put("child_id", childId);
            jsonObject.put("auth_person_id", authPersonId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
