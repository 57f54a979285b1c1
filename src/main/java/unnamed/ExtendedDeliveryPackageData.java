/*
 * Holds the version, delivery package and customer control image, and encodes them as the sequence
 * [IA5 "EDP", INTEGER version, delivery package, customer image]. This is the layout
 * ExtendedDeliveryPackage's file constructor checks. The sequence is rebuilt on every call.
 * getHashBytes hashes the full encoding with HexUtil2.sha256.
 */
package unnamed;

public final class ExtendedDeliveryPackageData implements Asn1Node {

	private final int version;
	public final DeliveryPackage deliveryPackageObject;
	public final CustomerControlImage customerControlImage;

	public ExtendedDeliveryPackageData(int version, DeliveryPackage deliveryPackage, CustomerControlImage customerControlImage) {
		this.version = version;
		// Both children are cloned, so the instance does not share the caller's objects, and
		// clone() gets fresh copies.
		this.deliveryPackageObject = deliveryPackage.clone();
		this.customerControlImage = customerControlImage.clone();
	}

	private final Asn1Sequence toSequence() {
		Asn1Sequence sequence = new Asn1Sequence();
		sequence.addElement(new Asn1Ia5String("EDP"));
		sequence.addElement(new Asn1Integer(version));
		sequence.addElement(deliveryPackageObject);
		sequence.addElement(customerControlImage);
		return sequence;
	}
	
	/**
	 * Hashes the complete encoding, header included, not just the content that getTag returns.
	 */
	public final byte[] getHashBytes() {
		Asn1Bytes data = getEncoding();
		return HexUtil2.sha256(data.toByteArray());
	}
	
	@Override
	public final ExtendedDeliveryPackageData clone() {
		return new ExtendedDeliveryPackageData(this.version, this.deliveryPackageObject, this.customerControlImage);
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
	
		// Encodes and hashes the whole tree each time it is formatted.
		String pre = Strings.repeat(' ', indent), hash = Asn1Bytes.wrap(this.getHashBytes()).toString();
			
		StringBuilder sb = new StringBuilder();
		sb.append(pre);
		sb.append("ExtendedDeliveryPackageData (calculated hash: " + hash + "\n");
		sb.append(pre);
		sb.append("  Tag EDP\n");
		sb.append(pre);
		sb.append("  Version " + version + "\n");
		sb.append(deliveryPackageObject.formatHeader(indent + 2));
		sb.append("\n");
		sb.append(customerControlImage.formatHeader(indent + 2));
		sb.append("\n");
		sb.append(pre);
		sb.append("End of ExtendedDeliveryPackageData");
		return sb.toString();
	}
	
	public final String toString() {
		return formatHeader(0);
	}
}
