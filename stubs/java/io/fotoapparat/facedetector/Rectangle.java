package io.fotoapparat.facedetector;

/**
 * Stand-in for the Fotoapparat face detector's Rectangle (io.fotoapparat:facedetector, not served by the registry):
 * where a face is, as fractions 0..1 of the frame's width and height.
 */
public class Rectangle {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
