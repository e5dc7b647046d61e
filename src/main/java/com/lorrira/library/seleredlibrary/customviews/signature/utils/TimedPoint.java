package com.lorrira.library.seleredlibrary.customviews.signature.utils;

/**
 * A point of a stroke.
 */
public class TimedPoint {
    public float x;
    public float y;
}
