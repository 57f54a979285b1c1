/*
 * Creates a single OsuInitGuard on the first call; later calls do nothing.
 */
package unnamed;

public final class OsuInitGuard {
    private static OsuInitGuard instance;

    public static void ensureInitialized() {
        if (instance == null) {
            instance = new OsuInitGuard();
        }
    }
}
