/*
 * Builds a string list prefilled, in a fixed order, with four relative .apdu file paths: two SPN
 * files followed by two SUCI files.
 */
package app.jobs;

import java.util.ArrayList;

public final class Ts48SpnSuciApduList
        extends ArrayList<String> {

    public Ts48SpnSuciApduList() {
        add("apdu/TS48_SPN_V4.apdu");
        add("apdu/TS48_SPN_GGL.apdu");
        add("apdu/TS48_SUCI_V4.apdu");
        add("apdu/TS48_SUCI_GGL.apdu");
    }
}
