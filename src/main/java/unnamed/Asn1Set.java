/*
 * Holds a SET (tag 49, 0x31) whose content is the concatenated encodings of its children. The
 * header lists each child on its own line, and clone copies every child before building the new
 * set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Asn1Set extends Asn1TaggedConstructed {
    public static final Asn1Bytes SET_TAG = Asn1Bytes.fromInt(49);

    public Asn1Set(List<Asn1Node> values) {
        super(SET_TAG, values);
    }

    public final String formatHeader(int indent) {
        String indentStr = Strings.repeat(' ', indent);
        StringBuilder sb = new StringBuilder();
        sb.append(indentStr);
        sb.append("SET (len=" + this.value.length() + ") [");
        sb.append(Platform.NEWLINE);
        Iterator it = this.elements.iterator();

        while(it.hasNext()) {
            Asn1Node child = (Asn1Node)it.next();
            // Each child formats its own subtree at indent + 2, so nested containers indent by two
            // more spaces at each level.
            sb.append(child.formatHeader(indent + 2));
            sb.append(Platform.NEWLINE);
        }

        return sb.append(indentStr).append("]").toString();
    }

    public final Asn1Set clone() {
        List<Asn1Node> newElements = new ArrayList(this.elements.size());
        Iterator it = this.elements.iterator();

        while(it.hasNext()) {
            Asn1Node element = (Asn1Node)it.next();
            // copy() on each child makes the clone deep, except that Asn1Null children remain the
            // one shared instance.
            newElements.add(element.copy());
        }

        return new Asn1Set(newElements);
    }

    public final Asn1Node copy() {
        return this.clone();
    }
}
