/*
 * Encodes the JCI image data sequence described in the block comment, in field order: tag,
 * version, control data, optional extension. The constructor clones the control data and
 * extension, so instances do not share them. Only the private constructor can set omitControlData;
 * the public one always leaves it false, and clone carries the flag forward.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

/*
* The ASN.1 syntax is described as follows:
* JCOPControlImageData ::= SEQUENCE {
* 	tag IA5String // JCI
* 	version INTEGER
* 	updateControlData UpdateControlData
* 	extensions Constrains OPTIONAL
* }
* 
* UpdateControlData::= SEQUENCE OF UpdateControlElement
*
* UpdateControlElement ::= OCTET STRING
*	(length-prefixed OS IDs, RSNs, CSNs, FSNs, script index and hash)
*/

public final class JcopControlImageData implements Asn1Node {
	/**
	 * Not final. It is assigned only in the private constructor, so it is fixed once the instance
	 * is built.
	 */
	private boolean omitControlData = false;
	public final UpdateControlData controlData;
	private final Constrains extension;
	private final int version;
	
	/**
	 * Used by clone so that the omit flag survives copying.
	 */
	private JcopControlImageData(int version, UpdateControlData controlData, Constrains extension, boolean omitControlData) {
		this.version = version;
		this.controlData = controlData.clone();
		this.extension = extension != null ? extension.clone() : null;
		this.omitControlData = omitControlData;
	}
	
	
	/**
	 * A null extension means no fourth element is encoded. This matches the parser, which reads
	 * index 3 only when it exists.
	 */
	public JcopControlImageData(int version, UpdateControlData controlData, Constrains extension) {
		int flag = HexUtil2.ZERO;
		this.version = version;
		this.controlData = controlData.clone();
		this.extension = extension != null ? extension.clone() : null;
	}
	
	public final Asn1Sequence toSequence() {
		List<Object> sequence = new LinkedList<Object>();
		sequence.add(new Asn1Ia5String("JCI"));
		sequence.add(new Asn1Integer(version));
		// When control data is omitted, a present extension moves to index 2, where
		// ExtendedDeliveryPackage's parser expects the update control sequence.
		if (!omitControlData) {
			sequence.add(controlData);
		}
		if (extension != null) {
			sequence.add(extension);
		}
		return new Asn1Sequence(sequence);
	}
	
	@Override
	public final JcopControlImageData clone() {
		return new JcopControlImageData(version, controlData, extension, omitControlData);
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

		///////////////////////////////////
		// JCOP control image data

		String pre = Strings.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		
		sb.append(pre);
		sb.append("JCOPControlImageData\n");
		
		sb.append(pre);
		sb.append("  Tag JCI\n");
		
		sb.append(pre);
		sb.append("  Version " + version + "\n");
		
		// update control data
		
		sb.append(controlData.formatHeader(indent + 2));
		sb.append("\n");
		sb.append((extension != null) ? extension.formatHeader(indent + 2) + "\n" : "");
		
		sb.append(pre);
		sb.append("End of JCOPControlImageData");
		
		return sb.toString();

	}
	
	@Override
	public final String toString() {
		return formatHeader(0);
	}

}
