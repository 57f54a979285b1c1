/*
 * Describes one physical UICC slot: its state, card presence, mapped logical slot, a card
 * identifier string, and removable and eUICC flags. Only the slot state, logical slot, removable
 * flag and presence test are exposed; the card string, raw presence code and eUICC flag appear
 * only in toString.
 */
package com.google.euiccpixel.telephony;

public class PhysicalUiccSlotStatus {
    private final int mSlotState;
    private final int mCardPresenceState;
    private final int mLogicalSlot;
    private final String mEidOrIccid;
    private final boolean mIsRemovable;
    private final boolean mIsEuicc;

    /**
     * The cardString argument is stored as the card identifier and only printed.
     */
    public PhysicalUiccSlotStatus(int slotState, int cardPresenceState,
            int logicalSlot, String cardString, boolean isRemovable, boolean isEuicc) {
        mSlotState = slotState;
        mCardPresenceState = cardPresenceState;
        mLogicalSlot = logicalSlot;
        mEidOrIccid = cardString;
        mIsRemovable = isRemovable;
        mIsEuicc = isEuicc;
    }

    public int getSlotState() {
        return mSlotState;
    }

    public int getLogicalSlot() {
        return mLogicalSlot;
    }

    public boolean isRemovable() {
        return mIsRemovable;
    }

    /**
     * Presence codes 0 and 1 both count as not present.
     */
    public boolean isPresent() {
        // 2 = present
        return mCardPresenceState == 2;
    }

    /**
     * Known codes print with their number, for example 1 as "active(1)", and any other value
     * prints as "???(n)". For example, 5 becomes "???(5)", so toString stays readable for
     * unexpected codes.
     */
    public static String slotStateToString(int slotState) {
        switch (slotState) {
            case 0:
                return "inactive(0)";
            case 1:
                return "active(1)";
            default:
                return "???(" + slotState + ")";
        }
    }

    public static String cardPresenceStateToString(int presenceState) {
        switch (presenceState) {
            case 0:
                return "unknown(0)";
            case 1:
                return "absent(1)";
            case 2:
                return "present(2)";
            default:
                return "???(" + presenceState + ")";
        }
    }

    @Override
    public String toString() {
        return "PhysicalUiccSlotStatus (" +
                "slotState=" + slotStateToString(mSlotState) +
                ", cardPresenceState=" + cardPresenceStateToString(mCardPresenceState) +
                ", logicalSlot=" + mLogicalSlot +
                ", cardString=" + mEidOrIccid +
                ", isRemovable=" + mIsRemovable +
                ", isEuicc=" + mIsEuicc + ")";
    }
}
