/*
 * Holds an OBJECT IDENTIFIER (tag 6) and decodes its content once, at construction, into a dotted
 * string that only the header uses. Each subidentifier is read in base 128, where a set high bit
 * means more bytes follow and the low seven bits carry the value.
 */
package unnamed;

import java.math.BigInteger;

public final class Asn1Oid extends Asn1Element {
    public static final Asn1Bytes OID_TAG = Asn1Bytes.fromInt(6);
    private String dottedOid;

    public Asn1Oid(Asn1Bytes value) {
        super(OID_TAG, value);
        // skipped becomes true once the first subidentifier is written, because that one encodes
        // the first two arcs together.
        boolean skipped = false;
        long subidentifier = 0L;
        BigInteger big_subidentifier = null;
        StringBuilder s = new StringBuilder();

        // Empty content gives an empty string, and a last byte whose high bit is set leaves its
        // partial value unwritten.
        for(int i = 0; i < value.length(); ++i) {
            byte b = value.byteAt(i);
            long value_part = (long)(b & 127);
            int cont_bit = b & 128;
            long updated_subidentifier;
            // Once the running value passes this bound, accumulation continues in BigInteger;
            // after shiftLeft(7) the low seven bits are zero, so or() adds value_part.
            if (subidentifier > 72057594037927808L) {
                if (big_subidentifier == null) {
                    big_subidentifier = BigInteger.valueOf(subidentifier);
                }

                big_subidentifier = big_subidentifier.or(BigInteger.valueOf(value_part));
                if (cont_bit == 0) {
                    // A first subidentifier this large is always at least 80, so it splits as arc
                    // 2 and the remainder.
                    if (!skipped) {
                        s.append('2');
                        big_subidentifier = big_subidentifier.subtract(BigInteger.valueOf(80L));
                    }

                    s.append('.');
                    s.append(big_subidentifier);
                    subidentifier = 0L;
                    skipped = true;
                    big_subidentifier = null;
                } else {
                    big_subidentifier = big_subidentifier.shiftLeft(7);
                }
            } else {
                updated_subidentifier = subidentifier + value_part;
                if (cont_bit == 0) {
                    if (!skipped) {
                        // Example: content 2A 86 48 reads 42 as 1.2, then (6 << 7) + 72 = 840,
                        // giving 1.2.840.
                        if (updated_subidentifier < 40L) {
                            s.append('0');
                        } else if (updated_subidentifier < 80L) {
                            s.append('1');
                            updated_subidentifier -= 40L;
                        } else {
                            s.append('2');
                            updated_subidentifier -= 80L;
                        }
                    }

                    s.append('.');
                    s.append(updated_subidentifier);
                    subidentifier = 0L;
                    skipped = true;
                } else {
                    subidentifier = updated_subidentifier << 7;
                }
            }
        }

        this.dottedOid = s.toString();
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "OID (len=" + this.value.length() + ") [" + this.value + "/" + this.dottedOid + "]";
    }

    public final Asn1Oid clone() {
        return new Asn1Oid(this.value);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
