/*
 * Contract for the host of a route's stop pages. It covers finishing the route, building stop
 * updates to send, checking for the last stop and whether a stop or student may be sent,
 * refreshing route data, and keeping a list of stop sends to retry.
 */
package com.dorromex.traceusmon.detail_route.route_fragment;

import com.dorromex.traceusmon.persintence.StopUpdate;
import com.dorromex.traceusmon.persintence.model.Route;
import com.dorromex.traceusmon.persintence.model.Stop;
import com.dorromex.traceusmon.persintence.model.Student;

import java.util.ArrayList;

public interface ITravel {
    void finishRoute();

    /**
     * There are two overloads: one takes a traveller count, the other an explicit student list.
     */
    ArrayList<StopUpdate> routesSend(int stopId, int numTravellers);

    ArrayList<StopUpdate> routesSend(int stopId, ArrayList<Student> students);

    boolean isLastStop(int stop_id);

    void changeData(Stop stop, int position);

    boolean canSendStudenData(StopFragment studentsFragment, Student student);

    boolean canSendStop(int position);

    void refreshRoute(Route route, int position);

    void addRetryStop(RetrySendStop retrySendStop);

    void removeAllRetryStop();

    ArrayList<RetrySendStop> getRetryStops();
}
