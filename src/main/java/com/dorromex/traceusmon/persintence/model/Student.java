/*
 * Serializable model of one student at a stop: identity, state, coordinates, course, tutors and
 * authorized people. equals and hashCode use only the id, so hash-based collections treat two
 * Student objects with the same id as one. The full constructor copies state into newState, so the
 * two values differ only after a later setNewState. Stop reads state for isSender and the drop-off
 * and pick-up counts, and reads newState for isSenderNewStateRetry.
 */
package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Student extends Base implements Serializable {

    private int id;
    private String name;
    private String observations;

    private String annotations;
    private int state;
    private String photo;
    private int action_type;
    private int newState;
    private String dateState;
    /**
     * -1 is the default until setLatitude or setLongitude is called. Neither constructor assigns
     * the coordinates.
     */
    private double latitude = -1;
    private double longitude = -1;
    private String course_image;
    private List<TutorInfo> tutorsInfo;
    private String course;
    @ExcludeField
    private int checked = -1;
    private boolean absence;
    private String image;
    private String seat;
    private String gender;
    private String ref;

    private ArrayList<AuthorizedPeople> authorized_people;

    private String routeChangeRef;

    private static final long serialVersionUID = -1272602421770918744L;

    public Student() {
        super();
    }

    /**
     * Sets newState equal to state. Gender, image, dateState, authorized_people and routeChangeRef
     * are left null, and the coordinates keep their -1 defaults.
     */
    public Student(int id, String name, String observations, String annotations, int state,
                   String photo, int action_type, String course, List<TutorInfo> tutorsInfo, boolean absence, String ref, String seat, String course_image) {

        this.id = id;
        this.name = name;
        this.observations = observations;
        this.annotations = annotations;
        this.state = state;
        this.photo = photo;
        this.course_image = course_image;
        this.action_type = action_type;
        this.newState = state;
        this.tutorsInfo = tutorsInfo;
        this.course = course;
        this.absence = absence;
        this.ref = ref;
        this.seat = seat;
    }

    public ArrayList<AuthorizedPeople> getAuthorized_people() {
        return authorized_people;
    }

    public void setAuthorized_people(ArrayList<AuthorizedPeople> authorized_people) {
        this.authorized_people = authorized_people;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateState() {
        return dateState;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Students with equal ids are equal whatever their other fields hold. The instanceof test also
     * makes a null argument compare unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Student)) return false;
        Student c = (Student) obj;
        return this.id == c.getId();
    }

    /**
     * Returning the id keeps hashing consistent with equals: equal students always give the same
     * hash.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public void setDateState(String dateState) {
        this.dateState = dateState;
    }

    public boolean getAbsence() {
        return absence;
    }

    public void setAbsence(boolean absence) {
        this.absence = absence;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnnotations() {
        return annotations;
    }

    public void setAnnotations(String annotations) {
        this.annotations = annotations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getAction_type() {
        return action_type;
    }

    public void setAction_type(int action_type) {
        this.action_type = action_type;
    }

    /**
     * Read by Stop.isSenderNewStateRetry, while the other readiness checks in Stop use getState.
     */
    public int getNewState() {
        return newState;
    }

    public void setNewState(int newState) {
        this.newState = newState;
    }

    public List<TutorInfo> getTutorsInfo() {
        return tutorsInfo;
    }

    public void setTutorsInfo(List<TutorInfo> tutorsInfo) {
        this.tutorsInfo = tutorsInfo;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getCourse_image() {
        return course_image;
    }

    public void setCourse_image(String course_image) {
        this.course_image = course_image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getRouteChangeRef() {
        return routeChangeRef;
    }

    public void setRouteChangeRef(String routeChangeRef) {
        this.routeChangeRef = routeChangeRef;
    }
}
