/*
 * Result of OsuAgent.getStatus; message holds a status label or error text.
 */
package app.osu;

public class OsuStatusInfo {
    public String message;
}
