package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Fotoapparat's PendingResult (io.fotoapparat:fotoapparat 1.x, not served by the registry). The value
 * is already worked out; whenDone hands it to the callback on the main thread, at once when called there.
 */
public class PendingResult<T> {

    public interface Callback<T> {
        void onResult(T result);
    }

    private final T value;

    PendingResult(T value) {
        this.value = value;
    }

    public void whenDone(final Callback<T> callback) {
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                callback.onResult(value);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }
}
