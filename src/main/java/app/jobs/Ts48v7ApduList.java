/*
 * Builds a string list prefilled, in a fixed order, with three relative .apdu file paths.
 */
package app.jobs;

import java.util.ArrayList;

public final class Ts48v7ApduList
        extends ArrayList<String> {
    public Ts48v7ApduList() {
        add("apdu/TS48v7.apdu");
        add("apdu/TS48v7_CustomADM.apdu");
        add("apdu/CRTC.apdu");
    }
}
