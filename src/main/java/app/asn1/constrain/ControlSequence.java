/*
 * A list of ASN.1 elements built from an UpdateScript in a fixed order: phase code as an
 * enumerated value, label as an IA5 string, index as an integer, then a nested sequence with one
 * octet string per APDU.
 */
package app.asn1.constrain;

import app.asn1.ByteUtils;
import app.asn1.types.Asn1Constructed;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.EnumeratedValue;
import app.asn1.types.Ia5StringValue;
import app.asn1.types.IntegerValue;
import app.asn1.types.OctetStringValue;

import java.util.LinkedList;
import java.util.List;

public class ControlSequence extends LinkedList<Asn1Element> {
	public final UpdateScript source;

	public ControlSequence(UpdateScript script) {
		super();
		this.source = script;
		this.add(new EnumeratedValue(UpdateScript.getPhase(source).code));
		this.add(new Ia5StringValue(UpdateScript.getLabel(source)));
		this.add(new IntegerValue(ByteUtils.fromInt(UpdateScript.getIndex(source))));
		Asn1Constructed script2 = new Asn1Sequence();

		// The cast treats each item from getApdus as a String; each one becomes an octet string
		// through ByteUtils.fromString, in the script's order.
		for (String apdu : (List<String>) UpdateScript.getApdus(source)) {
			script2.add(new OctetStringValue(ByteUtils.fromString(apdu)));
		}

		this.add(script2);
	}
}
