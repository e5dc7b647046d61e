package com.dorromex.traceusmon.Utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.dorromex.traceusmon.persintence.DBHelper;

import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Clase con las constantes relativas a la URLs de los web services de conexión con el servidor
 */
public class Services {
    /** Constantes **/
    // URL RELATIVA PARA CUANDO SE CAMBIA EL BASE_URL
    public static final String RELATIVE_URL = "/admin/services/";

    // URL PARA EL LOGOUT DEL MONITOR
    public static final String LOGOUT = "https://app.backend.example/admin/services/logout";

    // URL PARA OBTENER EL BASE URL DE LA RAIZ DEL APP EN EL SERVIDOR
    public static final String GET_URL_BASE = "https://app.backend.example/admin/services/getBaseURL";

    /**
     * URL Base por defecto del servidor. Se sustituye por el base_url guardado cuando existe
     */
    public static final String URL = "https://app.backend.example/admin/services/";
    // URL PARA OBTENER EL LOGIN DEL MONITOR
    public static final String LOGIN = URL + "loginResponsable";

    // URLs PARA OBTENER LOS DATOS DE UN USUARIO
    public static final String LIST_DETAIL =        URL + "getListDetail";
    public static final String LISTINGS =           URL + "getListings";
    public static final String NOTIFICATIONS_LIST = URL + "getNotifications";
    public static final String SEARCH_CHILDREN =    URL + "searchChildren";
    public static final String REMAINING_TRAVLES =  URL + "getRemainingTravel";

    // URLs PARA OBTENER LOS DATOS DE LA RUTA
    public static final String ROUTE =              URL + "selectRoutev2";
    public static final String BASIC_ROUTE =        URL + "selectBasicRoutev2";

    // URLs PARA OBTENER LOS DATOS BASICOS DE LAS RUTAS DE UN RESPONSABLE
    public static final String ROUTES =             URL + "getRoutesv2";
    public static final String GET_ROUTES_INFO =    URL + "getRoutesInfo";

    // URLs PARA OBTENER INCIDENCIAS
    public static final String INCIDENCES =         URL + "getIncidences";
    public static final String INCIDENCES_CONFIG =  URL + "getIncidencesConfigs";
    public static final String ADD_INCIDENCE =      URL + "addIncidence";
    public static final String CANCEL_INCIDENCE =   URL + "cancelIncidence";
    public static final String TUTORS_CALL_INFO =   URL + "tutors_call_info";
    public static final String SEND_BUS_PLATE =     URL + "setBusPlate";
    public static final String SEND_BUS_DRIVER_NAME=URL + "setBusDriverName";

    // URLs PARA OBTENER LA CONFIGURACION
    public static final String GET_CONFIGURATION =  URL + "getConfiguration";

    // URLs PARA OBTENER EL LISTADO DE LOS PASAJEROS
    public static final String CLOSE_LIST =         URL + "closeList";
    public static final String GET_CATEGORIES =     URL + "getCategories";

    // URLs PARA ACTUALIZAR USUARIOS, RUTAS Y PARADAS
    public static final String UPDATE_USER_LIST  =   URL + "updateUserList";
    public static final String UPDATE_ROUTE   =      URL + "updateRoutev2";
    public static final String UPDATE_STOP  =        URL + "updateStopsv2";
    public static final String ADD_TRAVELLERS =      URL + "addTravellers";

    // URLs PARA REALIZAR LLAMADAS
    public static final String MAKE_CALL = URL + "make_call";

    // URLs PARA EL PANEL DE INFORMACION DEL MONITOR
    public static final String PANEL_INFO = URL + "panel_info";

    // URLs PARA ESTABLECER EL ESTADO DEL RETRASO DE LA RUTA
    public static final String UPDATE_DELAY = URL + "delayedRoute";

    // URLs PARA ENVIAR NOTIFICACIONES PERSONALIZADAS
    public static final String CUSTOM_NOTIFICATION = URL + "sendNotification";

    // URLs PARA OBTENER LAS AUSENCIAS REALIZADAS POR LOS PASAJEROS
    public static final String GET_ROUTE_ABSENCES = URL + "getRouteAbsences";

    // URLs PARA ESTABLECER LAS AUSENCIAS DEL PASAJEROS
    public static final String ADD_ABSENSES = URL + "addAbsence";

    // URLs PARA ACTUALIZAR LA UBICACION DEL GPS
    public static final String UPDATE_LOCATION = URL + "updateLocation";
    public static final String UPDATE_STOP_LOCATION = URL + "setStopLocation";
    public static final String UPDATE_USER_STOP = URL + "updateUserStop";

    // URLs PARA ESTABLECER LA SIGUIENTE PARADA Y LA HORA DE FIN
    public static final String SET_NEXT_STOP_IN_TRAVEL = URL + "setNextStopInTravel";
    public static final String SET_FINISH_TIME = URL + "setFinishTime";

    // URLs PARA OBTENER EL LISTADO DE ENCUESTAS PENDIENTES
    public static final String PENDING_SURVEYS = URL + "pending_surveys";
    public static final String SURVEY_ANSWERS = URL + "survey_answers";

    // URL PARA VERIFICAR LA IDENTIDAD DEL PASAJERO
    public static final String VERIFY_TRAVELLER_REF = URL + "verifyTravellerRef";
    public static final String VERIFY_TRAVELLER_FACE = URL + "verifyTravellerFace";

    // URLs PARA SOLICITAR RECOGIDA POR FAMILIARES (Incidencias)
    public static final String ADD_PICKUP_REQUEST = URL + "addResponsablePickup";
    public static final String PENDING_PICKUP_REQUESTS = URL + "getPendingPickups";

    // URLs PARA AÑADIR EVENTOS EN LAS PARADAS DE LA RUTA
    public static final String ADD_ROUTE_STOP_EVENT = URL + "addRouteStopEvent";
    // URLs PARA BLOQUEAR Y DESBLOQUEAR RUTA
    public static final String LOCK_TRAVEL = URL + "lockTravel";
    public static final String UNLOCK_TRAVEL = URL + "unlockTravel";
    public static final String TRAVEL_LOCKED= URL + "travelLocked";

    // URLs PARA COMPROBAR LA FINALIZACION DE LA RUTA
    public static final String CHECK_FINISH_QR = URL + "check_finish_route";

    /**
     * Prefixed to every text hashed by encryptText, so changing it changes every hash the server
     * compares against.
     */
    private static final String KEY = "KEY_PLACEHOLDER";

    /** Variables **/
    private static final int TIMEOUT = 60000;
    private static String version = null;
    /**
     * Created lazily; prepareURL reads it, so every caller must set it before calling prepareURL.
     */
    private static DBHelper mDb;
    /**
     * One client shared by all callers, so the user agent and timeout set here apply to every
     * request made through it.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * SyncHttpClient runs the request on the calling thread and blocks it until the handler has
     * run.
     */
    private static final AsyncHttpClient clientSync = new SyncHttpClient();

    /**
     * Posts to the URL exactly as given: the saved base_url is not applied and mDb is not touched.
     */
    public static void postFixed(Context context, String url, String params, AsyncHttpResponseHandler responseHandler)
    {
        if (version == null) {
            version = Utils.getVersionNameApp(context);
            client.setUserAgent("Traceus Monitores - Android - " + version);
        }

        // 60000 ms, i.e. 60 s.
        client.setTimeout(TIMEOUT);
        // The body is params encoded as UTF-8 and sent as JSON, so params must not be null.
        client.post(context, url, new ByteArrayEntity(params.getBytes(StandardCharsets.UTF_8)), "application/json", responseHandler);
    }

    public static void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        if (version == null) {
            version = Utils.getVersionNameApp(context);
            client.setUserAgent("Traceus Monitores - Android - " + version);
        }

        client.setTimeout(TIMEOUT);
        if(mDb == null) mDb = new DBHelper(context);
        client.get(context, prepareURL(url), responseHandler);
    }

    public static void post(Context context, String url, String params, AsyncHttpResponseHandler responseHandler) {
	    client.setTimeout(TIMEOUT);
        if (version == null) {
            version = Utils.getVersionNameApp(context);
            client.setUserAgent("Traceus Monitores - Android - " + version);
        }
        if(mDb == null) mDb = new DBHelper(context);

        String url_prepared = prepareURL(url);
        ByteArrayEntity entity = new ByteArrayEntity(params.getBytes(StandardCharsets.UTF_8));
        client.post(context, url_prepared, entity, "application/json", responseHandler);
    }

    public static String getBaseURL(Context context, String url) {
        if (mDb == null) mDb = new DBHelper(context);
        url = prepareURL(url);
		return url.replaceAll("http://", "https://");
	}

    public static void postSync(Context context, String url, String params, AsyncHttpResponseHandler responseHandler) {
        clientSync.setTimeout(TIMEOUT);
        if (version == null) {
            version = Utils.getVersionNameApp(context);
            // The user agent is set on the shared async client, even though this method posts
            // through clientSync.
            client.setUserAgent("Traceus Monitores - Android - " + version);
        }
        if(mDb == null) mDb = new DBHelper(context);
        url = prepareURL(url);
        ByteArrayEntity entity = new ByteArrayEntity(params.getBytes(StandardCharsets.UTF_8));
        clientSync.post(context, url, entity, "application/json", responseHandler);
    }

    /**
     * Precondition: mDb must not be null.
     */
    private static String prepareURL(String url) {
        String base_url = mDb.getObject("base_url");
        // Sustituye el host por defecto por el base_url guardado, si lo hay
        if (base_url != null && !base_url.equals("false")) {
            url = url.replace(URL.replace(RELATIVE_URL, ""), base_url);
        }
        return url;
    }

    /**
     * Returns SHA-1 of KEY + text as 40 lowercase hex characters.
     */
    public static String encryptText(String text) {
        String textToEncrypt = KEY + text;
        return getSHA1(textToEncrypt);
    }

    public static String getSHA1(String texto) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so hashes of non-ASCII text depend on
            // it.
            byte[] digest = crypt.digest(texto.getBytes());
            // Signum 1 reads the digest as positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x00 yields 38 characters.
            BigInteger bigInt = new BigInteger(1,digest);
            sha1 = bigInt.toString(16);

            // Pads back to the full 40 hex digits of a 160-bit digest.
            while (sha1.length() < 40 ) {
                sha1 = "0"+sha1;
            }
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sha1;
    }
}
