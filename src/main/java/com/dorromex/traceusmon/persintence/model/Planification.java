/*
 * Holds one planned event: its event, route, stop and category ids, names, date, pass time,
 * transport type, absence reason, priority and group. It also carries a list of tutor records.
 * Everything is a plain mutable field with a getter and setter, and it extends Base. Only the
 * tutor list has logic, because it is created lazily on first add. As a Serializable object, it
 * can be serialized in full only if every TutorInfo in the list is serializable too.
 */
package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Planification extends Base implements Serializable {
	private int event_id;
	private int event_type;
	private int route_id;
	private int category_id;
	private int provisional_routes_id;
	/**
	 * Boolean although named as a type; only two route kinds can be told apart through this field.
	 */
	private boolean route_type;
	private int alumno_id;
	private int stop_id;
	private String name;
	private String date;
	private String hora_paso;
	private int transport_type;
	private String absence_reason;
	private int prioridad_evento;
	private String stop_name;
	private boolean category_type;
	private String group_name;
	/**
	 * Stays null until setTutors or addTutorInfo runs, so getTutors can return null for an event
	 * that never had tutors added.
	 */
	private ArrayList<TutorInfo> tutors;
	/**
	 * Creates the list before checking the argument. For example, calling addTutorInfo(null) on a
	 * fresh object leaves an empty list, not null, so getTutors afterwards returns an empty list.
	 * Null tutors are never stored, but duplicates are, because nothing checks for them.
	 */
	public void addTutorInfo(TutorInfo tutor) {
		if (this.tutors == null) {
			this.tutors = new ArrayList<>();
		}
		if (tutor != null) {
			tutors.add(tutor);
		}
	}

	/**
	 * Returns the list object held by this instance, so callers that add to or clear it change
	 * this Planification too.
	 */
	public ArrayList<TutorInfo> getTutors() {
		return this.tutors;
	}

	public String getGroup_name() {
		return group_name;
	}

	/**
	 * Replaces the list by reference. Later addTutorInfo calls add into the caller's list, and
	 * passing null puts back the lazy-creation path.
	 */
	public void setTutors(ArrayList<TutorInfo> tutors) {
		this.tutors = tutors;
	}

	public void setGroup_name(String group_name) { this.group_name = group_name; }

	public String getAbsence_reason() {
		return absence_reason;
	}

	public void setAbsence_reason(String absence_reason) {
		this.absence_reason = absence_reason;
	}

	public int getTransport_type() { return transport_type; }

	public void setTransport_type(int transport_type) {
		this.transport_type = transport_type;
	}

	public String getHora_paso() { return hora_paso; }

	public void setHora_paso(String hora_paso) { this.hora_paso = hora_paso;}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getEvent_id() {
		return event_id;
	}
	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}
	
	public int getEvent_type() {
		return event_type;
	}
	public void setEvent_type(int event_type) {
		this.event_type = event_type;
	}
	
	public int getRoute_id() {
		return route_id;
	}
	public void setRoute_id(int route_id) {
		this.route_id = route_id;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public boolean isCategory_type() {
		return category_type;
	}

	public void setCategory_type(boolean category_type) {
		this.category_type = category_type;
	}

	public int getProvisional_routes_id() { return provisional_routes_id; }
	public void setProvisional_routes_id(int provisional_routes_id) { this.provisional_routes_id = provisional_routes_id; }

	public boolean isRoute_type() {
		return route_type;
	}
	public void setRoute_type(boolean route_type) {
		this.route_type = route_type;
	}
	/**
	 * route_name is declared at the bottom of the class. Java allows a field anywhere in the body,
	 * so this accessor compiles and works like the others.
	 */
	public String getRoute_name() {
		return route_name;
	}
	public void setRoute_name(String route_name) {
		this.route_name = route_name;
	}
	public int getStop_id() {
		return stop_id;
	}
	public void setStop_id(int stop_id) {
		this.stop_id = stop_id;
	}

	public String getStop_name() { return this.stop_name; }
	public void setStop_name(String stop_name) { this.stop_name = stop_name; }

	public int getAlumno_id() {
		return alumno_id;
	}
	public void setAlumno_id(int alumno_id) {
		this.alumno_id = alumno_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}


	public int getPrioridad_evento() {
		return prioridad_evento;
	}

	public void setPrioridad_evento(int prioridad_evento) {
		this.prioridad_evento = prioridad_evento;
	}

	private String route_name;

}
