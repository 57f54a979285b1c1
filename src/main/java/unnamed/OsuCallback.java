/*
 * Base type for the updater callback, whose readVersion the job calls after a successful OS
 * update.
 */
package unnamed;

public abstract class OsuCallback {
    public abstract void readVersion();
}
