/*
 * Holds a cubic Bezier segment as four TimedPoint values and estimates its arc length. length
 * samples the curve at eleven evenly spaced t values through point and sums the straight distances
 * between consecutive samples.
 */
package com.lorrira.library.seleredlibrary.customviews.signature.utils;

/**
 * Curve helper
 */

public class Bezier {

    public TimedPoint startPoint = null;
    public TimedPoint control1 = null;
    public TimedPoint control2 = null;
    public TimedPoint endPoint = null;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * @return
     *      estimated length, accumulated as a whole number.
     */
    public float length() {
        int steps = 10;
        // The total is an int, so each += drops the fraction of the running sum. For example, ten
        // steps of 2.7 give 20, not 27.
        int length = 0;
        double cx, cy, px = 0, py = 0;
        double xDiff, yDiff;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            cx = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            cy = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            // The first sample only seeds px and py.
            if (i > 0) {
                xDiff = cx - px;
                yDiff = cy - py;
                length += Math.sqrt(xDiff * xDiff + yDiff * yDiff);
            }
            px = cx;
            py = cy;
        }
        return length;
    }

    /**
     * Cubic Bernstein blend of one coordinate: t=0 yields start, t=1 yields end.
     */
    public double point(float t, float start, float control1, float control2, float end) {
        return (1.0 - t) * (1.0 - t) * (1.0 - t) * start
                + 3.0 * (1.0 - t) * (1.0 - t) * t * control1
                + 3.0 * (1.0 - t) * t * t * control2
                + t * t * t * end;
    }
}
