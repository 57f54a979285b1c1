/*
 * Checked exception OsuAgent throws for setup, permission and status-query failures.
 */
package app.osu;

public final class OsuException extends Exception {
    public OsuException(String err) {
        super(err);
    }
}
