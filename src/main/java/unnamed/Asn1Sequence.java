/*
 * SEQUENCE (tag 0x30) whose content is the concatenated encodings of its children, in order. It
 * prints and copies itself like Asn1Set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class Asn1Sequence extends Asn1TaggedConstructed {
    /**
     * fromInt drops leading zero bytes, so this tag is the single byte 30.
     */
    public static final Asn1Bytes SEQUENCE_TAG = Asn1Bytes.fromInt(0x30);

    public Asn1Sequence() {
        super(SEQUENCE_TAG);
    }

    @SuppressWarnings("unchecked")
    public Asn1Sequence(List<?> elements) {
        super(SEQUENCE_TAG, (List<Asn1Node>) elements);
    }

    /**
     * Prints each child on its own line, indented two more spaces than this level; len is the
     * length of value in bytes, not the number of children.
     */
    public String formatHeader(int indent) {
        String indentStr = Strings.repeat(' ', indent);
        StringBuilder sb = new StringBuilder(indentStr);
        sb.append("SEQUENCE (len=" + this.value.length() + ") [");
        sb.append(Platform.NEWLINE);
        for (Asn1Node child : this.elements) {
            sb.append(child.formatHeader(indent + 2));
            sb.append(Platform.NEWLINE);
        }
        return sb.append(indentStr).append("]").toString();
    }

    /**
     * Replaces each child with its own copy() result, then builds a new sequence from that list.
     */
    public Asn1Sequence clone() {
        List<Asn1Node> newElements = new ArrayList<>(this.elements.size());
        for (Asn1Node element : this.elements) {
            newElements.add(element.copy());
        }
        return new Asn1Sequence(newElements);
    }

    /**
     * Same result as clone, so callers holding an Asn1Node also get the per-child copy.
     */
    public Asn1Node copy() {
        return this.clone();
    }
}
