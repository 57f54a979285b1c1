/*
 * Keeps an ECDSA signature as the integers r and s, reading them from a two-element Asn1Sequence
 * and encoding them as one. Each encoding or tag request builds a new sequence from the current r
 * and s.
 */
package unnamed;

import java.math.BigInteger;

/**
 * Represents an ECDSA signature value consisting of r and s.
 * */
public final class EcdsaSigValue implements Asn1Node {

	public final BigInteger r;
	public final BigInteger s;

	public static EcdsaSigValue parse(final Asn1Node input) {
		HexUtil2.requireNonNull(input);
		// Input must be an Asn1Sequence whose elements 0 and 1 are Asn1Integer; anything else
		// fails with ClassCastException.
		Asn1Sequence sequence = (Asn1Sequence) input;
		Asn1Integer rnum = (Asn1Integer) sequence.getElement(0);
		Asn1Integer snum = (Asn1Integer) sequence.getElement(1);
		return new EcdsaSigValue(rnum.getBigInteger(), snum.getBigInteger());
	}

	private final Asn1Sequence newView() {
		return new Asn1Sequence(new EcdsaComponentsView(this));
	}

	public EcdsaSigValue(final BigInteger r, final BigInteger s) {
		this.r = r;
		this.s = s;
	}

	@Override
	public final EcdsaSigValue clone() {
		return new EcdsaSigValue(this.r, this.s);
	}

	@Override
	public Asn1Bytes getEncoding() {
		return newView().getEncoding();
	}

	@Override
	public Asn1Bytes getTag() {
		return newView().tag;
	}

	@Override
	public Asn1Node copy() {
		return clone();
	}

	@Override
	public String formatHeader(int indentCount) {
		StringBuilder sb = new StringBuilder();
		String indent = Strings.repeat(' ', indentCount);
		sb.append(indent).append("EcdsaSigValue").append(" [");
		sb.append("r: ").append(this.r);
		// Unlike the other headers, this one ends with a newline.
		sb.append(", s: ").append(this.s).append("]\n");
		return sb.toString();
	}

	@Override
	public final String toString() {
		return formatHeader(0);
	}
}
