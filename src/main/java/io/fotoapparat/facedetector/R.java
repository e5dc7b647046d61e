package io.fotoapparat.facedetector;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int rectanglesColor = 2130903887;
        public static final int rectanglesStrokeWidth = 2130903888;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755054;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] RectanglesView = {2130903887, 2130903888};
        public static final int RectanglesView_rectanglesColor = 0;
        public static final int RectanglesView_rectanglesStrokeWidth = 1;

        private styleable() {
        }
    }
}
