/*
 * Callback that ControllerDialogSend uses to mark a student list with a state and to send a list.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;

public interface IControllerDialogSend {

    void sendData(ArrayList<Student> students);

    ArrayList<Student> markStudents(ArrayList<Student> students, int newState, boolean report);
}
