/*
 * Stand-in for the app's backend (the "admin/services" web services), written from the app's callers
 * (Utils/ParamsJson builds the requests, Utils/ParserJson and the screens read the replies). It is not
 * the real service.
 *
 * - HTTPS on 127.0.0.1:443 (com.sun.net.httpserver), certificate from -Dstandin.keystore (PKCS12,
 *   password changeit), data from -Dstandin.seed (default stubs/backend/seed.json). All state lives in
 *   memory; reset() puts it back to the seed.
 * - POST /admin/services/<name>: the body is read raw as JSON whatever its Content-Type. Every answer is
 *   HTTP 200 with {"status":1|0,"msg":...,"response":...}; errors go through status 0 and msg. Every
 *   request must carry timestamp + key (SHA-1 of the app key + timestamp, as Services.encryptText does);
 *   all but getBaseURL, loginResponsable and panel_info need a session_id issued by loginResponsable.
 * - Answers are built from the state and the request: route calls keep one travel per route (created on
 *   first activation) with its state, plate, stop dates, per-stop traveller marks, lock, next stop, stop
 *   events, GPS points and empty-km figures, and answer with the whole route as ParserJson.parserRoute
 *   reads it.
 * - GET /fotos/<ref>.jpg serves each traveller's photo, /fotos/autorizado-<id>.jpg each authorised person's:
 *   a plain square of their colour from the seed. verifyTravellerFace recognises a face by the decoded
 *   JPEG's average colour, matched against the travellers' colours (nearest one within a small distance);
 *   anything else is "not recognised".
 * - Accessors for tests return copies: route(), travel(), sessions(), incidences(), absences(),
 *   pickups(), surveyAnswers(), locations(), listing(); resolvePickup() decides a pickup request;
 *   platformConfig() is the live configuration,
 *   routeOptions() a route's live options, modulesConfig() and panel() the live modules and panel;
 *   minimumAppVersion() sets the oldest app version served.
 * - Requests whose numeric "version" is below the seed's version_minima_app get status -2 (update the app).
 * - A monitor with demo_hasta is a demo account: getRoutesv2 carries that date as demo_date.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

    private static final String SERVICES = "/admin/services/";
    private static final String SERVER_PROPERTY = "standin.server";
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Largest RGB distance between a photo's average colour and a traveller's colour still recognised. */
    private static final double FACE_DISTANCE = 60;

    private static BackendStandIn instance;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, BiFunction<JsonObject, Sesion, JsonObject>> actions = new HashMap<>();

    // State (reset() rebuilds all of it)
    private Semilla datos;
    private Map<String, Sesion> sesiones;
    private Map<String, Viaje> viajes;
    private Map<Integer, String> viajeActual;
    private JsonArray ausencias;
    private JsonArray respuestas;
    private JsonArray ubicaciones;
    private int siguienteViaje;

    public static synchronized BackendStandIn start() {
        if (instance == null) {
            BackendStandIn b = new BackendStandIn();
            b.reset();
            instance = b;
        }
        instance.listen();
        return instance;
    }

    public static void main(String[] args) {
        start();
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    private BackendStandIn() {
        actions.put("getBaseURL", this::getBaseUrl);
        actions.put("loginResponsable", this::login);
        actions.put("logout", this::logout);
        actions.put("panel_info", this::panelInfo);
        actions.put("getConfiguration", (q, s) -> ok(datos.configuracion.deepCopy()));
        actions.put("getRoutesv2", this::routes);
        actions.put("getListings", this::listings);
        actions.put("travelLocked", this::travelLocked);
        actions.put("lockTravel", (q, s) -> lock(q, s, true));
        actions.put("unlockTravel", (q, s) -> lock(q, s, false));
        actions.put("selectRoutev2", this::selectRoute);
        actions.put("selectBasicRoutev2", this::selectRoute);
        actions.put("updateRoutev2", this::updateRoute);
        actions.put("updateStopsv2", this::updateStops);
        actions.put("updateUserStop", this::updateUserStop);
        actions.put("getRemainingTravel", this::remainingStops);
        actions.put("setNextStopInTravel", this::nextStop);
        actions.put("setBusPlate", this::busPlate);
        actions.put("setStopLocation", this::stopLocation);
        actions.put("addRouteStopEvent", this::stopEvent);
        actions.put("setFinishTime", this::finishTime);
        actions.put("check_finish_route", this::checkFinish);
        actions.put("updateLocation", this::updateLocation);
        actions.put("verifyTravellerRef", this::verifyRef);
        actions.put("verifyTravellerFace", this::verifyFace);
        actions.put("searchChildren", this::searchChildren);
        actions.put("addTravellers", this::addTravellers);
        actions.put("make_call", this::makeCall);
        actions.put("pending_surveys", this::pendingSurveys);
        actions.put("survey_answers", this::surveyAnswers);
        actions.put("getCategories", (q, s) -> ok(gson.toJsonTree(datos.categorias_ausencia)));
        actions.put("getRoutesInfo", this::routesInfo);
        actions.put("addAbsence", this::addAbsence);
        actions.put("getIncidencesConfigs", this::incidenceConfigs);
        actions.put("getIncidences", (q, s) -> ok(incidencesOf(s, routeOrNull(q, s))));
        actions.put("addIncidence", this::addIncidence);
        actions.put("cancelIncidence", this::cancelIncidence);
        actions.put("getNotifications", (q, s) -> ok(gson.toJsonTree(datos.notificaciones)));
        actions.put("getPendingPickups", this::pendingPickups);
        actions.put("addResponsablePickup", this::addPickup);
        actions.put("students", this::students);
        actions.put("getListDetail", (q, s) -> ok(listingJson(listado(q, s), true)));
        actions.put("updateUserList", this::updateUserList);
        actions.put("closeList", this::closeList);
    }

    // ------------------------------------------------------------------ accessors for tests

    /** State back to the seed file: routes, travels, sessions and everything recorded are dropped. */
    public synchronized void reset() {
        String path = System.getProperty("standin.seed", "stubs/backend/seed.json");
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            datos = gson.fromJson(in, Semilla.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed " + path, e);
        }
        sesiones = new LinkedHashMap<>();
        viajes = new LinkedHashMap<>();
        viajeActual = new HashMap<>();
        ausencias = new JsonArray();
        respuestas = new JsonArray();
        ubicaciones = new JsonArray();
        siguienteViaje = 5001;
    }

    /** The route as selectRoutev2 would answer it now (its current travel, if any). */
    public synchronized JsonObject route(int routeId) {
        Ruta r = rutaPorId(routeId);
        return r == null ? null : rutaJson(r, actual(r), true);
    }

    /** Copy of the route's current travel (see Viaje for the fields), or null before its first activation. */
    public synchronized JsonObject travel(int routeId) {
        Ruta r = rutaPorId(routeId);
        Viaje v = r == null ? null : actual(r);
        return v == null ? null : gson.toJsonTree(v).getAsJsonObject();
    }

    /** Open sessions: session_id, usuario, device_id, token. */
    public synchronized JsonArray sessions() {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Sesion> e : sesiones.entrySet()) {
            JsonObject o = gson.toJsonTree(e.getValue()).getAsJsonObject();
            o.addProperty("session_id", e.getKey());
            a.add(o);
        }
        return a;
    }

    /** Every incidence, as getIncidences answers them. */
    public synchronized JsonArray incidences() {
        JsonArray a = new JsonArray();
        for (Incidencia i : datos.incidencias) a.add(incidenceJson(i));
        return a;
    }

    /** Absences recorded by addAbsence, as sent (child_id, motive, date, date_to, all_day, categories). */
    public synchronized JsonArray absences() {
        return ausencias.deepCopy();
    }

    /** Pickup requests, as getPendingPickups answers them (newest first). */
    public synchronized JsonArray pickups() {
        JsonArray a = new JsonArray();
        for (Recogida r : datos.recogidas) a.add(pickupJson(r));
        return a;
    }

    /** Resolves a pickup request as the school would: status 1 approved / 2 denied (0 back to pending), by teacher. */
    public synchronized void resolvePickup(String requestId, int status, String teacher) {
        for (Recogida r : datos.recogidas) {
            if (r.id.equals(requestId)) {
                r.estado = status;
                r.docente = status == 0 ? "" : teacher;
                r.fecha_resolucion = status == 0 ? "" : ahora();
            }
        }
    }

    /** Survey answers recorded: route_id, travel_id, survey_id, question_id, answer, date. */
    public synchronized JsonArray surveyAnswers() {
        return respuestas.deepCopy();
    }

    /** Every point posted to updateLocation, as sent. */
    public synchronized JsonArray locations() {
        return ubicaciones.deepCopy();
    }

    /** A listing as getListDetail answers it (id, name, state, children with their state). */
    public synchronized JsonObject listing(int listId) {
        for (Listado l : datos.listados) if (l.id == listId) return listingJson(l, true);
        return null;
    }

    /** The live platform_config that getConfiguration answers: tests may change flags (reset() restores). */
    public synchronized JsonObject platformConfig() {
        return datos.configuracion.getAsJsonObject("platform_config");
    }

    /** The live modules_config that getConfiguration answers (routechange_config, pickup_config, lista_config, ...). */
    public synchronized JsonObject modulesConfig() {
        return datos.configuracion.getAsJsonObject("modules_config");
    }

    /** The live information panel that panel_info answers (solo_con_sesion: only to logged-in monitors). */
    public synchronized JsonObject panel() {
        return datos.panel;
    }

    /** Requests from apps older than this version get status -2 until reset(). */
    public synchronized void minimumAppVersion(int version) {
        datos.version_minima_app = version;
    }

    /** The live options of a route (transport_type, add_traveller_enabled, ...): tests may change them (reset() restores). */
    public synchronized JsonObject routeOptions(int routeId) {
        return rutaPorId(routeId).opciones;
    }

    // ------------------------------------------------------------------ HTTP

    /**
     * Serves this instance on port 443 of the address the hosts file gives app.backend.example (127.0.0.1). Each Robolectric sandbox (e.g. a test class in another graphics
     * mode) loads its own copy of this class, so the one server is kept JVM-wide in the system properties and
     * answers for the instance of the sandbox that started it last.
     */
    private void listen() {
        HttpsServer running = (HttpsServer) System.getProperties().get(SERVER_PROPERTY);
        if (running != null) {
            running.removeContext("/");
            running.createContext("/", this::handle);
            return;
        }
        String keystore = System.getProperty("standin.keystore", "target/tls/server.p12");
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            // Default providers only: asking for "SunJSSE" by name breaks TLS while Conscrypt is first.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.backend.example"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.getProperties().put(SERVER_PROPERTY, server);
        } catch (Exception e) {
            throw new IllegalStateException("Backend stand-in cannot listen on 127.0.0.1:443", e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/fotos/")) {
                byte[] photo = photo(path.substring("/fotos/".length()));
                if (photo == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    send(ex, "image/jpeg", photo);
                }
                return;
            }
            String name = path.startsWith(SERVICES) ? path.substring(SERVICES.length()) : path;
            JsonObject reply = answer(name, new String(body, StandardCharsets.UTF_8));
            send(ex, "application/json; charset=utf-8", ascii(gson.toJson(reply)).getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // no kept-alive connections: a pooled one that the client shuts down meanwhile fails its next request
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String name, String body) {
        try {
            BiFunction<JsonObject, Sesion, JsonObject> action = actions.get(name);
            if (action == null) throw new Fallo("Servicio desconocido: " + name);
            JsonObject q;
            try {
                q = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fallo("Petición no válida");
            }
            String timestamp = str(q, "timestamp", "");
            if (timestamp.isEmpty() || !sha1(datos.clave_app + timestamp).equalsIgnoreCase(str(q, "key", ""))) {
                throw new Fallo("Petición no autorizada");
            }
            String version = str(q, "version", "");
            if (version.matches("\\d+") && Integer.parseInt(version) < datos.version_minima_app) {
                JsonObject update = error("Hay una versión nueva de la aplicación. Actualízala para continuar.");
                update.addProperty("status", -2);
                return update;
            }
            Sesion s = sesiones.get(str(q, "session_id", ""));
            boolean open = name.equals("getBaseURL") || name.equals("loginResponsable") || name.equals("panel_info");
            if (s == null && !open) throw new Fallo("Sesión no válida. Vuelve a iniciar sesión.");
            return action.apply(q, s);
        } catch (Fallo f) {
            return error(f.getMessage());
        } catch (RuntimeException e) {
            // A body of the wrong shape (e.g. an object where a list goes): still a JSON answer.
            e.printStackTrace();
            return error("Petición no válida: " + e);
        }
    }

    // ------------------------------------------------------------------ session, configuration, home

    private JsonObject getBaseUrl(JsonObject q, Sesion s) {
        if (monitorPorUsuario(str(q, "username")) == null) throw new Fallo("El usuario no existe");
        JsonObject style = new JsonObject();
        style.addProperty("logo", "");
        style.addProperty("main_color", datos.color_principal);
        JsonObject r = new JsonObject();
        r.addProperty("base_url", datos.origen);
        r.add("style", style);
        JsonObject o = ok(r);
        o.addProperty("version", datos.version);
        return o;
    }

    private JsonObject login(JsonObject q, Sesion s) {
        Monitor m = monitorPorUsuario(str(q, "username"));
        if (m == null || !sha1(datos.clave_app + m.clave).equalsIgnoreCase(str(q, "password"))) {
            throw new Fallo("Usuario o contraseña incorrectos");
        }
        Sesion nueva = new Sesion();
        nueva.monitor = m.id;
        nueva.usuario = m.usuario;
        nueva.device_id = str(q, "device_id", "");
        nueva.token = str(q, "token", "");
        String id = UUID.randomUUID().toString().replace("-", "");
        sesiones.put(id, nueva);
        JsonObject r = new JsonObject();
        r.addProperty("session_id", id);
        return ok(r);
    }

    private JsonObject logout(JsonObject q, Sesion s) {
        sesiones.remove(str(q, "session_id"));
        return okMsg("Sesión cerrada");
    }

    private JsonObject panelInfo(JsonObject q, Sesion s) {
        JsonObject panel = datos.panel.deepCopy();
        JsonElement soloConSesion = panel.remove("solo_con_sesion");
        if (soloConSesion != null && soloConSesion.getAsBoolean() && (s == null || !bool(q, "logged"))) {
            throw new Fallo("No hay avisos");
        }
        panel.addProperty("app_name", str(q, "app_name", ""));
        JsonObject r = new JsonObject();
        r.add("AppsPanelInfo", panel);
        return ok(r);
    }

    private JsonObject routes(JsonObject q, Sesion s) {
        JsonArray list = new JsonArray();
        for (Ruta r : rutasDe(s)) list.add(routeItem(r, actual(r)));
        JsonObject o = new JsonObject();
        o.add("routes", list);
        if (monitor(s).demo_hasta != null) o.addProperty("demo_date", monitor(s).demo_hasta);
        return ok(o);
    }

    private JsonObject listings(JsonObject q, Sesion s) {
        JsonArray list = new JsonArray();
        for (Listado l : datos.listados) {
            if (monitor(s).listados.contains(l.id)) list.add(listingJson(l, false));
        }
        JsonObject o = new JsonObject();
        o.add("listings", list);
        return ok(o);
    }

    // ------------------------------------------------------------------ travel lock and route detail

    private JsonObject travelLocked(JsonObject q, Sesion s) {
        Viaje v = actual(ruta(s, num(q, "route_id")));
        JsonObject o = ok(null);
        o.addProperty("response", v != null && v.bloqueo != null && !v.bloqueo.equals(str(q, "device_id", "")));
        return o;
    }

    private JsonObject lock(JsonObject q, Sesion s, boolean lock) {
        Viaje v = viaje(s, q);
        String device = str(q, "device_id");
        if (v.bloqueo != null && !v.bloqueo.equals(device)) throw new Fallo("El viaje está bloqueado por otro dispositivo");
        v.bloqueo = lock ? device : null;
        return okMsg(lock ? "Viaje bloqueado" : "Viaje desbloqueado");
    }

    private JsonObject selectRoute(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        Viaje v = q.has("travel_id") ? viajeDeRuta(s, q, r) : actual(r);
        return ok(rutaJson(r, v, bool(q, "include_empty_stops")));
    }

    private JsonObject updateRoute(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        Viaje v = q.has("travel_id") ? viajeDeRuta(s, q, r) : actual(r);
        int from = v == null ? 0 : v.estado;
        int to = num(q, "state");
        if (!((from == 0 && to == 1) || (from == 1 && to == 0) || (from == 1 && to == 2))) {
            throw new Fallo("La ruta no puede pasar del estado " + from + " al " + to);
        }
        if (to == 1) {
            boolean varias = platformConfig().has("allow_multiple_active_routes")
                    && platformConfig().get("allow_multiple_active_routes").getAsBoolean();
            for (Ruta otra : rutasDe(s)) {
                Viaje w = actual(otra);
                if (otra != r && w != null && w.estado == 1 && !varias) {
                    throw new Fallo("Ya hay otra ruta activa: " + otra.nombre + ". Finalízala antes de iniciar esta.");
                }
            }
            if (v == null) v = nuevoViaje(r, str(q, "travel_date", LocalDate.now().toString()));
        }
        v.estado = to;
        return ok(rutaJson(r, v, false));
    }

    private JsonObject updateStops(JsonObject q, Sesion s) {
        Viaje v = viajeActivo(s, q);
        Ruta r = rutaPorId(v.ruta);
        JsonArray stops = q.has("stops") ? q.getAsJsonArray("stops") : new JsonArray();
        // Checked whole before anything is applied.
        for (JsonElement e : stops) {
            JsonObject st = e.getAsJsonObject();
            Parada p = parada(r, num(st, "stop_id"));
            for (JsonElement c : arr(st, "children")) {
                int id = num(c.getAsJsonObject(), "id");
                int state = num(c.getAsJsonObject(), "state");
                if (!enParada(v, p, id)) throw new Fallo("El viajero " + id + " no está en la parada " + p.nombre);
                if (state < 0 || state > 3) throw new Fallo("Estado de viajero no válido: " + state);
            }
        }
        for (JsonElement e : stops) {
            JsonObject st = e.getAsJsonObject();
            Parada p = parada(r, num(st, "stop_id"));
            for (JsonElement c : arr(st, "children")) {
                JsonObject child = c.getAsJsonObject();
                Marca m = v.marcas.computeIfAbsent(p.id + ":" + num(child, "id"), k -> new Marca());
                m.estado = num(child, "state");
                m.anotaciones = str(child, "annotations", "");
                m.fecha = str(child, "date", "");
                if (child.has("latitude") && child.has("longitude")) {
                    m.latitud = dbl(child, "latitude");
                    m.longitud = dbl(child, "longitude");
                }
            }
            EstadoParada ep = v.paradas.computeIfAbsent(p.id, k -> new EstadoParada());
            if (st.has("num_travellers")) ep.viajeros = num(st, "num_travellers");
            // A stop is done once none of its travellers is left unmarked (state 2).
            boolean pendientes = false;
            for (Asignacion a : v.asignaciones) {
                if (a.parada == p.id || a.parada_org == p.id) {
                    Marca m = v.marcas.get(p.id + ":" + a.viajero);
                    pendientes |= m == null || m.estado == 2;
                }
            }
            if (!pendientes) {
                String fecha = str(st, "date", "");
                ep.fecha = fecha.isEmpty() ? ahora() : fecha;
            }
        }
        return ok(rutaJson(r, v, false));
    }

    private JsonObject updateUserStop(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        Viaje v = viajeDeRuta(s, q, r);
        if (v.estado != 1) throw new Fallo("La ruta no está activa");
        Viajero vj = viajero(num(q, "alumno_id"));
        Parada p = parada(r, num(q, "stop_id"));
        int org = q.has("organizational_stop_id") ? num(q, "organizational_stop_id") : -1;
        if (org != -1 && parada(r, org).tipo != 1) throw new Fallo("La parada " + org + " no es de organización");
        v.asignaciones.removeIf(a -> a.viajero == vj.id);
        Asignacion nueva = new Asignacion(vj.id, p.id, org);
        nueva.route_change_refs = q.has("route_change_refs") ? str(q, "route_change_refs") : null;
        v.asignaciones.add(nueva);
        return ok(rutaJson(r, v, false));
    }

    private JsonObject remainingStops(JsonObject q, Sesion s) {
        Viaje v = viajeOActivo(s, q);
        JsonArray list = new JsonArray();
        for (Parada p : rutaPorId(v.ruta).paradas) {
            EstadoParada ep = v.paradas.get(p.id);
            if (ep != null && !ep.fecha.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.nombre);
            o.addProperty("type", p.tipo);
            if (!p.sin_ubicacion) {
                o.addProperty("latitude", p.lat);
                o.addProperty("longitude", p.lng);
            }
            list.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("remaining_stops", list);
        return ok(r);
    }

    private JsonObject nextStop(JsonObject q, Sesion s) {
        Viaje v = viajeOActivo(s, q);
        v.siguiente = parada(rutaPorId(v.ruta), num(q, "stop_id")).id;
        return okMsg("Siguiente parada guardada");
    }

    private JsonObject busPlate(JsonObject q, Sesion s) {
        Viaje v = viaje(s, q);
        String plate = str(q, "bus_plate", "").trim();
        v.matricula = plate.isEmpty() ? rutaPorId(v.ruta).matricula : plate;
        v.conductor = str(q, "driver_name", "").trim();
        return okMsg("Matrícula actualizada");
    }

    private JsonObject stopLocation(JsonObject q, Sesion s) {
        int id = num(q, "stop_id");
        for (Ruta r : rutasDe(s)) {
            for (Parada p : r.paradas) {
                if (p.id == id) {
                    p.lat = dbl(q, "latitude");
                    p.lng = dbl(q, "longitude");
                    p.sin_ubicacion = false;
                    return okMsg("Ubicación de la parada " + p.nombre + " guardada");
                }
            }
        }
        throw new Fallo("Parada no encontrada");
    }

    private JsonObject stopEvent(JsonObject q, Sesion s) {
        Viaje v = viaje(s, q);
        Parada p = parada(rutaPorId(v.ruta), num(q, "stop_id"));
        int action = num(q, "action");
        if (action != 0 && action != 1) throw new Fallo("Acción no válida");
        JsonObject e = new JsonObject();
        e.addProperty("stop_id", p.id);
        e.addProperty("action", action);
        e.addProperty("latitude", dbl(q, "latitude"));
        e.addProperty("longitude", dbl(q, "longitude"));
        e.addProperty("date", ahora());
        v.eventos.add(e);
        JsonObject o = okMsg("ok");
        o.addProperty("message", (action == 0 ? "Entrada en " : "Salida de ") + p.nombre + " registrada");
        return o;
    }

    private JsonObject finishTime(JsonObject q, Sesion s) {
        Viaje v = viaje(s, q);
        int time = num(q, "time");
        double distance = dbl(q, "distance");
        if (time < 0 || distance < 0) throw new Fallo("Tiempo o distancia no válidos");
        v.km_vacio = new JsonObject();
        v.km_vacio.addProperty("time", time);
        v.km_vacio.addProperty("distance", distance);
        return okMsg("Kilómetros en vacío guardados");
    }

    private JsonObject checkFinish(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        Viaje v = viajeDeRuta(s, q, r);
        if (v.estado != 1) throw new Fallo("La ruta no está activa");
        if (!r.codigo_cierre.equals(str(q, "qr_code", ""))) throw new Fallo("El código QR no corresponde a esta ruta");
        v.estado = 2;
        return ok(rutaJson(r, v, false));
    }

    private JsonObject updateLocation(JsonObject q, Sesion s) {
        JsonObject point = new JsonObject();
        for (String k : new String[]{"travel_id", "latitude", "longitude", "velocity", "location_date", "loc_update_error"}) {
            if (q.has(k)) point.add(k, q.get(k));
        }
        ubicaciones.add(point);
        Viaje v = viajes.get(str(q, "travel_id", ""));
        if (v != null && rutasDe(s).contains(rutaPorId(v.ruta))) v.gps.add(point.deepCopy());
        return okMsg("Ubicación recibida");
    }

    // ------------------------------------------------------------------ travellers, scanning, calls

    private JsonObject verifyRef(JsonObject q, Sesion s) {
        String ref = str(q, "ref", "");
        for (Viajero vj : datos.viajeros) {
            if (ref.equals(vj.ref)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", vj.id);
                o.addProperty("name", vj.nombre);
                o.addProperty("ref", vj.ref);
                if (bool(q, "route_change_refs")) {
                    // Asked by routes that take travellers from other routes: the refs of the routes he belongs to.
                    List<String> refs = new ArrayList<>();
                    for (Ruta r : rutasDe(s)) {
                        Viaje v = actual(r);
                        for (Asignacion a : v != null ? v.asignaciones : r.viajeros) {
                            if (a.viajero == vj.id && !refs.contains(r.ref)) refs.add(r.ref);
                        }
                    }
                    o.addProperty("route_change_refs", String.join(",", refs));
                }
                return ok(o);
            }
        }
        throw new Fallo("El código " + ref + " no corresponde a ningún viajero");
    }

    private JsonObject verifyFace(JsonObject q, Sesion s) {
        int[] media;
        try {
            byte[] jpeg = Base64.getMimeDecoder().decode(str(q, "img_b64"));
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
            if (img == null) throw new Fallo("No se ha podido leer la imagen");
            long[] sum = new long[3];
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int rgb = img.getRGB(x, y);
                    sum[0] += (rgb >> 16) & 0xff;
                    sum[1] += (rgb >> 8) & 0xff;
                    sum[2] += rgb & 0xff;
                }
            }
            long n = (long) img.getWidth() * img.getHeight();
            media = new int[]{(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
        } catch (IOException | IllegalArgumentException e) {
            throw new Fallo("No se ha podido leer la imagen");
        }
        Viajero mejor = null;
        double distancia = FACE_DISTANCE;
        for (Viajero vj : datos.viajeros) {
            if (vj.color_foto == null) continue;
            int c = Integer.parseInt(vj.color_foto.substring(1), 16);
            double d = Math.sqrt(Math.pow(media[0] - ((c >> 16) & 0xff), 2) + Math.pow(media[1] - ((c >> 8) & 0xff), 2)
                    + Math.pow(media[2] - (c & 0xff), 2));
            if (d <= distancia) {
                distancia = d;
                mejor = vj;
            }
        }
        if (mejor == null) throw new Fallo("No ha sido posible reconocer al viajero");
        JsonObject o = new JsonObject();
        o.addProperty("alum_id", mejor.ref);
        return ok(o);
    }

    private JsonObject searchChildren(JsonObject q, Sesion s) {
        ruta(s, num(q, "route_id"));
        String query = normal(str(q, "query", "").trim());
        if (!bool(q, "late_bus") && query.length() < 3) throw new Fallo("Escribe al menos 3 letras para buscar");
        JsonArray children = new JsonArray();
        for (Viajero vj : datos.viajeros) {
            if (normal(vj.nombre).contains(query) || normal(vj.ref).contains(query)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", vj.id);
                o.addProperty("name", vj.nombre);
                o.addProperty("ref", vj.ref);
                children.add(o);
            }
        }
        JsonObject r = new JsonObject();
        r.add("children", children);
        return ok(r);
    }

    private JsonObject addTravellers(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        List<Asignacion> nuevas = new ArrayList<>();
        for (JsonElement e : arr(q, "stops")) {
            for (JsonElement c : arr(e.getAsJsonObject(), "children")) {
                JsonObject child = c.getAsJsonObject();
                Viajero vj = viajero(num(child, "user_id"));
                Parada p = parada(r, num(child, "stop_id"));
                int org = num(child, "organizational_stop_id");
                if (org != -1 && parada(r, org).tipo != 1) throw new Fallo("La parada " + org + " no es de organización");
                nuevas.add(new Asignacion(vj.id, p.id, org));
            }
        }
        if (nuevas.isEmpty()) throw new Fallo("No hay viajeros que añadir");
        Viaje v = actual(r);
        for (Asignacion a : nuevas) {
            r.viajeros.removeIf(b -> b.viajero == a.viajero);
            r.viajeros.add(a);
            if (v != null && v.estado != 2) {
                v.asignaciones.removeIf(b -> b.viajero == a.viajero);
                v.asignaciones.add(new Asignacion(a.viajero, a.parada, a.parada_org));
            }
        }
        return okMsg(nuevas.size() == 1 ? "Se ha añadido 1 viajero a la ruta" : "Se han añadido " + nuevas.size() + " viajeros a la ruta");
    }

    private JsonObject makeCall(JsonObject q, Sesion s) {
        Viaje v = viaje(s, q);
        Viajero vj = viajero(num(q, "child_id"));
        int tutorId = num(q, "tutor_id");
        for (Tutor t : vj.tutores) {
            if (t.id == tutorId) {
                if (!v.llamadas.contains(tutorId)) v.llamadas.add(tutorId);
                return okMsg("Locución enviada a " + t.nombre);
            }
        }
        throw new Fallo("El tutor no corresponde al viajero");
    }

    // ------------------------------------------------------------------ surveys

    private JsonObject pendingSurveys(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        Viaje v = actual(r);
        JsonArray items = new JsonArray();
        for (Encuesta e : datos.encuestas) {
            if (v == null || !e.rutas.contains(r.id) || contestada(e.id, v.id)) continue;
            JsonObject survey = new JsonObject();
            survey.addProperty("id", e.id);
            survey.addProperty("name", e.nombre);
            survey.addProperty("description", e.descripcion);
            JsonArray questions = new JsonArray();
            for (Pregunta p : e.preguntas) {
                JsonObject o = new JsonObject();
                o.addProperty("id", p.id);
                o.addProperty("question", p.texto);
                o.addProperty("type", p.tipo);
                o.addProperty("survey_id", e.id);
                questions.add(o);
            }
            JsonObject item = new JsonObject();
            item.add("survey", survey);
            item.add("questions", questions);
            items.add(item);
        }
        if (items.size() == 0) throw new Fallo("No hay encuestas pendientes");
        return ok(items);
    }

    private boolean contestada(int encuesta, String travelId) {
        for (JsonElement e : respuestas) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("survey_id").getAsInt() == encuesta && travelId.equals(a.get("travel_id").getAsString())) return true;
        }
        return false;
    }

    private JsonObject surveyAnswers(JsonObject q, Sesion s) {
        Ruta r = ruta(s, num(q, "route_id"));
        String travelId = viajeDeRuta(s, q, r).id;
        JsonArray nuevas = new JsonArray();
        for (JsonElement e : arr(q, "answers")) {
            JsonObject a = e.getAsJsonObject();
            int encuesta = num(a, "survey_id");
            int pregunta = num(a, "question_id");
            boolean existe = false;
            for (Encuesta en : datos.encuestas) {
                if (en.id == encuesta) for (Pregunta p : en.preguntas) existe |= p.id == pregunta;
            }
            if (!existe) throw new Fallo("La pregunta " + pregunta + " no pertenece a la encuesta " + encuesta);
            JsonObject o = new JsonObject();
            o.addProperty("route_id", r.id);
            o.addProperty("travel_id", travelId);
            o.addProperty("survey_id", encuesta);
            o.addProperty("question_id", pregunta);
            o.addProperty("answer", num(a, "answer"));
            o.addProperty("date", str(a, "date", ahora()));
            nuevas.add(o);
        }
        if (nuevas.size() == 0) throw new Fallo("No hay respuestas");
        respuestas.addAll(nuevas);
        return okMsg("Gracias por responder la encuesta");
    }

    // ------------------------------------------------------------------ absences

    private JsonObject routesInfo(JsonObject q, Sesion s) {
        Viajero vj = viajero(num(q, "child_id"));
        JsonArray list = new JsonArray();
        for (Ruta r : rutasDe(s)) {
            for (Asignacion a : r.viajeros) {
                if (a.viajero != vj.id) continue;
                JsonObject o = new JsonObject();
                o.addProperty("category_id", r.categoria);
                o.addProperty("category_name", r.nombre);
                o.addProperty("category_type", r.tipo == 1);
                list.add(o);
            }
        }
        return ok(list);
    }

    private JsonObject addAbsence(JsonObject q, Sesion s) {
        Viajero vj = viajero(num(q, "child_id"));
        LocalDate desde = fecha(q, "date");
        LocalDate hasta = fecha(q, "date_to");
        if (hasta.isBefore(desde)) throw new Fallo("La fecha final es anterior a la inicial");
        boolean todas = bool(q, "all_day");
        JsonArray categorias = q.has("categories") ? q.getAsJsonArray("categories") : new JsonArray();
        if (!todas && categorias.size() == 0) throw new Fallo("Indica al menos una ruta");
        for (JsonElement c : categorias) {
            boolean existe = false;
            for (Categoria cat : datos.categorias_ausencia) existe |= cat.category_id.equals(c.getAsString());
            if (!existe) throw new Fallo("Categoría desconocida: " + c.getAsString());
        }
        JsonObject a = new JsonObject();
        a.addProperty("child_id", vj.id);
        a.addProperty("motive", str(q, "motive", ""));
        a.addProperty("date", desde.toString());
        a.addProperty("date_to", hasta.toString());
        a.addProperty("all_day", todas);
        a.add("categories", categorias.deepCopy());
        ausencias.add(a);
        return okMsg("Ausencia registrada para " + vj.nombre);
    }

    private boolean ausente(int viajero, Ruta r, String dia) {
        for (JsonElement e : ausencias) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("child_id").getAsInt() != viajero) continue;
            if (dia.compareTo(a.get("date").getAsString()) < 0 || dia.compareTo(a.get("date_to").getAsString()) > 0) continue;
            if (a.get("all_day").getAsBoolean()) return true;
            for (JsonElement c : a.getAsJsonArray("categories")) if (c.getAsString().equals(r.categoria)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ incidences

    private JsonObject incidenceConfigs(JsonObject q, Sesion s) {
        JsonObject o = new JsonObject();
        o.add("incidence_configs", gson.toJsonTree(datos.tipos_incidencia));
        JsonArray options = new JsonArray();
        for (Viajero vj : viajerosDe(s, routeOrNull(q, s))) {
            JsonObject opt = new JsonObject();
            opt.addProperty("type_id", 4);
            opt.addProperty("associated_id", vj.id);
            opt.addProperty("associated_name", vj.nombre);
            options.add(opt);
        }
        o.add("incidence_associated_options", options);
        return ok(o);
    }

    private JsonObject addIncidence(JsonObject q, Sesion s) {
        TipoIncidencia tipo = null;
        int tipoId = num(q, "incidence_config_id");
        for (TipoIncidencia t : datos.tipos_incidencia) if (t.id == tipoId) tipo = t;
        if (tipo == null) throw new Fallo("Tipo de incidencia desconocido");
        Ruta r = routeOrNull(q, s);
        if (r == null && num(q, "route_id") != 0) throw new Fallo("Ruta no encontrada");
        Incidencia i = new Incidencia();
        if (q.has("associated_id")) {
            int asociado = num(q, "associated_id");
            // Only students (type 4) have associated options: the travellers of the route.
            if (tipo.type_id != 4 || viajerosDe(s, r).stream().noneMatch(v -> v.id == asociado)) {
                throw new Fallo("Opción asociada no válida");
            }
            i.asociado = asociado;
        }
        int max = 0;
        for (Incidencia x : datos.incidencias) max = Math.max(max, x.id);
        i.id = max + 1;
        i.tipo_incidencia = tipo.id;
        i.ruta = r == null ? 0 : r.id;
        i.estado = 1;
        String fecha = str(q, "incidence_date", "");
        i.fecha = fecha.isEmpty() ? ahora() : fecha;
        i.comentario = str(q, "comment", "");
        datos.incidencias.add(i);
        return ok(incidencesOf(s, r));
    }

    private JsonObject cancelIncidence(JsonObject q, Sesion s) {
        int id = num(q, "incidence_id");
        for (Incidencia i : datos.incidencias) {
            if (i.id == id && (i.ruta == 0 || rutasDe(s).contains(rutaPorId(i.ruta)))) {
                if (i.estado != 1) throw new Fallo("Solo se pueden cancelar incidencias pendientes");
                i.estado = 3;
                return ok(incidencesOf(s, routeOrNull(q, s)));
            }
        }
        throw new Fallo("Incidencia no encontrada");
    }

    /** {"incidences":[...]} of one route, or of all the monitor's routes when route is null. */
    private JsonObject incidencesOf(Sesion s, Ruta route) {
        JsonArray list = new JsonArray();
        for (Incidencia i : datos.incidencias) {
            boolean suya = i.ruta == 0 || rutasDe(s).contains(rutaPorId(i.ruta));
            if (suya && (route == null || i.ruta == route.id)) list.add(incidenceJson(i));
        }
        JsonObject o = new JsonObject();
        o.add("incidences", list);
        return o;
    }

    private JsonObject incidenceJson(Incidencia i) {
        TipoIncidencia tipo = null;
        for (TipoIncidencia t : datos.tipos_incidencia) if (t.id == i.tipo_incidencia) tipo = t;
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("name", tipo.name);
        o.addProperty("type_id", tipo.type_id);
        o.addProperty("status_id", i.estado);
        o.addProperty("date", i.fecha);
        o.addProperty("comment", i.comentario);
        o.addProperty("route_id", i.ruta);
        if (i.asociado != null) {
            JsonObject opt = new JsonObject();
            opt.addProperty("type_id", tipo.type_id);
            opt.addProperty("associated_id", i.asociado);
            opt.addProperty("associated_name", viajero(i.asociado).nombre);
            o.add("associated_option", opt);
        }
        return o;
    }

    // ------------------------------------------------------------------ pickups

    private JsonObject pendingPickups(JsonObject q, Sesion s) {
        return ok(pickups());
    }

    private JsonObject addPickup(JsonObject q, Sesion s) {
        Viajero vj = viajero(num(q, "child_id"));
        int personId = num(q, "auth_person_id");
        for (Autorizado a : vj.autorizados) {
            if (a.id == personId) {
                Recogida r = new Recogida();
                r.id = String.format(Locale.ROOT, "R-%04d", datos.recogidas.size() + 1);
                r.estado = 0;
                r.fecha = ahora();
                r.fecha_resolucion = "";
                r.viajero = vj.id;
                r.solicitante = a.nombre;
                r.docente = "";
                r.fecha_hecha = "";
                datos.recogidas.add(0, r);
                return okMsg("Solicitud de recogida enviada");
            }
        }
        throw new Fallo("Esa persona no está autorizada para recoger a " + vj.nombre);
    }

    private JsonObject pickupJson(Recogida r) {
        JsonObject o = new JsonObject();
        o.addProperty("request_id", r.id);
        o.addProperty("status", r.estado);
        o.addProperty("request_date", r.fecha);
        o.addProperty("resolution_date", r.fecha_resolucion);
        o.addProperty("traveller_name", viajero(r.viajero).nombre);
        o.addProperty("tutor_name", r.solicitante);
        o.addProperty("teacher", r.docente);
        o.addProperty("done", r.hecha);
        o.addProperty("done_date", r.fecha_hecha);
        return o;
    }

    private JsonObject students(JsonObject q, Sesion s) {
        String query = normal(str(q, "query", "").trim());
        if (query.length() < 3) throw new Fallo("Escribe al menos 3 letras para buscar");
        JsonArray list = new JsonArray();
        for (Viajero vj : datos.viajeros) {
            if (!normal(vj.nombre).contains(query) && !normal(vj.ref).contains(query)) continue;
            JsonObject o = alumnoBasico(vj);
            JsonArray people = new JsonArray();
            for (Autorizado a : vj.autorizados) {
                JsonObject p = new JsonObject();
                p.addProperty("id", a.id);
                p.addProperty("name", a.nombre);
                p.addProperty("dni", a.dni);
                p.addProperty("relation_name", a.parentesco);
                p.addProperty("img", a.color_foto == null ? "" : datos.origen + "/fotos/autorizado-" + a.id + ".jpg");
                people.add(p);
            }
            o.add("authorized_people", people);
            list.add(o);
        }
        return ok(list);
    }

    // ------------------------------------------------------------------ listings

    private Listado listado(JsonObject q, Sesion s) {
        int id = num(q, "list_id");
        for (Listado l : datos.listados) if (l.id == id && monitor(s).listados.contains(id)) return l;
        throw new Fallo("Listado no encontrado");
    }

    private JsonObject listingJson(Listado l, boolean children) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", l.nombre);
        o.addProperty("state", l.estado);
        if (children) {
            JsonArray list = new JsonArray();
            for (Asistente a : l.asistentes) {
                JsonObject c = alumnoBasico(viajero(a.viajero));
                c.addProperty("state", a.estado);
                list.add(c);
            }
            o.add("children", list);
        }
        return o;
    }

    private JsonObject updateUserList(JsonObject q, Sesion s) {
        Listado l = listado(q, s);
        if (l.estado == 2) throw new Fallo("El listado ya está cerrado");
        int id = num(q, "alumno_id");
        int state = num(q, "state");
        if (state < 0 || state > 3) throw new Fallo("Estado no válido: " + state);
        for (Asistente a : l.asistentes) {
            if (a.viajero == id) {
                a.estado = state;
                l.estado = 1;
                return okMsg("Asistencia guardada");
            }
        }
        throw new Fallo("El viajero no está en el listado");
    }

    private JsonObject closeList(JsonObject q, Sesion s) {
        Listado l = listado(q, s);
        if (l.estado == 2) throw new Fallo("El listado ya está cerrado");
        l.estado = 2;
        return okMsg("Listado cerrado");
    }

    // ------------------------------------------------------------------ route shapes

    /** The route as ParserJson.parserRoute reads it. */
    private JsonObject rutaJson(Ruta r, Viaje v, boolean incluirVacias) {
        List<Asignacion> asignaciones = v != null ? v.asignaciones : r.viajeros;
        String dia = v != null ? v.fecha : LocalDate.now().toString();
        boolean soloConteo = r.opciones.get("travellers_disabled").getAsInt() == 1;
        boolean vacias = incluirVacias || soloConteo || r.opciones.get("show_empty_stops").getAsInt() == 1;
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.nombre);
        o.addProperty("ref", r.ref);
        o.addProperty("state", v != null ? v.estado : 0);
        o.addProperty("type", r.tipo);
        if (v != null) o.addProperty("travel_id", v.id);
        o.addProperty("travel_date", dia);
        o.addProperty("default_plate", r.matricula);
        o.addProperty("plate", v != null ? v.matricula : r.matricula);
        o.addProperty("editable_stops", r.paradas_editables);
        o.addProperty("is_editable", r.editable);
        o.addProperty("refresh_rate", r.refresco);
        if (r.selector_paradas) o.addProperty("stops_selector_mode", true);
        for (Map.Entry<String, JsonElement> e : r.opciones.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        int viajeros = viajerosPrevistos(r, asignaciones);
        o.addProperty("travellers_count", viajeros);
        o.addProperty("total_places", r.plazas);
        o.addProperty("free_places", Math.max(0, r.plazas - viajeros));
        JsonArray stops = new JsonArray();
        JsonArray all = new JsonArray();
        for (Parada p : r.paradas) {
            EstadoParada ep = v == null ? null : v.paradas.get(p.id);
            JsonArray children = new JsonArray();
            for (Asignacion a : asignaciones) {
                if (a.parada != p.id && a.parada_org != p.id) continue;
                Viajero vj = viajero(a.viajero);
                Marca m = v == null ? null : v.marcas.get(p.id + ":" + vj.id);
                JsonObject c = alumnoBasico(vj);
                c.addProperty("state", m == null ? 2 : m.estado);
                c.addProperty("annotations", m == null ? "" : m.anotaciones);
                c.addProperty("action_type", p.tipo == r.tipo ? 0 : 1);
                c.addProperty("absence", ausente(vj.id, r, dia));
                c.addProperty("seat", vj.asiento == null ? "" : vj.asiento);
                c.addProperty("date", m == null ? "" : m.fecha);
                if (m != null && m.latitud != null) {
                    c.addProperty("latitude", m.latitud);
                    c.addProperty("longitude", m.longitud);
                }
                JsonArray tutors = new JsonArray();
                for (Tutor t : vj.tutores) {
                    JsonObject tj = new JsonObject();
                    tj.addProperty("id", t.id);
                    tj.addProperty("name", t.nombre);
                    tj.addProperty("mail", t.email);
                    tj.addProperty("phone", t.telefono);
                    if (v != null && v.llamadas.contains(t.id)) {
                        tj.addProperty("call_status", "Locución enviada");
                        tj.addProperty("call_status_color", "#2e7d32");
                        tj.addProperty("call_status_id", 1);
                    }
                    tutors.add(tj);
                }
                c.add("tutorsInfo", tutors);
                children.add(c);
            }
            int numViajeros = soloConteo ? (ep == null ? 0 : ep.viajeros) : children.size();
            JsonObject st = new JsonObject();
            st.addProperty("id", p.id);
            st.addProperty("name", p.nombre);
            st.addProperty("type", p.tipo);
            st.addProperty("num_travellers", numViajeros);
            st.addProperty("radius", p.radio);
            all.add(st.deepCopy());
            if (children.size() == 0 && !vacias) continue;
            st.addProperty("position_pending", p.sin_ubicacion ? 1 : 0);
            st.addProperty("date", ep == null ? "" : ep.fecha);
            st.addProperty("pass_through_time", p.hora);
            if (!p.sin_ubicacion) {
                st.addProperty("latitude", p.lat);
                st.addProperty("longitude", p.lng);
            }
            st.add("children", children);
            stops.add(st);
        }
        o.add("stops", stops);
        o.add("stops_all", all);
        return o;
    }

    /** A route list item, keyed by the field names of the app's Route/RouteSimple. */
    private JsonObject routeItem(Ruta r, Viaje v) {
        List<Asignacion> asignaciones = v != null ? v.asignaciones : r.viajeros;
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.nombre);
        o.addProperty("state", v != null ? v.estado : 0);
        o.addProperty("type", r.tipo);
        if (v != null) o.addProperty("travel_id", v.id);
        o.addProperty("travel_date", v != null ? v.fecha : LocalDate.now().toString());
        o.addProperty("is_editable", r.editable);
        o.addProperty("s", v != null && v.km_vacio != null ? 1 : 0);
        for (String k : new String[]{"transport_type", "travellers_disabled", "show_travellers_count", "auto_send_stops",
                "close_route_qr", "reverse_qr_reader", "late_bus", "route_change_refs", "register_authorized_person"}) {
            o.add(k, r.opciones.get(k).deepCopy());
        }
        int viajeros = viajerosPrevistos(r, asignaciones);
        o.addProperty("travellers_count", viajeros);
        o.addProperty("total_places", r.plazas);
        o.addProperty("free_places", Math.max(0, r.plazas - viajeros));
        o.addProperty("ref", r.ref);
        o.addProperty("plate", v != null ? v.matricula : r.matricula);
        o.addProperty("defaultPlate", r.matricula);
        o.addProperty("driverName", v != null ? v.conductor : "");
        o.addProperty("editableStops", r.paradas_editables);
        o.addProperty("addTravellerEnabled", r.opciones.get("add_traveller_enabled").getAsInt());
        o.addProperty("showEmptyStops", r.opciones.get("show_empty_stops").getAsInt());
        o.addProperty("refreshRate", r.refresco);
        o.addProperty("stopsSelectorMode", r.selector_paradas);
        return o;
    }

    /** Count-only routes carry the expected number from the seed; the others count their travellers. */
    private static int viajerosPrevistos(Ruta r, List<Asignacion> asignaciones) {
        if (r.opciones.get("travellers_disabled").getAsInt() == 1) return r.viajeros_previstos;
        return (int) asignaciones.stream().mapToInt(a -> a.viajero).distinct().count();
    }

    private JsonObject alumnoBasico(Viajero vj) {
        JsonObject o = new JsonObject();
        o.addProperty("id", vj.id);
        o.addProperty("name", vj.nombre);
        o.addProperty("ref", vj.ref);
        o.addProperty("observations", vj.observaciones == null ? "" : vj.observaciones);
        o.addProperty("course", vj.curso);
        o.addProperty("gender", vj.genero);
        o.addProperty("image", datos.origen + "/fotos/" + vj.ref + ".jpg");
        return o;
    }

    private byte[] photo(String file) throws IOException {
        for (Viajero vj : datos.viajeros) {
            String color = file.equals(vj.ref + ".jpg") ? vj.color_foto : null;
            for (Autorizado a : vj.autorizados) if (file.equals("autorizado-" + a.id + ".jpg")) color = a.color_foto;
            if (color != null) {
                BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                int rgb = Integer.parseInt(color.substring(1), 16);
                for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ lookups

    private Monitor monitorPorUsuario(String usuario) {
        for (Monitor m : datos.monitores) if (m.usuario.equals(usuario)) return m;
        return null;
    }

    private Monitor monitor(Sesion s) {
        for (Monitor m : datos.monitores) if (m.id == s.monitor) return m;
        throw new Fallo("Monitor no encontrado");
    }

    private List<Ruta> rutasDe(Sesion s) {
        List<Ruta> list = new ArrayList<>();
        for (Ruta r : datos.rutas) if (monitor(s).rutas.contains(r.id)) list.add(r);
        return list;
    }

    private Ruta rutaPorId(int id) {
        for (Ruta r : datos.rutas) if (r.id == id) return r;
        return null;
    }

    private Ruta ruta(Sesion s, int id) {
        Ruta r = rutaPorId(id);
        if (r == null || !rutasDe(s).contains(r)) throw new Fallo("Ruta no encontrada");
        return r;
    }

    private Ruta routeOrNull(JsonObject q, Sesion s) {
        Ruta r = q.has("route_id") ? rutaPorId(num(q, "route_id")) : null;
        return r != null && rutasDe(s).contains(r) ? r : null;
    }

    private static Parada parada(Ruta r, int id) {
        for (Parada p : r.paradas) if (p.id == id) return p;
        throw new Fallo("La parada " + id + " no es de la ruta " + r.nombre);
    }

    private Viajero viajero(int id) {
        for (Viajero vj : datos.viajeros) if (vj.id == id) return vj;
        throw new Fallo("Viajero no encontrado");
    }

    /** Travellers of one route, or of all the monitor's routes when route is null. */
    private List<Viajero> viajerosDe(Sesion s, Ruta route) {
        List<Viajero> list = new ArrayList<>();
        for (Ruta r : rutasDe(s)) {
            if (route != null && r != route) continue;
            Viaje v = actual(r);
            for (Asignacion a : v != null ? v.asignaciones : r.viajeros) {
                Viajero vj = viajero(a.viajero);
                if (!list.contains(vj)) list.add(vj);
            }
        }
        return list;
    }

    private static boolean enParada(Viaje v, Parada p, int viajero) {
        for (Asignacion a : v.asignaciones) {
            if (a.viajero == viajero && (a.parada == p.id || a.parada_org == p.id)) return true;
        }
        return false;
    }

    private Viaje actual(Ruta r) {
        String id = viajeActual.get(r.id);
        return id == null ? null : viajes.get(id);
    }

    private Viaje nuevoViaje(Ruta r, String fecha) {
        Viaje v = new Viaje();
        v.id = String.valueOf(siguienteViaje++);
        v.ruta = r.id;
        v.fecha = fecha;
        v.matricula = r.matricula;
        for (Asignacion a : r.viajeros) v.asignaciones.add(new Asignacion(a.viajero, a.parada, a.parada_org));
        viajes.put(v.id, v);
        viajeActual.put(r.id, v.id);
        return v;
    }

    /** The travel named by travel_id, which must be one of the monitor's. */
    private Viaje viaje(Sesion s, JsonObject q) {
        Viaje v = viajes.get(str(q, "travel_id", ""));
        if (v == null || !rutasDe(s).contains(rutaPorId(v.ruta))) throw new Fallo("Viaje no encontrado");
        return v;
    }

    private Viaje viajeDeRuta(Sesion s, JsonObject q, Ruta r) {
        Viaje v = viaje(s, q);
        if (v.ruta != r.id) throw new Fallo("El viaje no es de la ruta " + r.nombre);
        return v;
    }

    private Viaje viajeActivo(Sesion s, JsonObject q) {
        Viaje v = viaje(s, q);
        if (v.estado != 1) throw new Fallo("La ruta no está activa");
        return v;
    }

    /** travel_id when sent, else the monitor's only active travel. */
    private Viaje viajeOActivo(Sesion s, JsonObject q) {
        if (q.has("travel_id")) return viajeActivo(s, q);
        for (Ruta r : rutasDe(s)) {
            Viaje v = actual(r);
            if (v != null && v.estado == 1) return v;
        }
        throw new Fallo("No hay ninguna ruta activa");
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject ok(JsonElement response) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("msg", "");
        if (response != null) o.add("response", response);
        return o;
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject okMsg(String msg) {
        JsonObject o = ok(null);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String k, String def) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    private static String str(JsonObject o, String k) {
        String v = str(o, k, null);
        if (v == null) throw new Fallo("Falta el campo " + k);
        return v;
    }

    private static int num(JsonObject o, String k) {
        try {
            return Integer.parseInt(str(o, k).trim());
        } catch (NumberFormatException e) {
            throw new Fallo("Valor no válido en " + k);
        }
    }

    private static double dbl(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k).trim());
        } catch (NumberFormatException e) {
            throw new Fallo("Valor no válido en " + k);
        }
    }

    private static boolean bool(JsonObject o, String k) {
        return Boolean.parseBoolean(str(o, k, "false"));
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) throw new Fallo("Falta la lista " + k);
        return e.getAsJsonArray();
    }

    private static LocalDate fecha(JsonObject o, String k) {
        try {
            return LocalDate.parse(str(o, k).trim());
        } catch (RuntimeException e) {
            throw new Fallo("Fecha no válida en " + k);
        }
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    /** Lower case without accents, for searches. */
    private static String normal(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String sha1(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format(Locale.ROOT, "%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text with every non-ASCII character escaped, so it reads the same in any charset. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static final class Fallo extends RuntimeException {
        Fallo(String msg) {
            super(msg, null, false, false);
        }
    }

    // ------------------------------------------------------------------ seed and state (Gson field names)

    private static final class Semilla {
        String origen;
        int version;
        int version_minima_app;
        String clave_app;
        String color_principal;
        List<Monitor> monitores;
        JsonObject configuracion;
        JsonObject panel;
        List<Viajero> viajeros;
        List<Ruta> rutas;
        JsonArray notificaciones;
        List<Categoria> categorias_ausencia;
        List<TipoIncidencia> tipos_incidencia;
        List<Incidencia> incidencias;
        List<Recogida> recogidas;
        List<Encuesta> encuestas;
        List<Listado> listados;
    }

    private static final class Monitor {
        int id;
        String usuario;
        String clave;
        String nombre;
        List<Integer> rutas;
        List<Integer> listados;
        String demo_hasta;
    }

    private static final class Viajero {
        int id;
        String nombre;
        String ref;
        String curso;
        String genero;
        String observaciones;
        String asiento;
        String color_foto;
        List<Tutor> tutores = new ArrayList<>();
        List<Autorizado> autorizados = new ArrayList<>();
    }

    private static final class Tutor {
        int id;
        String nombre;
        String email;
        String telefono;
    }

    private static final class Autorizado {
        int id;
        String nombre;
        String dni;
        String parentesco;
        String color_foto;
    }

    private static final class Ruta {
        int id;
        String nombre;
        String ref;
        int tipo;
        String matricula;
        int plazas;
        int viajeros_previstos;
        int refresco;
        int paradas_editables;
        boolean editable;
        String categoria;
        String codigo_cierre;
        boolean selector_paradas;
        JsonObject opciones;
        List<Parada> paradas;
        List<Asignacion> viajeros;
    }

    private static final class Parada {
        int id;
        String nombre;
        int tipo;
        double lat;
        double lng;
        int radio;
        String hora;
        boolean sin_ubicacion;
    }

    /** A traveller on a route: boards or leaves at parada, and at the organizational stop parada_org (-1 none). */
    private static final class Asignacion {
        int viajero;
        int parada;
        int parada_org = -1;
        /** route_change_refs sent by updateUserStop when he was moved here from other routes, else null. */
        String route_change_refs;

        Asignacion() {
        }

        Asignacion(int viajero, int parada, int paradaOrg) {
            this.viajero = viajero;
            this.parada = parada;
            this.parada_org = paradaOrg;
        }
    }

    private static final class Categoria {
        String category_id;
        String category_name;
        boolean category_type;
    }

    private static final class TipoIncidencia {
        int id;
        String name;
        int type_id;
    }

    private static final class Incidencia {
        int id;
        int tipo_incidencia;
        int ruta;
        int estado;
        String fecha;
        String comentario;
        Integer asociado;
    }

    private static final class Recogida {
        String id;
        int estado;
        String fecha;
        String fecha_resolucion;
        int viajero;
        String solicitante;
        String docente;
        int hecha;
        String fecha_hecha;
    }

    private static final class Encuesta {
        int id;
        String nombre;
        String descripcion;
        List<Integer> rutas;
        List<Pregunta> preguntas;
    }

    private static final class Pregunta {
        int id;
        String texto;
        int tipo;
    }

    private static final class Listado {
        int id;
        String nombre;
        int estado;
        List<Asistente> asistentes;
    }

    private static final class Asistente {
        int viajero;
        int estado;
    }

    private static final class Sesion {
        int monitor;
        String usuario;
        String device_id;
        String token;
    }

    /**
     * One run of a route. estado 0 inactive, 1 active, 2 finished; paradas: stop id → {fecha (sent when
     * not empty), viajeros (count-only number)}; marcas: "stopId:travellerId" → {estado, anotaciones, fecha,
     * latitud, longitud}; bloqueo: device holding the lock; siguiente: next stop chosen (-1 none); eventos
     * and gps as posted; km_vacio {time, distance}; llamadas: tutor ids called.
     */
    private static final class Viaje {
        String id;
        int ruta;
        String fecha;
        int estado;
        String matricula;
        String conductor = "";
        String bloqueo;
        int siguiente = -1;
        List<Asignacion> asignaciones = new ArrayList<>();
        Map<Integer, EstadoParada> paradas = new LinkedHashMap<>();
        Map<String, Marca> marcas = new LinkedHashMap<>();
        JsonArray eventos = new JsonArray();
        JsonArray gps = new JsonArray();
        JsonObject km_vacio;
        List<Integer> llamadas = new ArrayList<>();
    }

    private static final class EstadoParada {
        String fecha = "";
        int viajeros;
    }

    private static final class Marca {
        int estado = 2;
        String anotaciones = "";
        String fecha = "";
        Double latitud;
        Double longitud;
    }
}
