package com.lorrira.library.seleredlibrary.customviews.signature.utils;

/**
 * A point of a stroke and the time it was recorded, in milliseconds.
 */
public class TimedPoint {
    public float x;
    public float y;
    public long timestamp;
}
