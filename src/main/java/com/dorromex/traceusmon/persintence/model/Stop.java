/*
 * Models one stop on a route, the students listed at it, and whether its drop-offs and pick-ups
 * are ready to send. The full constructor stores the fields and then calls divideStudents. That
 * method copies each student into downStudents or upStudents by action type. It sets the downSend
 * or upSend flag to false when any student on that side still has the indeterminate state.
 * getDroppedStudents and getUppedStudents count the students on each side. isSender and
 * isSenderNewStateRetry judge readiness over the whole student list, from the date and from each
 * student's state or newState.
 */
package com.dorromex.traceusmon.persintence.model;

import com.dorromex.traceusmon.Utils.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Stop extends Base implements Serializable {

    private int id;
    private String name;
    private List<Student> listStudent;
    private int type;
    /**
     * Pick-up readiness flag; divideStudents clears it when a pick-up student is still
     * indeterminate.
     */
    boolean upSend;
    /**
     * Drop-off readiness flag, set by the same rule as upSend but for drop-off students.
     */
    boolean downSend;
    int positionPending;
    private String date;
    private String passThroughTime;
    private ArrayList<Student> downStudents;
    private ArrayList<Student> upStudents;
    private double latitude;
    private double longitude;
    private int num_travellers;
    private int radius;


    private static final long serialVersionUID = -7178054086706923266L;

    public static final String TAG = "stop";


    /**
     * The date is assigned before divideStudents runs, because with no students it decides the
     * flags from the date. Both flags start true, since divideStudents only clears them per side.
     */
    public Stop(int id, String name, int typeOfService, List<Student> listStudent, String date,
                int positionPending, String passThroughTime, double latitude, double longitude,int num_travellers) {
        this.id = id;
        this.name = name;
        this.listStudent = listStudent;
        this.type = typeOfService;
        this.date = date;
        downSend = true;
        upSend = true;
        this.positionPending = positionPending;
        this.passThroughTime = passThroughTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.num_travellers = num_travellers;
        divideStudents();
    }

    /**
     * Leaves listStudent and both split lists null, so the counting and sender methods need them
     * set through setters first.
     */
    public Stop() {

        super();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Student> getListStudent() {
        return listStudent;
    }

    public void addStudent(Student student) {
        this.listStudent.add(student);
    }

    public void addStudents(List<Student> listStudents) {
        listStudent.addAll(listStudents);
    }

    public void setStudent(List<Student> listStudent) {
        this.listStudent = listStudent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public boolean isDownSend() {
        return downSend;
    }

    public void setDownSend(boolean downSend) {
        this.downSend = downSend;
    }

    public boolean isUpSend() {
        return upSend;
    }

    public void setUpSend(boolean upSend) {
        this.upSend = upSend;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPassThroughTime() {
        return passThroughTime;
    }

    public void setPassThroughTime(String passThroughTime) {
        this.passThroughTime = passThroughTime;
    }

    public ArrayList<Student> getDownStudents() {
        return downStudents;
    }

    public ArrayList<Student> getUpStudents() {
        return upStudents;
    }

    /**
     * Counts drop-off students whose state is marked yes or marked delay. For example, states yes,
     * delay and indeterminate give 2.
     */
    public int getDroppedStudents() {
        int result = 0;
        for (Student student : downStudents) {
            if (student.getState() == Constants.STUDENT_MARKED_YES || student.getState() == Constants.STUDENT_MARKED_DELAY)
                result++;
        }

        return result;
    }

    public int getUppedStudents() {
        int result = 0;
        for (Student student : upStudents) {
            if (student.getState() == Constants.STUDENT_MARKED_YES || student.getState() == Constants.STUDENT_MARKED_DELAY)
                result++;
        }

        return result;
    }

    /**
     * A student whose action type matches neither constant goes into neither list but stays in
     * listStudent.
     */
    private void divideStudents() {
        downStudents = new ArrayList<>();
        upStudents = new ArrayList<>();

        if (listStudent != null && listStudent.size() > 0) {
            for (Student student : listStudent) {
                if (student.getAction_type() == Constants.STUDENT_DOWN) {
                    downStudents.add(student);
                    if (student.getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                        downSend = false;
                    }
                }

                if (student.getAction_type() == Constants.STUDENT_UP) {
                    upStudents.add(student);
                    if (student.getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                        upSend = false;
                    }
                }
            }
        } else {
            // With a null or empty list, both flags depend only on the date. A non-empty date
            // makes both true; a null or empty date makes both false.
            if (date != null && !date.isEmpty()){
                downSend = true;
                upSend = true;
            } else {
                downSend = false;
                upSend = false;
            }
        }
    }

    /**
     * A non-empty date returns true at once. A null date ends false on every path. With an empty
     * date, the result is true only when the list is non-empty and no student is indeterminate.
     * listStudent must be non-null.
     */
    public boolean isSender() {
        if (this.date != null && !this.date.isEmpty()) {
            return true;
        }
        boolean send = true;

        if (listStudent.size() == 0) {
            return false;
        }
        for (int i = 0; i < listStudent.size(); i++) {
            if (listStudent.get(i).getState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                send = false;
                break;
            }
        }
        if (send && this.date == null) {
            return false;
        }
        return send;
    }

    /**
     * Checks newState instead of state and ignores the date. An empty list therefore returns true.
     */
    public boolean isSenderNewStateRetry() {
        boolean send = true;

        for (int i = 0; i < listStudent.size(); i++) {
            if (listStudent.get(i).getNewState() == Constants.STUDENT_MARKED_INDETERMINATE) {
                send = false;
                break;
            }
        }
        return send;
    }

    public int getPositionPending() {
        return positionPending;
    }

    public void setPositionPending(int positionPending) {
        this.positionPending = positionPending;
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

    public int getNum_travellers() {
        return num_travellers;
    }

    public void setNum_travellers(int num_travellers) {
        this.num_travellers = num_travellers;
    }

    /**
     * Behaves the same as setStudent. Neither one re-runs divideStudents, so the split lists and
     * both flags keep their earlier values.
     */
    public void setListStudent(List<Student> listStudent) {
        this.listStudent = listStudent;
    }

    public void setDownStudents(ArrayList<Student> downStudents) {
        this.downStudents = downStudents;
    }

    public void setUpStudents(ArrayList<Student> upStudents) {
        this.upStudents = upStudents;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public static String getTAG() {
        return TAG;
    }
}
