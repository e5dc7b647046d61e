/*
 * Extends the basic route record with vehicle plates, stop lists, capacity counters and a set of
 * integer feature flags. Two constructors both call init for the shared fields. The longer one
 * also fills the place, count, auto-send and QR fields, which the shorter one leaves at 0. Stop
 * lookups and the student listing read only the stops list, never stopsAll. Several fields,
 * including ref, driverName, late_bus, route_change_refs and emptyKmMode, are never set by a
 * constructor. They stay at null, 0 or false until their setters run.
 */
package com.dorromex.traceusmon.persintence.model;

import java.util.ArrayList;
import java.util.List;

public class Route extends RouteSimple {

    private String plate;
    private String defaultPlate;
    private int editableStops;
    private int register_authorized_person;
    private int addTravellerEnabled;
    private int showEmptyStops;
    private int travellers_disabled;
    private int total_places;
    private int free_places;
    private int travellers_count;
    private int show_travellers_count;
    private int auto_send_stops;

    /**
     * Despite the "is" prefix this returns the raw int flag. Callers must compare it themselves,
     * since no ==1 helper exists for it as there is for show_travellers_count.
     */
    public int isRegister_authorized_person() {
        return register_authorized_person;
    }

    public void setRegister_authorized_person(int register_authorized_person) {
        this.register_authorized_person = register_authorized_person;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    private String ref;
    private String driverName;

    public void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public void setDefaultPlate(String defaultPlate) {
        this.defaultPlate = defaultPlate;
    }

    public void setEditableStops(int editableStops) {
        this.editableStops = editableStops;
    }

    /**
     * Stores the value as given, with no seconds-to-milliseconds conversion. Unlike the
     * constructors, callers must already pass milliseconds here. For example, setRefreshRate(30)
     * means 30 ms, not 30 s.
     */
    public void setRefreshRate(int refreshRate) {
        this.refreshRate = refreshRate;
    }

    public boolean isStopsSelectorMode() {
        return stopsSelectorMode;
    }

    public boolean isEmptyKmMode() {
        return emptyKmMode;
    }

    public void setEmptyKmMode(boolean emptyKmMode) {
        this.emptyKmMode = emptyKmMode;
    }

    private int refreshRate;
    private int close_route_qr;
    private int reverse_qr_reader;
    private int late_bus;

    public int getAddTravellerEnabled() {
        return addTravellerEnabled;
    }

    public int getRoute_change_refs() {
        return route_change_refs;
    }

    public void setRoute_change_refs(int route_change_refs) {
        this.route_change_refs = route_change_refs;
    }

    /**
     * Set only through setRoute_change_refs and never by a constructor, so it reads 0 on any
     * freshly built Route.
     */
    private int route_change_refs;
    private boolean stopsSelectorMode;
    private boolean emptyKmMode;
    private List<Stop> stops;
    /**
     * Kept separately from stops and returned as-is. getStopById, getAllStudentsInRoute and
     * no_sended_stop never look at this list.
     */
    private List<Stop> stopsAll;

    /**
     * Fills the seven fields the shorter constructor leaves out before delegating to init. Beyond
     * that, the two constructors differ only in whether those fields start at 0.
     */
    public Route(int id, String name, int state, String travelId, int type, String defaultPlate, String plate, int editableStops, int refreshSeconds, List<Stop> stops, List<Stop> stopsAll, boolean stopsSelectorMode, boolean isEditable, int transport_type, int addTravellerEnabled, int showEmptyStops, int travellers_disabled, int total_places, int free_places, int travellers_count, int show_travellers_count, int auto_send_stops, int close_route_qr, int reverse_qr_reader) {
        super(id, name, state, travelId, type, isEditable, transport_type);
        this.total_places = total_places;
        this.free_places = free_places;
        this.travellers_count = travellers_count;
        this.show_travellers_count = show_travellers_count;
        this.auto_send_stops = auto_send_stops;
        this.close_route_qr = close_route_qr;
        this.reverse_qr_reader = reverse_qr_reader;
        init(defaultPlate, plate, editableStops, refreshSeconds, stops, stopsAll, stopsSelectorMode, isEditable, transport_type, addTravellerEnabled, showEmptyStops, travellers_disabled);
    }

    /**
     * total_places, free_places, travellers_count, show_travellers_count, auto_send_stops,
     * close_route_qr and reverse_qr_reader all stay 0 here. That makes showTravellersCount and
     * autoSendStops return false on a route built this way.
     */
    public Route(int id, String name, int state, String travelId, int type, String defaultPlate, String plate, int editableStops, int refreshSeconds, List<Stop> stops, List<Stop> stopsAll, boolean stopsSelectorMode, boolean isEditable, int transport_type, int addTravellerEnabled, int showEmptyStops, int travellers_disabled) {
        super(id, name, state, travelId, type, isEditable, transport_type);
        init(defaultPlate, plate, editableStops, refreshSeconds, stops, stopsAll, stopsSelectorMode, isEditable, transport_type, addTravellerEnabled, showEmptyStops, travellers_disabled);
    }

    /**
     * Shared by both constructors, so a change here affects every construction path.
     * refreshSeconds is multiplied by 1000, so 30 becomes 30000. Because the product is an int,
     * inputs above 2147483 seconds wrap around. transport_type is written again here after super
     * already set it, and both writes hold the same value. The stop lists are stored by reference,
     * not copied.
     */
    private void init(String defaultPlate, String plate, int editableStops, int refreshSeconds, List<Stop> stops, List<Stop> stopsAll, boolean stopsSelectorMode, boolean isEditable, int transport_type, int addTravellerEnabled, int showEmptyStops, int travellers_disabled) {
        this.defaultPlate = defaultPlate;
        this.plate = plate;
        this.editableStops = editableStops;
        // stored in milliseconds
        this.refreshRate = refreshSeconds*1000;
        this.stops = stops;
        this.stopsAll = stopsAll;
        this.stopsSelectorMode = stopsSelectorMode;
        this.transport_type = transport_type;
        this.addTravellerEnabled = addTravellerEnabled;
        this.showEmptyStops = showEmptyStops;
        this.travellers_disabled = travellers_disabled;
    }


    public int isAddTravellerEnabled() {return this.addTravellerEnabled; }

    public void setAddTravellerEnabled(int addTravellerEnabled) { this.addTravellerEnabled = addTravellerEnabled; }

    /**
     * Concatenates each stop's students in stop order into a new list. Students appearing at two
     * stops are included twice. With stops null or empty, the result is an empty list, never null.
     */
    public ArrayList<Student> getAllStudentsInRoute() {
        ArrayList<Student> listFinal = new ArrayList<Student>();
        if ( this.stops != null && this.stops.size() > 0 ) {
            for ( Stop sp : this.stops ) {
                listFinal.addAll(sp.getListStudent());
            }
        }
        return listFinal;
    }

    @Override
    public int getTransport_type() {
        return transport_type;
    }

    @Override
    public void setTransport_type(int transport_type) {
        this.transport_type = transport_type;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * Scans the stops in order and returns the first whose id matches. It returns null when stops
     * is null or when no stop has that id. Stops only in stopsAll are never found.
     */
    public Stop getStopById(int id) {
        if ( stops != null ) {
            for (Stop sp : stops) {
                if ( sp.getId()==id ) {
                    return sp;
                }
            }
        }
        return null;
    }

    public String getDefaultPlate() {
        return defaultPlate;
    }

    public String getPlate() {
        return plate;
    }

    public int getEditableStops() {
        return editableStops;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public boolean getStopsSelectorMode() {
        return stopsSelectorMode;
    }

    public void setStopsSelectorMode(boolean stopsSelectorMode) {
        this.stopsSelectorMode = stopsSelectorMode;
    }

    /**
     * Returns false as soon as any stop reports isSender. It returns true for an empty list or
     * when no stop is a sender. stops must be non-null before calling, because this loop has no
     * null check.
     */
    public boolean no_sended_stop() {
        for ( Stop paradas : this.stops ) {
            if ( paradas.isSender() ) {
                return false;
            }
        }
        return true;
    }

    public List<Stop> getStopsAll() {return stopsAll;}

    public void setStopsAll(List<Stop> stopsAll) {this.stopsAll = stopsAll;}

    public int getShowEmptyStops() {return showEmptyStops; }

    public void setShowEmptyStops(int showEmptyStops) { this.showEmptyStops = showEmptyStops; }

    public int getTravellers_disabled() {return travellers_disabled; }

    public void setTravellers_disabled(int travellers_disabled) { this.travellers_disabled = travellers_disabled; }

    public int getTotal_places() {
        return total_places;
    }

    public void setTotal_places(int total_places) {
        this.total_places = total_places;
    }

    public int getFree_places() {
        return free_places;
    }

    public void setFree_places(int free_places) {
        this.free_places = free_places;
    }

    public int getTravellers_count() {
        return travellers_count;
    }

    public void setTravellers_count(int travellers_count) {
        this.travellers_count = travellers_count;
    }

    public int getShow_travellers_count() {
        return show_travellers_count;
    }

    public void setShow_travellers_count(int show_travellers_count) {
        this.show_travellers_count = show_travellers_count;
    }

    /**
     * Only the exact value 1 yields true. For example, 0, 2 and -1 all return false.
     */
    public boolean showTravellersCount() {
        return this.show_travellers_count==1;
    }

    /**
     * Same exact-match rule as showTravellersCount. auto_send_stops is 0 after the shorter
     * constructor, so it returns false there.
     */
    public boolean autoSendStops() {
        return this.auto_send_stops==1;
    }

    public int getAuto_send_stops() {
        return auto_send_stops;
    }

    public void setAuto_send_stops(int auto_send_stops) {
        this.auto_send_stops = auto_send_stops;
    }

    public int getClose_route_qr() {
        return close_route_qr;
    }

    public void setClose_route_qr(int close_route_qr) {
        this.close_route_qr = close_route_qr;
    }

    public int getReverse_qr_reader() {
        return reverse_qr_reader;
    }

    public void setReverse_qr_reader(int reverse_qr_reader) {
        this.reverse_qr_reader = reverse_qr_reader;
    }

    public int getLate_bus() {
        return late_bus;
    }

    public void setLate_bus(int late_bus) {
        this.late_bus = late_bus;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
}
