package com.dorromex.traceusmon.persintence.model;

import java.io.Serializable;

/**
 * A listing from the "listings" reply. state: 0 pending, 1 started, 2 finished. Serializable
 * because it travels as the "ListSimple" extra.
 */
public class Lists implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private int state;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }
}
