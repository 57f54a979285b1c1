/*
 * Represents an ASN.1 element with tag 0x06 and decodes its bytes into dotted text once, in the
 * constructor, storing the text in oidString for dump. Each component is base-128, seven bits per
 * byte, with the high bit marking that more bytes follow. The first component carries the first
 * two arcs. Components too large for a long are finished in a BigInteger.
 */
package app.asn1.types;

import java.math.BigInteger;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class OidValue extends BaseValue {
	
	public static final ByteUtils TAG = ByteUtils.fromInt(0x06);

	/**
	 * OID as string
	 */
	public String oidString;

	/**
	 * Returns a printable representation of this element.
	 * 
	 * @param level
	 *            number of prefix spaces
	 */
	@Override
	public String dump(int level) {
		StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));

		ret.append("OID (len=" + value.bytes.length + ") [");
		ret.append(value);
		ret.append("/");
		ret.append(oidString);
		ret.append("]");

		return ret.toString();
	}

	public OidValue(ByteUtils value) {
		super(TAG, value);

		// extract string
		StringBuilder sb = new StringBuilder();

		// Stays true until the first component is done, because that component holds two arcs.
		boolean number = true;
		BigInteger bi = null;
		long oidLong = 0;
		for (int i = 0; i < value.bytes.length; i++) {
			int oidByte = value.byteAt(i) & 0xff;

			// switch to BigInteger before the next shift could overflow a long
			if (oidLong <= 72057594037927808L) {
				oidLong += (oidByte & 0x7f);

				if ((oidByte & 0x80) != 0) {
					// The shift happens only after adding and only when more bytes follow, so the
					// last byte is added unshifted. For example, 0x86 0x48 gives (6 << 7) + 0x48 =
					// 840.
					oidLong = oidLong << 7;
				} else {
					if (number) {
						// The first component X*40+Y is split: below 40 gives 0.Y, below 80 gives
						// 1.(v-40), else 2.(v-80). For example, 0x2a = 42 becomes 1.2.
						if (oidLong < 40) {
							sb.append('0');
						} else if (oidLong < 80) {
							sb.append('1');
							oidLong -= 40;
						} else {
							sb.append('2');
							oidLong -= 80;
						}

						number = false;
					}

					sb.append('.');
					sb.append(oidLong);
					oidLong = 0;
				}
			} else {
				// use BigInteger to parse oid
				if (bi == null) {
					bi = BigInteger.valueOf(oidLong);
				}
				// Acts as an add, because bi was just shifted left and its low seven bits are
				// zero.
				bi = bi.or(BigInteger.valueOf(oidByte & 0x7f));

				if ((oidByte & 0x80) != 0) {
					bi = bi.shiftLeft(7);
				} else {
					// Only a first component above the long threshold reaches this point, and that
					// is far above 80, so arc 2 is the only case.
					if (number) {
						sb.append('2');
						bi = bi.subtract(BigInteger.valueOf(80));
						number = false;
					}

					sb.append('.');
					sb.append(bi);
					// Clearing both bi and oidLong lets the next component start again in the long
					// path.
					bi = null;
					oidLong = 0;
				}
			}
		}

		oidString = sb.toString();
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Asn1Element copy() {
		return new OidValue(value);
	}

	/**
	 * Return a copy of this element
	 * 
	 * @return copy of this element
	 */
	@Override
	public Object clone() {
		return new OidValue(value);
	}

}
