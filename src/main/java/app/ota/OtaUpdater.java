/*
 * Declares the updater contract: runUpdate reports one of three outcomes, and fetchOsVersion
 * returns the current eSIM OS version or throws OtaException.
 */
package app.ota;

/**
 * class to handle the OsuInvoker from the UI or Scheduler
 * to handle the Version querying and Update Triggering from the
 * OsuClient
 */

public abstract class OtaUpdater {

    public enum OtaResult {
        SUCCESS,
        NOT_NEEDED,
        FAILED;
    }

    public abstract OtaUpdater.OtaResult runUpdate();

    /**
     *
     * @return version returned from osu client
     */
    public abstract String fetchOsVersion() throws OtaException;
}
