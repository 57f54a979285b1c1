/*
 * Builds the four elements of one update script sequence: an ENUMERATED stage code, an IA5 name,
 * an INTEGER sequence number, and a SEQUENCE of APDU octet strings decoded from hex. These are the
 * indexes 0 to 3 that ExtendedDeliveryPackage's parser reads back. The owning script is kept as
 * entry.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

final class ScriptEntryList extends LinkedList<Object> {
	
private static final long serialVersionUID = 1L;
final UpdateScript entry;

public ScriptEntryList(UpdateScript owner) {
	super();
	this.entry = owner;
	add(new Asn1Enumerated(Asn1Bytes.ofInt(owner.stage.code)));
	add(new Asn1Ia5String(owner.name));
	add(new Asn1Integer(owner.sequence));
	Asn1Constructed apdus = new Asn1Sequence();
	// The unchecked cast requires apdus to hold hex strings; any other element type throws
	// ClassCastException.
	for(String apdu : (List<String>) owner.apdus) {
		apdus.addElement(new Asn1OctetString(Asn1Bytes.fromHex(apdu)));
	}
	add(apdus);
}
}
