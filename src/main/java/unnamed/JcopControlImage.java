/*
 * Pairs the control image data with an optional signature. When a signature is set, it encodes as
 * [data, OCTET STRING signature]; otherwise the sequence has only the data element.
 * secondSignature is only passed along by clone; it is never encoded or printed.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public final class JcopControlImage implements Asn1Node {

	public final JcopControlImageData controlImageData;
	private Asn1Bytes signature = null;
	private Asn1Bytes secondSignature = null;
	
	/**
	 * Used by clone. It copies both signature buffers, so clones do not share them.
	 */
	private JcopControlImage(JcopControlImageData data, Asn1Bytes signature, Asn1Bytes secondSignature) {
		this.controlImageData = data.clone();
		if (signature != null) {
			this.signature = signature.clone();
		}
		if (secondSignature != null) {
			this.secondSignature = secondSignature.clone();
		}
	}	
	
	/**
	 * Stores the signature reference as given, without cloning. Null means the encoding gets no
	 * signature element, which matches the one-element case the parser handles.
	 */
	public JcopControlImage(JcopControlImageData data, Asn1Bytes signature) {
		this.controlImageData = data.clone();
		this.signature = signature;
	}	
	
	public final Asn1Sequence toSequence() {
		List<Object> sequence = new LinkedList<Object>();
		sequence.add(controlImageData);
		if (signature != null) {
			sequence.add(new Asn1OctetString(signature));
		}
		return new Asn1Sequence(sequence);
	}
	
	@Override
	public final Asn1Bytes getEncoding() {
		return toSequence().getEncoding();
	}
	
	@Override
	public final Asn1Bytes getTag() {
		return toSequence().value;
	}
	
	@Override
	public final Asn1Node copy() {
		return clone();
	}

	@Override
	public final String formatHeader(int indent) {
		String spaces = Strings.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		sb.append(spaces);
		// The printed hash is the sha256Hex of the full encoding, turned back into bytes with
		// fromHex so it prints in Asn1Bytes form.
		sb.append("JCOPControlImage (calculated hash: " + Asn1Bytes.fromHex(HexUtil2.sha256Hex(this.getEncoding().toByteArray())) + ")" + "\n");
		sb.append(controlImageData.formatHeader(indent + 2));
		sb.append("\n");
		sb.append(spaces);
		sb.append("  Signature" + " [" + signature + "]\n");
		sb.append(spaces);
		sb.append("End of JCOPControlImage");
		return sb.toString();
	}

	public final String toString() {
		return formatHeader(0);
	}
	
	@Override
	public final JcopControlImage clone() {
		return new JcopControlImage(this.controlImageData, this.signature, this.secondSignature);
	}
}
