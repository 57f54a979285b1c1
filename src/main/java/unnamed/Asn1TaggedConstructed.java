/*
 * Container element under a tag chosen by the caller, whose content is the encodings of its
 * children. It prints itself as an indented tree and deep-copies itself, and Asn1Set reuses this
 * behaviour with a fixed tag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Asn1TaggedConstructed extends Asn1Constructed {
    public Asn1TaggedConstructed(Asn1Bytes tag, List<Asn1Node> elements) {
        super(tag, elements);
    }

    public Asn1TaggedConstructed(Asn1Bytes tag, List<Asn1Node> elements, int unused) {
        super(tag, elements);
    }

    public Asn1TaggedConstructed(Asn1Bytes tag) {
        // Starts from an empty mutable list, so children can be added later through addElement.
        super(tag, new ArrayList(0));
    }

    public String formatHeader(int indent) {
        String indentStr = Strings.repeat(' ', indent);
        StringBuilder sb = new StringBuilder();
        sb.append(indentStr);
        sb.append("TAGGED CONTAINER (tag=");
        sb.append(this.tag);
        sb.append("; len=" + this.value.length() + ") [");
        sb.append(Platform.NEWLINE);
        Iterator it = this.elements.iterator();

        while(it.hasNext()) {
            Asn1Node child = (Asn1Node)it.next();
            sb.append(child.formatHeader(indent + 2));
            sb.append(Platform.NEWLINE);
        }

        // The closing bracket uses the container's own indent, so it lines up with the opening
        // line.
        return sb.append(indentStr).append("]").toString();
    }

    public Asn1TaggedConstructed clone() {
        List<Asn1Node> newElements = new ArrayList(this.elements.size());
        Iterator it = this.elements.iterator();

        while(it.hasNext()) {
            Asn1Node element = (Asn1Node)it.next();
            // Each child is copied with copy(), and the constructor rebuilds the parent's content
            // bytes from those copies.
            newElements.add(element.copy());
        }

        return new Asn1TaggedConstructed(this.tag, newElements, 0);
    }

    public Asn1Node copy() {
        return this.clone();
    }
}
