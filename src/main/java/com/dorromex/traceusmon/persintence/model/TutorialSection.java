/*
 * An immutable page of the tutorial: both fields are final and are set once, in the constructor,
 * from the references it is given.
 */
package com.dorromex.traceusmon.persintence.model;

import android.graphics.Bitmap;

/**
 * One tutorial page: a picture and its text.
 */
public class TutorialSection {

    private final Bitmap image;
    private final String text;

    public TutorialSection(Bitmap image, String text) {
        this.image = image;
        this.text = text;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getText() {
        return text;
    }
}
