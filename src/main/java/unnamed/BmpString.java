/*
 * Holds a BMPString value under tag 30 and decodes it as big-endian 16-bit code units for display.
 */
package unnamed;

/**
 * BMPString: <b>B</b>asic <b>M</b>ultilingual <b>P</b>lane<br/>
 * tag {@linkplain Asn1Bytes#fromInt(int) 30}
 * */
public final class BmpString extends Asn1StringValue {

	public static final Asn1Bytes TAG = Asn1Bytes.fromInt(30);

	public BmpString(Asn1Bytes d) {
		super(TAG, d);
	}
	
	@Override
	public final BmpString clone() {
		return new BmpString(super.value);
	}

	@Override
	public Asn1Node copy() {
		return clone();
	}

	@Override
	public String formatHeader(int indentCount) {
		StringBuilder sb = new StringBuilder();
		sb.append(Strings.repeat(' ', indentCount));
		sb.append(Asn1Formatter.withLength(this, "BMP STRING (len=", ") ["));
		sb.append(getStringValue()).append("]");
		return sb.toString();
	}

	/**
	 * Decodes the value as a sequence of big-endian 16-bit characters.
	 */
	@Override
	public String getStringValue() {
		byte raw[] = value.toBytes();
		final char out[] = new char[(raw.length >> 1)];
		// Each character is two bytes, high byte first, so 00 41 00 42 gives "AB". An odd trailing
		// byte is dropped, and the char cast discards sign extension from the high byte.
		for (int i = 0, j = 0; i != out.length; i++, j += 2) {
			out[i] = (char) (raw[j] << 8 | (0xff & raw[j + 1]));
		}
		return String.valueOf(out);
	}
}
