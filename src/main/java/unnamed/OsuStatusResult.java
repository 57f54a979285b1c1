/*
 * Mutable holder for a status result; value stays null until set.
 */
package unnamed;

public final class OsuStatusResult {
    public Object value;

    public OsuStatusResult(byte[] value) {
        this.value = value;
    }

    public OsuStatusResult() {
        value = null;
    }
}
