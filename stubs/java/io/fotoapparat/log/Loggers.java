package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for Fotoapparat's Loggers (io.fotoapparat:fotoapparat 1.x, not served by the registry): logcat, a log
 * file, and a logger that writes to several others.
 */
public final class Loggers {

    private static final String TAG = "Fotoapparat";

    private Loggers() {
    }

    public static Logger loggers(final Logger... loggers) {
        return new Logger() {
            @Override
            public void log(String message) {
                for (Logger logger : loggers) {
                    logger.log(message);
                }
            }
        };
    }

    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d(TAG, message);
            }
        };
    }

    /** Appends each message as a line to fotoapparat.log in the app's external files folder (internal when absent). */
    public static Logger fileLogger(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        final File file = new File(dir, "fotoapparat.log");
        return new Logger() {
            @Override
            public void log(String message) {
                try (Writer writer = new FileWriter(file, true)) {
                    writer.write(message);
                    writer.write('\n');
                } catch (IOException e) {
                    Log.w(TAG, "Cannot write " + file, e);
                }
            }
        };
    }
}
