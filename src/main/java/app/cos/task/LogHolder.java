/*
 * Wraps a single Logger in a public, mutable field.
 */
package app.cos.task;

public class LogHolder {
    public Logger log;

    public LogHolder(Logger log) {
        this.log = log;
    }
}
