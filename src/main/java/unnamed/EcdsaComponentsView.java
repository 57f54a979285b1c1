/*
 * Holds an EcdsaSigValue's r and s as two Asn1Integer elements, r at index 0 and s at index 1, to
 * back its Asn1Sequence.
 */
package unnamed;

import java.util.LinkedList;

/**
 * Internal class for {@link EcdsaSigValue#newView()}.
 * */
final class EcdsaComponentsView extends LinkedList {

	private static final long serialVersionUID = 1L;
	final EcdsaSigValue owner;

	public EcdsaComponentsView(final EcdsaSigValue ecdsaSigValue) {
		super();
		this.owner = ecdsaSigValue;
		add(0, new Asn1Integer(owner.r));
		add(1, new Asn1Integer(owner.s));
	}
}
