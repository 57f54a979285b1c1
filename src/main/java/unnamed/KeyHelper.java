/*
 * Decodes DER bytes into elements. The first tag byte picks the element: a constructed tag of the
 * context, application or private class gives an Asn1TaggedConstructed with its children decoded,
 * any other tag with a class bit set an Asn1TaggedElement, and universal tags their own element
 * types. SEQUENCE and SET children are decoded in order. Unknown universal tags, short input and
 * lengths that run past the input raise Asn1Exception.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class KeyHelper {

    /**
     * Decodes the first element of the input. Bytes after it are ignored, unless strict is set,
     * when they raise Asn1Exception.
     */
    public static Asn1Node decode(Asn1Bytes input, boolean strict) {
        HexUtil2.requireNonNull(input);
        byte[] in = input.bytes;
        int[] end = new int[1];
        Asn1Node node = decodeAt(in, 0, end);
        if (strict && end[0] != in.length) {
            throw new Asn1Exception("Unexpected data after the element");
        }
        return node;
    }

    // Decodes the element at offset; end[0] receives the offset just past it.
    private static Asn1Node decodeAt(byte[] in, int offset, int[] end) {
        int pos = offset;
        if (pos >= in.length) {
            throw new Asn1Exception("Input too short");
        }
        int first = in[pos++] & 0xff;
        // High-tag-number form: the low five bits all set, then bytes while bit 8 is set.
        if ((first & 0x1f) == 0x1f) {
            while (pos < in.length && (in[pos] & 0x80) != 0) {
                pos++;
            }
            pos++;
        }
        if (pos >= in.length) {
            throw new Asn1Exception("Input too short");
        }
        Asn1Bytes tag = new Asn1Bytes(java.util.Arrays.copyOfRange(in, offset, pos));
        int length = in[pos++] & 0xff;
        if ((length & 0x80) != 0) {
            int count = length & 0x7f;
            if (count == 0 || count > 4 || pos + count > in.length) {
                throw new Asn1Exception("Invalid length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (in[pos++] & 0xff);
            }
        }
        if (length < 0 || length > in.length - pos) {
            throw new Asn1Exception("Length exceeds the input");
        }
        Asn1Bytes value = new Asn1Bytes(java.util.Arrays.copyOfRange(in, pos, pos + length));
        end[0] = pos + length;

        int tagClass = first & 0xe0;
        if (tagClass == 0xa0 || tagClass == 0x60 || tagClass == 0xe0) {
            return new Asn1TaggedConstructed(tag, decodeAll(value.bytes), 0);
        }
        if ((first & 0xc0) != 0) {
            return new Asn1TaggedElement(tag, value);
        }
        switch (first) {
            case 0x01:
                return new Asn1Boolean(value.length() > 0 && value.bytes[0] == (byte) 0xff);
            case 0x02:
                return new Asn1Integer(value);
            case 0x04:
                return new Asn1OctetString(value);
            case 0x05:
                return Asn1Null.INSTANCE;
            case 0x06:
                return new Asn1Oid(value);
            case 0x0a:
                return new Asn1Enumerated(value);
            case 0x13:
                return new Asn1PrintableString(value);
            case 0x16:
                return new Asn1Ia5String(value);
            case 0x18:
                return new Asn1GeneralizedTime(value);
            case 0x1b:
                return new Asn1GeneralString(value);
            case 0x1e:
                return new BmpString(value);
            case 0x30:
                return new Asn1Sequence(decodeAll(value.bytes));
            case 0x31:
                return new Asn1Set(decodeAll(value.bytes));
            default:
                throw new Asn1Exception("Unknown tag '" + tag + "' or unimplemented type");
        }
    }

    private static List<Asn1Node> decodeAll(byte[] content) {
        List<Asn1Node> children = new ArrayList<>();
        int[] end = new int[1];
        int pos = 0;
        while (pos < content.length) {
            children.add(decodeAt(content, pos, end));
            pos = end[0];
        }
        return children;
    }
}
