/*
 * Represents an ASN.1 element with tag 0x31 that holds a list of child elements through
 * ConstructedValue. The parser supplies the children in the order they appear in the encoding.
 * dump prints each child on its own line, indented two spaces more than the set. copy is deep,
 * copying each child in turn, and clone delegates to it.
 */
package app.asn1.types;

import java.util.ArrayList;
import java.util.List;

import app.util.ByteUtils;
import app.util.TextConstants;
import app.util.TextUtil;

/**
 * Ordered Set
 */
public class SetValue extends ConstructedValue {

    public static final ByteUtils TAG = ByteUtils.fromInt(0x31);

    public SetValue(List<Asn1Element> ees) {
        super(TAG, ees);
    }

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */
    @Override
	public String dump(int level) {
        String tab = TextUtil.repeat(' ', level);

        StringBuilder ret = new StringBuilder(tab);
        // len is the byte length of the value that ConstructedValue holds, not the number of
        // children.
        ret.append(new StringBuilder("SET (len=").append(value.bytes.length).append(") [").toString());
        ret.append(TextConstants.LINE_SEPARATOR);
        for (Asn1Element ee : elements) {
            ret.append(ee.dump(level+2));
            ret.append(TextConstants.LINE_SEPARATOR);
        }
        ret.append(tab).append("]");

        return ret.toString();
    }

    /**
     * Return deep copy of this element
     * @return deep copy of this element
     */
    @Override
	public SetValue copy() {
        List<Asn1Element> ees = new ArrayList<>(elements.size());
        // Each child's own copy is used, so NullValue children stay the shared INSTANCE.
        for (Asn1Element ee: elements)
            ees.add(ee.copy());

        return new SetValue(ees);
    }

    @Override
	public Object clone() {
        // Returns the deep copy, not a shallow Object.clone.
        return copy();
    }
}
