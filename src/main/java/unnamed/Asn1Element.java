/*
 * Base of the primitive and constructed elements: a tag and the content bytes. The encoding is the
 * tag, the DER length of the content and the content itself; lengths below 128 take one byte, longer
 * ones 0x80 plus the number of length bytes, then the length big-endian. getTag gives the content
 * bytes, as every caller reads them (hashes, signatures, APDUs, stage codes).
 */
package unnamed;

public abstract class Asn1Element implements Asn1Node {
    public final Asn1Bytes tag;
    public Asn1Bytes value;

    public Asn1Element(Asn1Bytes tag, Asn1Bytes value) {
        this.tag = tag;
        this.value = value;
    }

    public static Asn1Bytes encodeLength(int length) {
        if (length < 0x80) {
            return Asn1Bytes.fromByte((byte) length);
        }
        Asn1Bytes lengthBytes = Asn1Bytes.fromInt(length);
        return lengthBytes.prepend(Asn1Bytes.fromByte((byte) (0x80 | lengthBytes.length())));
    }

    public Asn1Bytes getEncoding() {
        return this.tag.concat(encodeLength(this.value.length())).concat(this.value);
    }

    public Asn1Bytes getTag() {
        return this.value;
    }

    public Object clone() {
        return this.copy();
    }
}
