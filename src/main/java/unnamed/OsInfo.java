/*
 * Mutable record of OS status fields that toString renders as a labelled, multi-line block for
 * logging.
 */
package unnamed;

import java.util.Locale;

public final class OsInfo {
    public static final byte[] MAGIC_BYTES = {-2, -127, -83, -33, 67, -127};
    public short retryCounter;
    public byte rmValue;
    public short sequenceNumber;
    public short finalSequence;
    public short previousSequence;
    public short referenceSequence;
    public byte versionNumber;
    public byte deviceType;
    /**
     * The arrays are final with fixed lengths of 24 and 32 bytes, so callers must fill them in
     * place rather than replace them.
     */
    public final byte[] serialNumber = new byte[24];
    public final byte[] digestOne = new byte[32];
    public final byte[] digestTwo = new byte[32];
    public final byte[] digestThree = new byte[32];
    public short uosId;
    public short state;
    public short retryCounterPatch = 0;

    @Override
    public final String toString() {
        // Bytes and shorts printed with %X show their unsigned bit pattern, zero-padded to the
        // given width. For example, rmValue -1 prints as 00FF under %04X, and versionNumber 5
        // prints as 05. Device type uses %d, so the byte 0xFF prints as -1. The serial number's
        // hex text is spliced into the format string itself and formatted with no arguments.
        String info = "\n -------- OS Info -------\n" + String.valueOf(String.format(Locale.getDefault(), "Version Number     : 0x%02X\n", Byte.valueOf(this.versionNumber))) + String.valueOf(String.format(Locale.getDefault(), "Sequence Number    : 0x%04X\n", Short.valueOf(this.sequenceNumber))) + String.valueOf(String.format(Locale.getDefault(), "Reference Sequence : 0x%04X\n", Short.valueOf(this.referenceSequence))) + String.valueOf(String.format(Locale.getDefault(), "Final Sequence     : 0x%04X\n", Short.valueOf(this.finalSequence))) + String.valueOf(String.format(Locale.getDefault(), "Previous Sequence  : 0x%04X\n", Short.valueOf(this.previousSequence))) + String.valueOf(String.format(Locale.getDefault(), "Device Type        : %d\n", Byte.valueOf(this.deviceType))) + String.valueOf(String.format(Locale.getDefault(), Messages.surround(Asn1Bytes.toHex(this.serialNumber), "Serial Number      : ", "\n"), new Object[0])) + String.valueOf(String.format(Locale.getDefault(), "UOS ID             : 0x%04X\n", Short.valueOf(this.uosId))) + String.valueOf(String.format(Locale.getDefault(), "RM                 : 0x%04X\n", Byte.valueOf(this.rmValue))) + String.valueOf(String.format(Locale.getDefault(), "State              : 0x%04X\n", Short.valueOf(this.state)));
        // Both retry counters print as signed decimal. retryCounterPatch starts at 0 unless a
        // caller sets it.
        return info + String.format(Locale.getDefault(), "RETRY COUNTER      : %d\n", Short.valueOf(this.retryCounter)) + String.format(Locale.getDefault(), "RETRY COUNTER Patch: %d\n", Short.valueOf(this.retryCounterPatch));
    }
}
