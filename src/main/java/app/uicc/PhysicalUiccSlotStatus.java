/*
 * Immutable snapshot of one SIM slot: slot state, card presence, logical slot, a card string, and
 * removable and eUICC flags. toString turns the two state integers into labelled values for logs.
 */
package app.uicc;

public class PhysicalUiccSlotStatus {
    public final int slotState;
    public final int cardPresenceState;
    public final int logicalSlot;
    public final String cardString;
    public final boolean removable;
    public final boolean euicc;

    public PhysicalUiccSlotStatus(int slotState, int cardPresenceState, int logicalSlot, String cardString, boolean removable, boolean euicc) {
        this.slotState = slotState;
        this.cardPresenceState = cardPresenceState;
        this.logicalSlot = logicalSlot;
        this.cardString = cardString;
        this.removable = removable;
        this.euicc = euicc;
    }

    @Override
    public String toString() {
        final String s;
        // Known codes print a name with the number and others fall back to ???, e.g. slotState 1
        // prints active(1) and 7 prints ???(7).
        switch (slotState) {
            case 0:
                s = "inactive(0)";
                break;
            case 1:
                s = "active(1)";
                break;
            default:
                s = "???(" + slotState + ")";
                break;
        }
        final String c;
        // Card presence uses the same scheme with 0, 1 and 2 named, e.g. 2 prints present(2).
        switch (cardPresenceState) {
            case 0:
                c = "unknown(0)";
                break;
            case 1:
                c = "absent(1)";
                break;
            case 2:
                c = "present(2)";
                break;
            default:
                c = "???(" + cardPresenceState + ")";
                break;
        }
        return "PhysicalUiccSlotStatus (slotState=" + s + ", cardPresenceState=" + c +
                ", logicalSlot=" + logicalSlot +
                ", cardString=" + cardString +
                ", isRemovable=" + removable +
                ", isEuicc=" + euicc + ")";
    }
}
