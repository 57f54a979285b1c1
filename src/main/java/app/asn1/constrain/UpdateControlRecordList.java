/*
 * A LinkedList of ASN.1 elements that is filled with an UpdateControlData's records when it is
 * built, so it can serve as a sequence's children.
 */
package app.asn1.constrain;

import app.asn1.types.Asn1Element;

import java.util.LinkedList;

public class UpdateControlRecordList extends LinkedList<Asn1Element> {
	public final UpdateControlData data;

	public UpdateControlRecordList(UpdateControlData data) {
		super();
		this.data = data;
		addAll(UpdateControlData.recordsOf(data));
	}
}
