/*
 * Wraps a BOOLEAN element as a single content byte, 0xFF for true and 0x00 for false, and reads
 * that byte back for display, truth tests and cloning.
 */
package unnamed;

public final class Asn1Boolean extends Asn1Element {
    public static final Asn1Bytes BOOLEAN_TAG = Asn1Bytes.fromInt(1);

    public Asn1Boolean(boolean value) {
        super(BOOLEAN_TAG, value ? Asn1Bytes.fromByte((byte) -1) : Asn1Bytes.fromByte((byte) 0));
    }

    public final String formatHeader(int indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(Strings.repeat(' ', indent));
        sb.append("BOOLEAN (len=" + this.value.length() + ") [");
        // Only a first byte of 0xFF prints as TRUE; any other byte prints FALSE.
        if ((byte) this.value.intValue() == -1) {
            sb.append("TRUE");
        } else {
            sb.append("FALSE");
        }

        return sb.append("]").toString();
    }

    public final boolean isTrue() {
        return this.value.equals(Asn1Bytes.fromByte((byte) -1));
    }

    public final Asn1Boolean clone() {
        // Rebuilds from isTrue, so any content other than the single byte 0xFF clones as 0x00.
        return new Asn1Boolean(this.isTrue());
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
