/*
 * Static helpers for hex text, SHA-256 and SHA-384 digests, null checks and fixed-width padding.
 * Byte-to-hex output is always upper case, and fromHex accepts only whole byte pairs.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <em>Note:</em> All encoding/decoding functions treat strings as a series of hex
 * characters: "AAFF" -&gt; {0xAA, 0xFF}
 */
public final class HexUtil2 {

	public static final int ZERO = 0;
	private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Always parses base 16, with or without a 0x prefix, so "10" and "0x10" both give 16. A bare
	 * "0x" is too short to strip and throws NumberFormatException.
	 */
	public static Integer toInteger(final String hexOrDecString) {
		if (hexOrDecString.length() > 2
				&& (hexOrDecString.charAt(1) == 'X' || hexOrDecString
						.charAt(1) == 'x')) {
			return Integer.parseInt(hexOrDecString.substring(2), 16);
		} else
			return Integer.parseInt(hexOrDecString, 16);
	}

	public static String toHex(final byte input[]) {
		final StringBuilder sb = new StringBuilder();
		for (final byte element : input) {
			sb.append(byteToHex(element));
		}
		return sb.toString().toUpperCase();
	}

	public static String byteToHex(final byte b) {
		// Masking keeps only the two nibbles of the sign-extended byte, so (byte)0x9A gives "9A".
		return new String(new char[] { HEX_DIGITS[(b & 0xf0) >>> 4],
				HEX_DIGITS[b & 0x0f] });
	}

	public static String sha256Hex(final byte[] data) {
		return toHex(sha256(data));
	}

	public static String leftPad(String s, int x) {
		if (s.length() > x) {
			x = s.length();
		}

		// Width and precision are both x, and padding goes on the left with spaces: leftPad("AB",
		// 4) is "  AB". Raising x to the string's length avoids truncation.
		return String.format("%" + x + "." + x + "s", s);
	}

	public static void requireNonNull(Object x) {
		if (x == null)
			throw new IllegalArgumentException(
					"Parameter should not be null");
	}

	/**
	 * sha256 Generate a sha256 Hash after checking for null
	 *
	 * @param data
	 *            byte[]
	 * @return the sha256 hash
	 * */
	public static byte[] sha256(final byte[] data) {
		if (data == null) {
			throw new NullPointerException(
					"CryptoError: Input to generate hash is null or invalid.\n");
		}
		// Falls back to Asn1Bytes.DEFAULT's bytes after printing the stack trace when the digest
		// algorithm is unavailable.
		byte[] sha256Output = Asn1Bytes.DEFAULT.toBytes();

		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			sha256Output = md.digest(data);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return sha256Output;
	}

	/**
	 * sha384 Generate a sha384 Hash after checking for null
	 *
	 * @param data
	 *            byte[]
	 * @return the sha384 hash
	 * */
	public static byte[] sha384(final byte[] data) {
		if (data == null) {
			throw new NullPointerException(
					"CryptoError: Input to generate hash is null or invalid.\n");
		}
		byte[] sha384Output = Asn1Bytes.DEFAULT.toBytes();

		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-384");
			sha384Output = md.digest(data);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return sha384Output;
	}

	public static byte[] fromHex(final String hex) {
		HexUtil2.requireNonNull(hex);
		// Every 0X in the upper-cased input is removed, and the remaining text must be one or more
		// pairs of hex digits, so an empty or odd-length string throws.
		final String hex2 = hex.toUpperCase().replace("0X", "");
		if (!(hex2.matches("([0-9A-F][0-9A-F])+"))) {
			throw new IllegalArgumentException("Invalid hex string:" + hex2);
		}

		final int len = hex2.length();
		final byte[] data = new byte[len >> 1];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hex2.charAt(i), 16) << 4) + Character
					.digit(hex2.charAt(i + 1), 16));
		}
		return data;
	}

	public static String center(final String str, final int len) {

		if (len <= str.length()) {
			return str;
		}

		final StringBuilder s = new StringBuilder(len);

		// The left side gets half the spare width rounded down and the right side the rest:
		// center("AB", 7) has two spaces before and three after.
		for (int i = 0; i < (len - str.length()) / 2; i++) {
			s.append(" ");
		}

		s.append(str);
		while (s.length() < len) {
			s.append(" ");
		}

		return s.toString();
	}

	public static String toHex4(final int input) {
		// Pads to at least four upper-case digits, so 255 gives "00FF".
		return String.format("%04X", input);
	}
}
