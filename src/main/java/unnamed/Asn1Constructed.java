/*
 * Base for containers whose content bytes are the concatenated encodings of their children, kept
 * next to the child list. The constructor builds those bytes once, and addElement extends the list
 * and the bytes together, so the two match only while children are added through addElement.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

public abstract class Asn1Constructed extends Asn1Element implements Iterable<Asn1Node> {
    public List<Asn1Node> elements;

    public Asn1Constructed(Asn1Bytes tag, List<Asn1Node> elements) {
        super(tag, Asn1Bytes.EMPTY);
        // The list is held as passed, not copied, and addElement appends to it, so it must be
        // mutable.
        this.elements = elements;
        Iterator it = elements.iterator();

        while(it.hasNext()) {
            Asn1Node element = (Asn1Node)it.next();
            this.value = this.value.concat(element.getEncoding());
        }

    }

    public final int size() {
        return this.elements.size();
    }

    public abstract Asn1Node copy();

    public final Iterator<Asn1Node> iterator() {
        return this.elements.iterator();
    }

    public Object clone() {
        return this.copy();
    }

    public final Asn1Node getElement(int index) {
        return this.elements.get(index);
    }

    public final void addElement(Asn1Node element) {
        this.elements.add(element);
        this.value = this.value.concat(element.getEncoding());
    }
}
