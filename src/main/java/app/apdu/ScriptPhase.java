/*
 * Phases a script can belong to, each carrying a numeric code.
 */
package app.apdu;

public enum ScriptPhase {
    IMAGE("image", 1),
    PREFLIGHT("preflight", 0),
    POSTFLIGHT("postflight", 2),
    IGNORE("ignore", 1);

    public final int code;

    ScriptPhase(String label, int code) {
        this.code = code;
    }
}
