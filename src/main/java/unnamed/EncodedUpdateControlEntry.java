/*
 * Adds the octet-string form to an update control entry. Each list is written as a one-byte length
 * followed by two-byte big-endian values. The script index and hash are each length-prefixed, and
 * the whole result is wrapped in an OCTET STRING. readLengthValues is the matching reader that
 * ExtendedDeliveryPackage's parser calls field by field.
 */
package unnamed;

import java.util.List;

public final class EncodedUpdateControlEntry extends UpdateControlEntry implements Asn1Node {

	// Reads a length byte followed by big-endian 16-bit values
	public static int readLengthValues(byte[] arr, int offset, List<? super Integer> output) {
		int i = offset;
		// The length is a byte count, not a value count. For example, 04 00 01 01 02 yields 1 and
		// 258 and returns offset+5.
		int len = arr[i++] & 0xFF;
		for(int j = 0; j < len; j += 2, i += 2) {
			// The char cast keeps only 16 bits, so values are unsigned: FF FF gives 65535, not -1.
			output.add(Integer.valueOf((char)(arr[i] << 8 | arr[i + 1] & 0xFF)));
		}
		return i;
	}
		
	private static Asn1Bytes prefixLength(Asn1Bytes theBytes) {
		// Each field length must fit in the single prefix byte, so more than 255 bytes throws.
		if (theBytes.length() > 0xFF) {
			throw new RuntimeException("Unable to encode to LV as length for a field is over one byte.");
		}
		return theBytes.prepend(Asn1Bytes.ofByte((byte)theBytes.length()));
	}
	
	private static Asn1Bytes encodeIntegers(List<?> listOfInts) {
		Asn1Bytes result = Asn1Bytes.EMPTY;
		for(Object given : listOfInts) {
			Asn1Bytes encoded = Asn1Bytes.ofInt((Integer)given);
			// A one-byte encoding gets a leading 00, so each value takes two bytes, as
			// readLengthValues expects.
			if (encoded.length() < 2) {
				encoded = Asn1Bytes.fromHex("00").append(encoded);
			}
			result = result.append(encoded);
		}
		return prefixLength(result);
	} 
	
	private final Asn1OctetString toOctetString() {
		Asn1Bytes result = 
				Asn1Bytes.EMPTY.append(encodeIntegers(this.osIds))
							.append(encodeIntegers(this.rsns))
							.append(encodeIntegers(this.csns))
							.append(encodeIntegers(this.fsns))
							.append(prefixLength(Asn1Bytes.ofInt(this.scriptIndex))).append(prefixLength(this.hash));
		return new Asn1OctetString(result);
	}
	
	@Override
	public final Asn1Bytes getEncoding() {
		return toOctetString().getEncoding();
	}
	
	@Override
	public final Asn1Bytes getTag() {
		return toOctetString().value;
	}
	
	@Override
	public final Asn1Node copy() {
		return clone();
	}

	@Override
	public final EncodedUpdateControlEntry clone() {
		return new EncodedUpdateControlEntry(osIds, rsns, csns, fsns, scriptIndex, hash);
	}
	
	public EncodedUpdateControlEntry
	(
			List<?> osIds, 
			List<?> rsnNos, 
			List<?> csnNos, 
			List<?> fsnNos, 
			Integer scriptIndex, 
			Asn1Bytes hash
	)
	{
		super(osIds, rsnNos, csnNos, fsnNos, scriptIndex, hash);
	}
}
