package app.config;

import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds instances in a map keyed by {@link Uri}.
 */
public class ConfigCache {
    /**
     * Shared by all callers; ConcurrentHashMap allows concurrent access without outside locking.
     */
    public static final ConcurrentHashMap<Uri, ConfigCache> cache = new ConcurrentHashMap<Uri, ConfigCache>();

    public Object lock;

    static {
        String[] columns = new String[] { "key", "value" };
    }

    /** Acquires and releases {@link #lock}. */
    public void sync() {
        // Blocks until any thread holding lock releases it.
        synchronized (this.lock) {
            return;
        }
    }
}
