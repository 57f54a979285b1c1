/*
 * Copies an UpdateControlData's entries into a plain object list so an Asn1Sequence can be built
 * from them. It keeps the owner as a back reference.
 */
package unnamed;

import java.util.LinkedList;

final class ControlEntryList extends LinkedList<Object> {

	private static final long serialVersionUID = 1L;
	
	final UpdateControlData owner;
	
	public ControlEntryList(UpdateControlData owner) {
		super();
		this.owner = owner;
		addAll(owner.entries);
	}
}
