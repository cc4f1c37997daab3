package runtime;

import android.os.Looper;

/**
 * Id of the Android main thread, or -1 where there is no main looper.
 */
public final class MainThread {
    public static final long id;

    static {
        Looper main = Looper.getMainLooper();
        id = main != null ? main.getThread().getId() : -1L;
    }

    private MainThread() {
    }
}
