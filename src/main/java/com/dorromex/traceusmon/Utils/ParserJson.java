/*
 * Turns JSON response bodies from the server into the app's model objects. Before using a
 * response's "response" payload, each parser checks the response's "status" field. Two styles sit
 * side by side: org.json parsers read fields one at a time and give defaults for optional keys,
 * and Gson parsers deserialize the "response" payload into a response class, then copy the outer
 * status and msg onto it. Status handling is shared by statusOK, statusOKNoAlert, isValidResponse
 * and isValidWithoutDialogResponse, which differ in whether they show an error dialog or open the
 * app's store page. Route data is read as a tree: parserRoute reads the route, parserStops reads
 * its stops, parserStudents reads each stop's children and parserTutorsInfo reads each child's
 * tutors.
 */
package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.model.Categorias;
import com.dorromex.traceusmon.persintence.model.Configuration;
import com.dorromex.traceusmon.persintence.model.Notification;
import com.dorromex.traceusmon.persintence.model.PanelInfo;
import com.dorromex.traceusmon.persintence.model.PickupRequest;
import com.dorromex.traceusmon.persintence.model.Planification;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;
import com.dorromex.traceusmon.persintence.model.Style;
import com.dorromex.traceusmon.persintence.model.TutorInfo;
import com.dorromex.traceusmon.persintence.responser.ResponseConfig;
import com.dorromex.traceusmon.persintence.responser.ResponseDetailList;
import com.dorromex.traceusmon.persintence.responser.ResponseIncidences;
import com.dorromex.traceusmon.persintence.responser.ResponseListings;
import com.dorromex.traceusmon.persintence.responser.ResponseRoutes;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static parsing methods with no fields, so calls share no state. Public methods take
 * the raw response body, and most also take the Activity used to show dialogs or to launch the
 * store page.
 */
public class ParserJson {

    /**
     * Reads the integer "status" and returns true only for STATUS_OK. For STATUS_UPDATE it opens
     * the app's store listing. For any other status it shows the server's "msg" in an error
     * dialog. Both non-OK paths return false. A missing "status" throws JSONException to the
     * caller, and each caller handles that in its own catch.
     */
    private static boolean statusOK(Activity activity, JSONObject json) throws JSONException {
        int status = json.getInt("status");
        if (status == Constants.STATUS_OK) {
            return true;
        } else if (status == Constants.STATUS_UPDATE) {
            final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
            try {
                // The market scheme URI is tried first. If no installed activity handles it,
                // ActivityNotFoundException switches to the web listing for the same package id.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            // getString throws when msg is absent, so an error status without msg ends in the
            // caller's catch and shows no dialog here.
            String msg = json.getString("msg");
            CustomDialogUtil dialog = new CustomDialogUtil(activity, activity.getString(R.string.dialog_login_title_error), msg);
            dialog.showDialog();
        }

        // Reached after the update redirect and after the error dialog alike, so the return value
        // can't tell the two apart.
        return false;
    }

    /**
     * Returns true only when the logout response carries STATUS_OK. Malformed JSON or a missing
     * status shows the generic parse-error dialog and returns false. Other statuses get statusOK's
     * own dialog or store redirect.
     */
    public static boolean parseLogout(Activity activity, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return false;
    }

    /**
     * Same status test as statusOK, but it never shows a dialog: an error status just returns
     * false. The store redirect on STATUS_UPDATE runs only when activity is non-null, so this
     * method itself tolerates a null activity.
     */
    private static boolean statusOKNoAlert(Activity activity, JSONObject json) throws JSONException {
        int status = json.getInt("status");
        if (status == Constants.STATUS_OK) {
            return true;
        } else if (status == Constants.STATUS_UPDATE) {
            if (activity != null) {
                final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        }

        return false;
    }

    /**
     * Returns response.base_url when the status is OK, otherwise null. Its catch shows no dialog,
     * so a malformed body yields null after only a stack trace, while a non-OK status still goes
     * through statusOK's dialog or redirect.
     */
    public static String parserBaseUrl(Activity activity, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                json = json.getJSONObject("response");

                return json.getString("base_url");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Extracts response.session_id on STATUS_OK. Any other status returns null. A parse failure
     * also returns null and additionally shows the generic parse-error dialog.
     */
    public static String parserLogin(Activity activity, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                json = json.getJSONObject("response");

                return json.getString("session_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return null;
    }

    /**
     * Shows the shared error dialog with the localized parse-error text. Catch blocks call it
     * after a JSONException, so the user sees a generic message and not the server's msg.
     */
    private static void dialogException(Activity activity) {
        String error = activity.getString(R.string.connection_parser_error);
        CustomDialogUtil dialog = new CustomDialogUtil(activity, activity.getString(R.string.dialog_login_title_error), error);
        dialog.showDialog();
    }

    /**
     * Gson path. createJSONObjectResponse yields null for a null or malformed body, and
     * isValidWithoutDialogResponse then returns false, so the result is null with no dialog. On
     * STATUS_OK the "response" value, read back as JSON text, is deserialized into ResponseRoutes,
     * and the outer status and msg are copied onto it.
     */
    public static ResponseRoutes parserRoutes(Activity activity, String response) {
        ResponseRoutes myResponse = null;
        JSONObject json = createJSONObjectResponse(response);

        if (isValidWithoutDialogResponse(activity, json)) {
            // For a nested object, getStringValue returns its JSON text, which Gson then parses a
            // second time.
            String myJson = getStringValue(json, "response");
            // The anonymous TypeToken subclass captures the target type for Gson. For a
            // non-generic class this is equivalent to passing the class itself.
            Type collectionType = new TypeToken<ResponseRoutes>() {
            }.getType();
            Gson gson = new Gson();
            myResponse = gson.fromJson(myJson, collectionType);

            // getIntValue returns -1 for an absent key, but this branch runs only after status was
            // found present and equal to STATUS_OK, so the copied value is STATUS_OK.
            myResponse.setStatus(getIntValue(json, "status"));
            // msg stays null when the outer object has no msg key.
            myResponse.setMsg(getStringValue(json, "msg"));
        }

        return myResponse;
    }

    /**
     * Same Gson path as parserRoutes, targeting ResponseListings: the result is null unless the
     * status is STATUS_OK, and no dialog is shown either way.
     */
    public static ResponseListings parserListings(Activity activity, String response) {
        ResponseListings myResponse = null;
        JSONObject json = createJSONObjectResponse(response);

        if (isValidWithoutDialogResponse(activity, json)) {
            String myJson = getStringValue(json, "response");
            Type collectionType = new TypeToken<ResponseListings>() {
            }.getType();
            Gson gson = new Gson();
            myResponse = gson.fromJson(myJson, collectionType);
            myResponse.setStatus(getIntValue(json, "status"));
            myResponse.setMsg(getStringValue(json, "msg"));

        }
        return myResponse;
    }

    /**
     * Same Gson path as parserRoutes, targeting ResponseDetailList, with status and msg copied
     * from the outer object.
     */
    public static ResponseDetailList parserDetailList(Activity activity, String response) {
        JSONObject json = createJSONObjectResponse(response);
        ResponseDetailList myResponse = null;
        if (isValidWithoutDialogResponse(activity, json)) {
            String myJson = getStringValue(json, "response");
            Type collectionType = new TypeToken<ResponseDetailList>() {
            }.getType();
            Gson gson = new Gson();
            myResponse = gson.fromJson(myJson, collectionType);
            myResponse.setStatus(getIntValue(json, "status"));
            myResponse.setMsg(getStringValue(json, "msg"));
        }
        return myResponse;
    }

    /**
     * Builds one Categorias for each element of the "response" array. category_id and
     * category_name are read as strings and category_type as a boolean, and null is passed as the
     * fourth constructor argument. The catch takes any Exception and shows no dialog. On failure
     * the list holds the categories parsed before the bad element, and a non-OK status gives an
     * empty list.
     */
    public static List<Categorias> parserCategories(Activity activity, String response) {
        List<Categorias> categoriasList = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);

            if (statusOK(activity, json)) {
                JSONArray categoryslist = json.getJSONArray("response");

                for (int x = 0; x < categoryslist.length(); x++) {
                    JSONObject category = categoryslist.getJSONObject(x);
                    String id = category.getString("category_id");
                    String name = category.getString("category_name");
                    boolean type = category.getBoolean("category_type");

                    Categorias categorias = new Categorias(id, name, type, null);

                    categoriasList.add(categorias);
                }

                // Both returns hand back the same list instance. The early return only skips the
                // path taken after a caught exception.
                return categoriasList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return categoriasList;
    }

    /**
     * Maps each array element through parserRoute(JSONObject), which returns null when a required
     * key is missing, and such nulls are added to the list unchanged. An exception from
     * getJSONObject stops the loop and returns the routes gathered so far.
     */
    private static List<Route> parseRoutesList(Activity activity, JSONArray jsonarray) {
        List<Route> routes = new ArrayList<>();

        try {
            for (int x = 0; x < jsonarray.length(); x++) {
                Route route = parserRoute(jsonarray.getJSONObject(x));
                routes.add(route);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return routes;
    }

    /**
     * Same Gson path as parserRoutes, producing a ResponseConfig that carries the outer status and
     * msg, or null when the status isn't OK.
     */
    public static ResponseConfig parserConfig(Activity activity, String response) {
        ResponseConfig myResponse = null;

        JSONObject json = createJSONObjectResponse(response);

        if (isValidWithoutDialogResponse(activity, json)) {

            String myJson = getStringValue(json, "response");
            Type collectionType = new TypeToken<ResponseConfig>() {
            }.getType();
            Gson gson = new Gson();
            myResponse = gson.fromJson(myJson, collectionType);

            myResponse.setStatus(getIntValue(json, "status"));
            myResponse.setMsg(getStringValue(json, "msg"));
        }

        return myResponse;
    }

    /**
     * Parses in two stages. The "response" text is parsed again into a JSONObject, its
     * AppsPanelInfo value is taken as JSON text, and Gson maps that text to PanelInfo. No status
     * or msg is copied onto the result, and a non-OK status returns null with no dialog.
     */
    public static PanelInfo parserPanelInfo(Activity activity, String response) {
        PanelInfo panelInfo = null;
        JSONObject json = createJSONObjectResponse(response);

        try {
            if (isValidWithoutDialogResponse(activity, json)) {
                String myJson = getStringValue(json, "response");
                // createJSONObjectResponse returns null when myJson is null or not an object. The
                // next getStringValue call then throws, and the broad catch turns that into a null
                // result.
                JSONObject jsonData = createJSONObjectResponse(myJson);
                myJson = getStringValue(jsonData, "AppsPanelInfo");
                Type collectionType = new TypeToken<PanelInfo>() {
                }.getType();
                Gson gson = new Gson();
                panelInfo = gson.fromJson(myJson, collectionType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return panelInfo;
    }

    /**
     * Unlike the other Gson parsers, this one validates with isValidResponse. An error status
     * therefore shows the server msg in a dialog, and STATUS_UPDATE opens the store page. The
     * broad catch also absorbs failures in Gson or in the setters, returning null.
     */
    public static ResponseIncidences parserIncidences(Activity activity, String response) {
        ResponseIncidences responseIncidences = null;

        JSONObject json = createJSONObjectResponse(response);

        try {
            if (isValidResponse(activity, json)) {
                String myJson = getStringValue(json, "response");
                Type collectionType = new TypeToken<ResponseIncidences>() {
                }.getType();
                Gson gson = new Gson();
                responseIncidences = gson.fromJson(myJson, collectionType);

                responseIncidences.setStatus(getIntValue(json, "status"));
                responseIncidences.setMsg(getStringValue(json, "msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseIncidences;
    }

    /**
     * Reads response.remaining_stops into Stop objects. Each gets an empty children list, no date
     * or pass-through time, position 0 and zero travellers. On a parse failure the generic dialog
     * is shown and the stops parsed so far are returned.
     */
    public static List<Stop> parserRemainingStops(Activity activity, String response) {
        List<Stop> remainingStops = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                json = json.getJSONObject("response");

                JSONArray stops = json.getJSONArray("remaining_stops");

                for (int i = 0; i < stops.length(); i++) {
                    JSONObject stop = stops.getJSONObject(i);

                    int id = stop.getInt("id");
                    String name = stop.getString("name");
                    int type = stop.getInt("type");
                    // A stop without coordinates gets 0 for each, matching the zero coordinates
                    // parserAllStops passes for every stop.
                    double latitude = stop.has("latitude") ? stop.getDouble("latitude") : 0;
                    double longitude = stop.has("longitude") ? stop.getDouble("longitude") : 0;
                    Stop s = new Stop(id, name, type, new ArrayList<Student>(), null, 0, null, latitude, longitude, 0);

                    remainingStops.add(s);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return remainingStops;
    }

    /**
     * Pure status check that returns true only for STATUS_OK. A body that isn't JSON, or has no
     * status, shows the parse-error dialog.
     */
    public static boolean parserSetNextStopInTravel(Activity activity, String response) {
        try {
            JSONObject json = new JSONObject(response);

            return statusOK(activity, json);
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return false;
    }

    /**
     * On STATUS_OK, builds a Student from response.id, name and ref, plus route_change_refs when
     * present. A non-OK status returns null.
     */
    public static Student parserVerifyTravellerRef(Activity activity, String response) {
        Student student = null;
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                student = new Student();

                json = json.getJSONObject("response");

                int id = json.getInt("id");
                String name = json.getString("name");
                String ref = json.getString("ref");
                // route_change_refs is read here as a string, whereas parserRoute reads a key of
                // the same name as an int.
                if (json.has("route_change_refs")) {
                    student.setRouteChangeRef(json.getString("route_change_refs"));
                }
                student.setId(id);
                student.setName(name);
                student.setRef(ref);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return student;
    }

    /**
     * Converts one route object into a Route. id, name, state, type, default_plate, plate,
     * editable_stops, refresh_rate and the stops array are required: a missing one throws, is
     * caught here, and null is returned. Optional integer flags default to 0, is_editable to
     * false, and ref and travel_id to empty strings. Stops come from "stops" with their children,
     * and all_stops from the optional "stops_all".
     */
    private static Route parserRoute(JSONObject routeJson) {
        Route route = null;

        try {
            int id = routeJson.getInt("id");
            String name = routeJson.getString("name");
            String ref = routeJson.has("ref") ? routeJson.getString("ref") : "";
            int state = routeJson.getInt("state");
            int type = routeJson.getInt("type");
            String travel_id = routeJson.has("travel_id") ? routeJson.getString("travel_id") : "";
            String default_plate = routeJson.getString("default_plate");
            String plate = routeJson.getString("plate");
            int editable_stops = routeJson.getInt("editable_stops");
            boolean is_editable = routeJson.has("is_editable") ? routeJson.getBoolean("is_editable") : false;
            int refresh_rate = routeJson.getInt("refresh_rate");
            // True whenever the key exists, whatever its value, so a value of false still sets the
            // flag.
            boolean stops_selector_mode = routeJson.has("stops_selector_mode");

            // transport_type defaults to 1, unlike the other optional integers, which default to
            // 0.
            int transport_type = routeJson.has("transport_type") ? routeJson.getInt("transport_type") : 1;
            int add_traveller_enabled = routeJson.has("add_traveller_enabled") ? routeJson.getInt("add_traveller_enabled") : 0;
            int show_empty_stops = routeJson.has("show_empty_stops") ? routeJson.getInt("show_empty_stops") : 0;
            int travellers_disabled = routeJson.has("travellers_disabled") ? routeJson.getInt("travellers_disabled") : 0;

            int total_places = routeJson.has("total_places") ? routeJson.getInt("total_places") : 0;
            int free_places = routeJson.has("free_places") ? routeJson.getInt("free_places") : 0;
            int travellers_count = routeJson.has("travellers_count") ? routeJson.getInt("travellers_count") : 0;
            int show_travellers_count = routeJson.has("show_travellers_count") ? routeJson.getInt("show_travellers_count") : 0;

            int auto_send_stops = routeJson.has("auto_send_stops") ? routeJson.getInt("auto_send_stops") : 0;
            int close_route_qr = routeJson.has("close_route_qr") ? routeJson.getInt("close_route_qr") : 0;
            int reverse_qr_reader = routeJson.has("reverse_qr_reader") ? routeJson.getInt("reverse_qr_reader") : 0;
            int late_bus = routeJson.has("late_bus") ? routeJson.getInt("late_bus") : 0;
            int route_change_refs = routeJson.has("route_change_refs") ? routeJson.getInt("route_change_refs") : 0;
            int register_authorized_person = routeJson.has("register_authorized_person") ? routeJson.getInt("register_authorized_person") : 0;


            // parserStops throws if the route has no stops array, so such a route parses to null
            // through the catch below.
            List<Stop> stops = parserStops(routeJson);
            List<Stop> all_stops = parserAllStops(routeJson);

            // The constructor takes positional arguments, so the order here must match Route's
            // constructor when fields are added. late_bus, route_change_refs, ref and
            // register_authorized_person are not constructor arguments and are set through setters
            // afterwards.
            route = new Route(id, name, state, travel_id, type, default_plate, plate, editable_stops, refresh_rate, stops, all_stops, stops_selector_mode, is_editable, transport_type, add_traveller_enabled, show_empty_stops, travellers_disabled, total_places, free_places, travellers_count, show_travellers_count, auto_send_stops, close_route_qr, reverse_qr_reader);
            // travel_date is set only when present. Otherwise the Route keeps whatever value its
            // constructor gives.
            if (routeJson.has("travel_date")) {
                route.setTravel_date(routeJson.getString("travel_date"));
            }
            route.setLate_bus(late_bus);
            route.setRoute_change_refs(route_change_refs);
            route.setRef(ref);
            route.setRegister_authorized_person(register_authorized_person);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return route;
    }

    /**
     * Public entry for a single route response. statusOK handles the dialogs and the update
     * redirect, then the response object goes through the private parserRoute. A missing required
     * route key is caught inside that overload, so it returns null here without the parse-error
     * dialog.
     */
    public static Route parserRoute(Activity activity, String response) {
        Route route = null;

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                json = json.getJSONObject("response");

                route = parserRoute(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return route;
    }

    /**
     * Same as parserRoute(Activity, String), but it checks the status with statusOKNoAlert, so a
     * non-OK status shows no dialog. A malformed body or a missing response object still calls
     * dialogException with the given activity.
     */
    public static Route parserRouteNoActivity(Activity activity, String response) {
        Route route = null;

        try {
            JSONObject json = new JSONObject(response);
            if (statusOKNoAlert(activity, json)) {
                json = json.getJSONObject("response");

                route = parserRoute(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return route;
    }

    /**
     * Returns null, not an empty list, when the status isn't OK or parsing fails. On STATUS_OK it
     * delegates to parserTutorsInfo on the response object.
     */
    public static List<TutorInfo> parserTutorInfoResponse(Activity activity, String response) {
        List<TutorInfo> tutorsInfo = null;

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                json = json.getJSONObject("response");
                tutorsInfo = parserTutorsInfo(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return tutorsInfo;
    }

    /**
     * Reads the tutorsInfo array of the given object. id, name, mail and phone are required, and
     * the call status fields default to empty strings and 0. It throws instead of catching, so a
     * failure propagates. parserStudents, which calls it for each child, then stops and keeps the
     * students parsed before.
     */
    private static List<TutorInfo> parserTutorsInfo(JSONObject json) throws JSONException {
        List<TutorInfo> tutors = new ArrayList<>();

        // Required: an object without tutorsInfo throws here, which for a child in parserStudents
        // ends that stop's student list.
        JSONArray tutorsinfo = json.getJSONArray("tutorsInfo");

        for (int i = 0; i < tutorsinfo.length(); i++) {
            JSONObject tutor = tutorsinfo.getJSONObject(i);

            int id = tutor.getInt("id");
            String name = tutor.getString("name");
            String mail = tutor.getString("mail");
            String phone = tutor.getString("phone");
            String call_status = tutor.has("call_status")  ? tutor.getString("call_status") : "";
            String call_status_color = tutor.has("call_status_color") ? tutor.getString("call_status_color") : "";
            int call_status_id = tutor.has("call_status_id") ? tutor.getInt("call_status_id") : 0;

            TutorInfo tutorInfo = new TutorInfo(id, name, mail, phone, call_status, call_status_color, call_status_id);
            tutors.add(tutorInfo);
        }

        return tutors;
    }

    /**
     * Optional list: returns an empty list when stops_all is absent. Each stop keeps only id,
     * name, type, num_travellers and radius. Children, date and pass-through time are null, and
     * the coordinates are 0.
     */
    private static List<Stop> parserAllStops(JSONObject json) throws JSONException {
        List<Stop> stops = new ArrayList<>();

        if (json.has("stops_all") == false) {
            return stops;
        }

        JSONArray stopsJson = json.getJSONArray("stops_all");

        for (int i = 0; i < stopsJson.length(); i++) {
            JSONObject stop = stopsJson.getJSONObject(i);
            int id = stop.getInt("id");
            String name = stop.getString("name");
            int type = stop.getInt("type");
            int num_travellers = stop.has("num_travellers") ? stop.getInt("num_travellers") : 0;
            int radius = stop.has("radius") ? stop.getInt("radius") : 0;
            Stop s = new Stop(id, name, type, null, null, 0, null, 0, 0, num_travellers);
            s.setRadius(radius);

            stops.add(s);
        }

        return stops;
    }

    /**
     * Full stop parsing for a route. Each stop must have id, name, type, children and
     * position_pending, or the whole route fails. Children are parsed by parserStudents, which
     * catches its own errors, so a bad child cuts that stop's list short without failing the
     * route.
     */
    private static List<Stop> parserStops(JSONObject json) throws JSONException {
        List<Stop> stops = new ArrayList<>();

        JSONArray stopsJson = json.getJSONArray("stops");

        for (int i = 0; i < stopsJson.length(); i++) {
            JSONObject stop = stopsJson.getJSONObject(i);
            int id = stop.getInt("id");
            String name = stop.getString("name");
            int type = stop.getInt("type");

            List<Student> children = parserStudents(stop.getJSONArray("children"));
            int position_pending = stop.getInt("position_pending");
            String date = stop.has("date") ? stop.getString("date") : "";
            String pass_through_time = stop.has("pass_through_time") ? stop.getString("pass_through_time") : "";
            // Each coordinate is parsed in its own try block, so a non-numeric value only logs and
            // leaves 0, and doesn't fail the whole route as the other getters would.
            double latitude=0;
            if(stop.has("latitude")) {
                try {
                    latitude = stop.getDouble("latitude");
                }catch (Exception e){
                    Log.d("Stops", "No se puede parsear la latitud", e);
                }
            }
            double longitude=0;
            if(stop.has("longitude")) {
                try {
                    longitude = stop.getDouble("longitude");
                }catch (Exception e){
                    Log.d("Stops", "No se puede parsear la longitud", e);
                }
            }
            int num_travellers = stop.has("num_travellers") ? stop.getInt("num_travellers") : 0;
            // radius is not a constructor argument, so it is set on the Stop after construction,
            // as in parserAllStops.
            int radius = stop.has("radius") ? stop.getInt("radius") : 0;
            Stop s = new Stop(id, name, type, children, date, position_pending, pass_through_time, latitude, longitude, num_travellers);
            s.setRadius(radius);

            stops.add(s);
        }

        return stops;
    }

    /**
     * Returns the top-level version integer, or 0 when the key is absent or the body isn't valid
     * JSON. No status check is made.
     */
    public static int getAppVersion(String response) {
        int version = 0;

        try {
            JSONObject json = new JSONObject(response);
            if (json.has("version")) {
                version = json.getInt("version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns a fixed Style built from constants without reading any response.
     */
    public static Style parseStyle() {
        return new Style("https://www.school.example/uploads/logo-250px.png", "#008e42");
    }

    /**
     * Starts from a default Configuration and overrides each flag only when its key is present, so
     * absent keys keep the Configuration defaults. The config is created before parsing, so this
     * never returns null: a non-OK status or a bad body returns the default, and a later failure
     * returns a partly filled config.
     */
    public static Configuration parseConfiguration(Activity activity, String response) {
        Configuration config = null;

        try {
            config = new Configuration();

            JSONObject json = new JSONObject(response);
            if (statusOKNoAlert(activity, json)) {
                json = json.getJSONObject("response");

                // Required once the status is OK: without platform_config the JSONException is
                // caught and the default config is returned.
                JSONObject platformConfigJson = json.getJSONObject("platform_config");
                if (platformConfigJson.has("audit_mode")) {
                    boolean audit_mode = platformConfigJson.getBoolean("audit_mode");
                    config.setAuditMode(audit_mode);
                }
                if (platformConfigJson.has("velocity_enabled")) {
                    boolean velocity_enabled = platformConfigJson.getBoolean("velocity_enabled");
                    config.setVelocity_enabled(velocity_enabled);
                }
                if (platformConfigJson.has("delays_enabled")) {
                    boolean delays_enabled = platformConfigJson.getBoolean("delays_enabled");
                    config.setDelays_enabled(delays_enabled);
                }

                if (platformConfigJson.has("trackEmpty_enabled")) {
                    boolean trackEmpty_enabled = platformConfigJson.getBoolean("trackEmpty_enabled");
                    config.setTrackEmpty_enabled(trackEmpty_enabled);
                }

                if (platformConfigJson.has("send_one_enabled")) {
                    boolean send_one_enabled = platformConfigJson.getBoolean("send_one_enabled");
                    config.setSendOneEnabled(send_one_enabled);
                }

                if (platformConfigJson.has("reverse_check_send_stop")) {
                    boolean reverse_check_send_stop = platformConfigJson.getBoolean("reverse_check_send_stop");
                    config.setReverseCheckSendStopEnabled(reverse_check_send_stop);
                }

                if (platformConfigJson.has("auto_close_on_empty_travellers")) {
                    boolean auto_close_on_empty_travellers = platformConfigJson.getBoolean("auto_close_on_empty_travellers");
                    config.setAuto_close_on_empty_travellers(auto_close_on_empty_travellers);
                }

                if (platformConfigJson.has("event_stop_radius")) {
                    int event_stop_radius = platformConfigJson.getInt("event_stop_radius");
                    config.setEventStopRadius(event_stop_radius);
                }

                if (platformConfigJson.has("event_stop_max_speed")) {
                    int event_stop_max_speed = platformConfigJson.getInt("event_stop_max_speed");
                    config.setEventStopMaxSpeed(event_stop_max_speed);
                }

                // Read after the platform flags above. If modules_config is missing, those flags
                // stay set, while the module flags and the platform flags read later keep their
                // defaults.
                JSONObject moduleConfigJson = json.getJSONObject("modules_config");
                // Each module entry is an object whose "enabled" boolean is required. A module
                // object without it aborts every read after it.
                if (moduleConfigJson.has("routechange_config")) {
                    JSONObject routechange_config = moduleConfigJson.getJSONObject("routechange_config");
                    boolean changeRoute = routechange_config.getBoolean("enabled");
                    config.setRouteChangeEnabled(changeRoute);
                }
                if (moduleConfigJson.has("absence_config")) {
                    JSONObject absence_config = moduleConfigJson.getJSONObject("absence_config");
                    boolean absences = absence_config.getBoolean("enabled");
                    config.setAbsencesEnable(absences);
                }
                if (moduleConfigJson.has("pickup_config")) {
                    JSONObject pickup_config = moduleConfigJson.getJSONObject("pickup_config");
                    boolean pickup = pickup_config.getBoolean("enabled");
                    config.setPickup_enabled(pickup);
                }
                if (moduleConfigJson.has("lista_config")) {
                    JSONObject lista_config = moduleConfigJson.getJSONObject("lista_config");
                    boolean listings = lista_config.getBoolean("enabled");
                    config.setListingEnabled(listings);
                }

                // These platform flags come after the module block, so they are skipped whenever
                // modules_config, or an "enabled" key inside it, fails to parse.
                if (platformConfigJson.has("qr_enabled")) {
                    boolean qr = platformConfigJson.getBoolean("qr_enabled");
                    config.setQr_enabled(qr);
                }
                if (platformConfigJson.has("nfc_enabled")) {
                    boolean nfc = platformConfigJson.getBoolean("nfc_enabled");
                    config.setNfc_enabled(nfc);
                }
                if (platformConfigJson.has("face_enabled")) {
                    boolean face = platformConfigJson.getBoolean("face_enabled");
                    config.setFace_enabled(face);
                }
                if (platformConfigJson.has("advanced_options_enable")) {
                    boolean advanced_options = platformConfigJson.getBoolean("advanced_options_enable");
                    config.setAdvanced_options_enabled(advanced_options);
                }
                if (platformConfigJson.has("allow_multiple_active_routes")) {
                    boolean allow_multiple_active_routes = platformConfigJson.getBoolean("allow_multiple_active_routes");
                    config.setAllow_multiple_active_routes(allow_multiple_active_routes);
                }
                if (moduleConfigJson.has("survey_config")) {
                    JSONObject survey_config = moduleConfigJson.getJSONObject("survey_config");
                    boolean survey = survey_config.getBoolean("enabled");
                    config.setSurvey_config(survey);
                }
                if(platformConfigJson.has("phonecall_enabled")){
                    boolean phonecall = platformConfigJson.getBoolean("phonecall_enabled");
                    config.setPhonecall_enabled(phonecall);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * Variant with no status check: it reads response.platform_config and modules_config from any
     * non-null body, and a null response returns a default Configuration. It reads fewer keys than
     * the Activity overload. reverse_check_send_stop, auto_close_on_empty_travellers,
     * pickup_config, allow_multiple_active_routes and phonecall_enabled are not read, so they keep
     * their defaults.
     */
    public static Configuration parseConfiguration(String response) {
        Configuration config = null;

        try {
            config = new Configuration();
            if (response != null) {
                JSONObject json = new JSONObject(response);
                json = json.getJSONObject("response");

                JSONObject platformConfigJson = json.getJSONObject("platform_config");
                if (platformConfigJson.has("audit_mode")) {
                    boolean audit_mode = platformConfigJson.getBoolean("audit_mode");
                    config.setAuditMode(audit_mode);
                }
                if (platformConfigJson.has("velocity_enabled")) {
                    boolean velocity_enabled = platformConfigJson.getBoolean("velocity_enabled");
                    config.setVelocity_enabled(velocity_enabled);
                }
                if (platformConfigJson.has("delays_enabled")) {
                    boolean delays_enabled = platformConfigJson.getBoolean("delays_enabled");
                    config.setDelays_enabled(delays_enabled);
                }
                if (platformConfigJson.has("trackEmpty_enabled")) {
                    boolean trackEmpty_enabled = platformConfigJson.getBoolean("trackEmpty_enabled");
                    config.setTrackEmpty_enabled(trackEmpty_enabled);
                }

                if (platformConfigJson.has("send_one_enabled")) {
                    boolean send_one_enabled = platformConfigJson.getBoolean("send_one_enabled");
                    config.setSendOneEnabled(send_one_enabled);
                }

                if (platformConfigJson.has("event_stop_radius")) {
                    int event_stop_radius = platformConfigJson.getInt("event_stop_radius");
                    config.setEventStopRadius(event_stop_radius);
                }

                if (platformConfigJson.has("event_stop_max_speed")) {
                    int event_stop_max_speed = platformConfigJson.getInt("event_stop_max_speed");
                    config.setEventStopMaxSpeed(event_stop_max_speed);
                }

                JSONObject moduleConfigJson = json.getJSONObject("modules_config");
                if (moduleConfigJson.has("routechange_config")) {
                    JSONObject routechange_config = moduleConfigJson.getJSONObject("routechange_config");
                    boolean changeRoute = routechange_config.getBoolean("enabled");
                    config.setRouteChangeEnabled(changeRoute);
                }
                if (moduleConfigJson.has("absence_config")) {
                    JSONObject absence_config = moduleConfigJson.getJSONObject("absence_config");
                    boolean absences = absence_config.getBoolean("enabled");
                    config.setAbsencesEnable(absences);
                }
                if (moduleConfigJson.has("lista_config")) {
                    JSONObject lista_config = moduleConfigJson.getJSONObject("lista_config");
                    boolean listings = lista_config.getBoolean("enabled");
                    config.setListingEnabled(listings);
                }

                if (platformConfigJson.has("qr_enabled")) {
                    boolean qr = platformConfigJson.getBoolean("qr_enabled");
                    config.setQr_enabled(qr);
                }
                if (platformConfigJson.has("nfc_enabled")) {
                    boolean nfc = platformConfigJson.getBoolean("nfc_enabled");
                    config.setNfc_enabled(nfc);
                }
                if (platformConfigJson.has("face_enabled")) {
                    boolean face = platformConfigJson.getBoolean("face_enabled");
                    config.setFace_enabled(face);
                }
                if (platformConfigJson.has("advanced_options_enable")) {
                    boolean advanced_options = platformConfigJson.getBoolean("advanced_options_enable");
                    config.setAdvanced_options_enabled(advanced_options);
                }
                if (moduleConfigJson.has("survey_config")) {
                    JSONObject survey_config = moduleConfigJson.getJSONObject("survey_config");
                    boolean survey = survey_config.getBoolean("enabled");
                    config.setSurvey_config(survey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return config;
    }

    /**
     * On STATUS_OK, builds a Style from response.style, where logo and main_color are required and
     * logo_toolbar is optional. Returns null for a non-OK status or a parse failure, with no
     * dialog in either case.
     */
    public static Style parseStyle(Activity activity, String response) {
        Style style = null;

        try {
            JSONObject json = new JSONObject(response);
            if (statusOKNoAlert(activity, json)) {
                json = json.getJSONObject("response");
                JSONObject styleJson = json.getJSONObject("style");
                String logo = styleJson.getString("logo");
                String main_color = styleJson.getString("main_color");

                style = new Style(logo, main_color);
                if (styleJson.has("logo_toolbar")) {
                    String logo_toolbar = styleJson.getString("logo_toolbar");
                    style.setLogo_toolbar(logo_toolbar);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return style;
    }

    /**
     * Builds a full Student for each child. id, name, state, annotations, observations, image,
     * action_type and tutorsInfo are required. ref, seat, course, course_image and gender default
     * to empty strings, and absence to false. The catch sits outside the loop, so the first bad
     * child ends parsing and the students read before it are returned.
     */
    private static List<Student> parserStudents(JSONArray jsonarray) {
        List<Student> students = new ArrayList<>();
        try {
            for (int x = 0; x < jsonarray.length(); x++) {
                JSONObject itemobject = jsonarray.getJSONObject(x);

                int id = itemobject.getInt("id");
                String name = itemobject.getString("name");
                int state = itemobject.getInt("state");
                String ref = itemobject.has("ref") ? itemobject.getString("ref") : "";
                String annotations = itemobject.getString("annotations");
                String observations = itemobject.getString("observations");
                // The image value is stored as the student's photo.
                String photo = itemobject.getString("image");
                int action_type = itemobject.getInt("action_type");
                boolean absence = itemobject.has("absence") ? itemobject.getBoolean("absence") : false;
                String seat = itemobject.has("seat") ? itemobject.getString("seat") : "";
                String course = itemobject.has("course") ? itemobject.getString("course") : "";
                String course_image = itemobject.has("course_image") ? itemobject.getString("course_image") : "";
                String gender = itemobject.has("gender") ? itemobject.getString("gender") : "";

                // Tutors are nested inside each child under tutorsInfo, the same key the
                // tutor-info response uses at its top level.
                List<TutorInfo> tutorsinfo = parserTutorsInfo(itemobject);

                Student student = new Student(id, name, observations, annotations, state, photo, action_type, course, tutorsinfo, absence, ref, seat, course_image);
                student.setGender(gender);

                // dateState defaults to an empty string. Coordinates are set only when present,
                // otherwise the Student keeps its own values.
                String dateState = "";
                if (itemobject.has("date")) {
                    dateState = itemobject.getString("date");
                }
                if (itemobject.has("longitude")) {
                    student.setLongitude(itemobject.getDouble("longitude"));
                }
                if (itemobject.has("latitude")) {
                    student.setLatitude(itemobject.getDouble("latitude"));
                }
                student.setDateState(dateState);

                students.add(student);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return students;
    }

    /**
     * Light variant for search results. Only id and name are required, and the other fields get
     * placeholders: -1 for state and action type, null tutors and empty strings. ref and date are
     * copied when present.
     */
    private static List<Student> parserStudentsSimplify(JSONArray jsonarray) {
        List<Student> students = new ArrayList<>();
        try {
            for (int x = 0; x < jsonarray.length(); x++) {
                JSONObject itemobject = jsonarray.getJSONObject(x);

                int id = itemobject.getInt("id");
                String name = itemobject.getString("name");

                Student student = new Student(id, name, "", "", -1, "", -1, "", null, false, "", "", "");
                String dateState = "";
                if (itemobject.has("date")) {
                    dateState = itemobject.getString("date");
                }
                if (itemobject.has("ref")) {
                    student.setRef(itemobject.getString("ref"));
                }
                student.setDateState(dateState);
                students.add(student);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return students;
    }

    /**
     * On STATUS_OK, turns each element of the response array into a Notification from its date,
     * text and subtitle, all of which are required. A parse failure shows no dialog and returns
     * the notifications read before it.
     */
    public static List<Notification> parserNotifications(Activity activity, String response) {
        List<Notification> notificationList = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                JSONArray notifications = json.getJSONArray("response");

                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);

                    String date = notification.getString("date");
                    String text = notification.getString("text");
                    String subtitle = notification.getString("subtitle");

                    notificationList.add(new Notification(date, text, subtitle));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return notificationList;
    }

    /**
     * Status-only check like parseLogout: true for STATUS_OK, and the parse-error dialog for a
     * body that can't be read.
     */
    public static boolean parserDelay(Activity activity, String response) {

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return false;
    }

    /**
     * Returns the top-level msg of an OK response through parserMsg, or an empty string otherwise.
     */
    public static String parserNotification(Activity activity, String response) {
        return parserMsg(activity, response);
    }

    /**
     * Same as parserNotification: the msg of an OK response, or an empty string.
     */
    public static String parserBusPlate(Activity activity, String response) {
        return parserMsg(activity, response);
    }

    /**
     * Reads response.children with the simplified student parser, without checking status. A null
     * or malformed body returns an empty list, as does a body without response or children.
     */
    public static ArrayList<Student> parseStudentsSearch(String response) {
        ArrayList<Student> students = new ArrayList<>();

        try {
            JSONObject json = createJSONObjectResponse(response);
            if (json == null) return students;
            JSONObject data = json.getJSONObject("response");
            JSONArray arrayStudents = data.getJSONArray("children");
            students.addAll(parserStudentsSimplify(arrayStudents));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return students;
    }

    /**
     * Deserializes the response array into Student objects with Gson, again without a status
     * check. If "response" is missing or isn't an array, the JSONException is caught and the empty
     * list is returned.
     */
    public static ArrayList<Student> parseStudents(String response) {
        ArrayList<Student> students = new ArrayList<>();
        JSONObject json = createJSONObjectResponse(response);
        if (json == null) return students;
        Type collectionType = new TypeToken<ArrayList<Student>>() {
        }.getType();
        try {
            JSONArray data = json.getJSONArray("response");
            Gson gson = new Gson();
            students = gson.fromJson(data.toString(), collectionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return students;
    }

    /**
     * Maps each element of the response array to a Planification through its setters. Thirteen
     * fields are required, while transport_type, absence_reason, tutors and group are optional.
     * Tutors are read inline from a "tutors" key, with the same defaults as parserTutorsInfo. A
     * failure returns the planifications completed before it, without a dialog.
     */
    public static List<Planification> parserPlanifications(Activity activity, String response) {
        List<Planification> planificationList = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                JSONArray planifications = json.getJSONArray("response");

                for (int i = 0; i < planifications.length(); i++) {
                    JSONObject planification = planifications.getJSONObject(i);

                    Planification p = new Planification();
                    p.setDate(planification.getString("date"));
                    p.setEvent_id(planification.getInt("event_id"));
                    p.setEvent_type(planification.getInt("event_type"));
                    p.setRoute_id(planification.getInt("route_id"));
                    p.setCategory_id(planification.getInt("category_id"));
                    p.setRoute_type(planification.getBoolean("route_type"));
                    p.setStop_id(planification.getInt("stop_id"));
                    p.setStop_name(planification.getString("stop_name"));
                    p.setHora_paso(planification.getString("hora_paso"));
                    p.setAlumno_id(planification.getInt("alumno_id"));
                    p.setName(planification.getString("name"));
                    p.setRoute_name(planification.getString("route_name"));
                    p.setPrioridad_evento(planification.getInt("prioridad_evento"));
                    if (planification.has("transport_type"))
                        p.setTransport_type(planification.getInt("transport_type"));
                    if (planification.has("absence_reason"))
                        p.setAbsence_reason(planification.getString("absence_reason"));
                    if (planification.has("tutors")) {
                        JSONArray tutors = planification.getJSONArray("tutors");
                        for (int x = 0; x < tutors.length(); x++) {
                            JSONObject tutor = tutors.getJSONObject(x);
                            int id = tutor.getInt("id");
                            String mail = tutor.getString("mail");
                            String name = tutor.getString("name");
                            String phone = tutor.getString("phone");
                            String call_status = tutor.has("call_status") ? tutor.getString("call_status") : "";
                            String call_status_color = tutor.has("call_status_color") ? tutor.getString("call_status_color") : "";
                            int call_status_id = tutor.has("call_status_id") ? tutor.getInt("call_status_id") : 0;

                            p.addTutorInfo(new TutorInfo(id, name, mail, phone, call_status, call_status_color, call_status_id));
                        }
                    }
                    if(planification.has("group")){
                        p.setGroup_name(planification.getString("group"));
                    }

                    // Added only after all of its fields are read, so a partly parsed element
                    // never enters the list.
                    planificationList.add(p);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return planificationList;
    }


    /**
     * Returns the top-level msg of an OK response. A non-OK status returns an empty string after
     * statusOK's dialog or redirect. A parse failure also returns an empty string, after the
     * generic dialog.
     */
    private static String parserMsg(Activity activity, String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                return json.getString("msg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogException(activity);
        }

        return "";
    }

    /**
     * Null-tolerant parse: returns null for a null or non-object body instead of throwing, so
     * callers either check for null or let the validity helpers reject it.
     */
    private static JSONObject createJSONObjectResponse(String response) {
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Returns -1 when the key is absent or its value can't be read as an int, so callers can read
     * optional integers without a try block.
     */
    private static int getIntValue(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getInt(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null when the key is absent. For a nested object or array, getString yields its JSON
     * text, which is how the Gson parsers receive their payload.
     */
    private static String getStringValue(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns false when the key is absent or its value can't be read as a boolean.
     */
    private static boolean getBooleanValue(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                return json.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for a non-null object whose status equals STATUS_OK. Unlike isValidResponse, it
     * shows nothing and never opens the store, for update and error statuses alike.
     */
    private static boolean isValidWithoutDialogResponse(Activity mActivity, JSONObject json) {
        boolean valid = false;
        if (json != null && json.has("status")) {
            int status = getIntValue(json, "status");
            if (status == Constants.STATUS_UPDATE) {
                return valid;
            } else if (status == Constants.STATUS_OK) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Null-tolerant counterpart of statusOK: a null object, or one without status, returns false
     * silently. STATUS_UPDATE opens the store page, and any other non-OK status shows msg in a
     * dialog. msg is read with getStringValue, so a missing msg passes null as the dialog text and
     * doesn't throw.
     */
    private static boolean isValidResponse(Activity mActivity, JSONObject json) {
        if (json != null && json.has("status")) {
            int status = getIntValue(json, "status");
            if (status == Constants.STATUS_UPDATE) {
                final String appPackageName = mActivity.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {

                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            } else if (status == Constants.STATUS_OK) {
                return true;
            } else {
                String msg = getStringValue(json, "msg");
                CustomDialogUtil dialog = new CustomDialogUtil(mActivity, mActivity.getString(R.string.dialog_login_title_error), msg);
                dialog.showDialog();
            }
        }
        return false;
    }

    /**
     * On STATUS_OK, Gson maps the response array to PickupRequest objects. The broad catch returns
     * the initial empty list if reading the array or Gson mapping fails.
     */
    public static List<PickupRequest> parserPickups(Activity activity, String response) {
        List<PickupRequest> listPickups = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            if (statusOK(activity, json)) {
                JSONArray pickups = json.getJSONArray("response");
                Gson gson = new Gson();
                Type listType = new TypeToken<List<PickupRequest>>(){}.getType();
                listPickups = gson.fromJson(pickups.toString(), listType);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listPickups;
    }
}
