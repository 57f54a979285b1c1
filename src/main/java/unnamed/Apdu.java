/*
 * Splits a byte image into numbered command APDUs and renders an APDU as a hex string. fragment
 * reuses one Apdu, setting P1 to the frame counter, P2 to 1 for every frame but the last, and Lc
 * to the payload length. Each frame is formatted at once, so reusing the object does not alias
 * earlier results.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

public final class Apdu {

	private final byte cla;
	private final byte ins;
	private byte p1;
	private byte p2;
	private byte le;
	private String lc;
	private byte[] data;

	public Apdu(final byte cla, final byte ins) {
		this.cla = cla;
		this.ins = ins;
	}

	/**
	 * Fragment image into APDU entries &amp; set values
	 * 
	 * @throws UnsupportedScriptException
	 *             if type is neither 0xAA nor 0xBB
	 * */
	@SneakyThrows
	public static List fragment(final byte[] image, byte type,
			final Integer blockSize, final boolean changePermittedFlag)
			 {
		HexUtil2.requireNonNull(image);
		final int secureBlockCla = 0xa1;
		final int updateIns = 0xaa;
		final int secureIns = 0xbb;

		Apdu apdu;

		// CLA is 0xA1 unless changePermittedFlag is set, in which case it is 0; the type byte
		// itself becomes INS.
		switch (type) {
		case (byte) updateIns:
			apdu = new Apdu((byte) (true == changePermittedFlag ? 0
					: secureBlockCla), (byte) updateIns);
			break;
		case (byte) secureIns:
			apdu = new Apdu((byte) (true == changePermittedFlag ? 0
					: secureBlockCla), (byte) secureIns);
			break;
		default:
			throw new UnsupportedScriptException();
		}

		final List result = new LinkedList();

		int startPos = 0;
		int frameNo = 0x00;
		byte p2 = 0x01;
		Integer effectiveLength = blockSize;
		// Example with a 600-byte image and blockSize 256: frames start at 0, 256 and 512, and the
		// third sees 512+256 >= 600, takes the remaining 88 bytes and clears P2. An empty image
		// gives one frame with an empty payload and Lc 00, and a null blockSize throws on
		// unboxing.
		while (p2 == 1) {
			if (startPos + blockSize >= image.length) {
				effectiveLength = image.length - startPos;
				p2 = 0x00;
			}

			// P1 is the frame number cast to byte, so frame 256 wraps to 0.
			apdu.p1 = ((byte) (frameNo++));
			apdu.p2 = p2;
			final byte[] payload = Arrays.copyOfRange(image, startPos,
					startPos + effectiveLength);
			startPos += effectiveLength;
			HexUtil2.requireNonNull(payload);
			String lengthHexString = Integer.toHexString(payload.length);
			byte[] lengthInfoBytes;
			// Up to 255 bytes, Lc is one byte; above that it is three bytes left-padded with
			// zeros, so 256 gives 000100.
			if (lengthHexString.length() <= 2) {
				lengthInfoBytes = new byte[] { HexUtil2.toInteger(
						lengthHexString).byteValue() };
			} else {
				lengthInfoBytes = new byte[3];
				byte[] x0 = BigInteger.valueOf(
						HexUtil2.toInteger(lengthHexString).intValue())
						.toByteArray();
				final int x1 = x0.length;

				/* left-pad with zeros: */
				System.arraycopy(x0, 0, lengthInfoBytes, 3 - x1, x1);
			}
			apdu.lc = HexUtil2.toHex(lengthInfoBytes);

			apdu.data = payload;
			apdu.le = (byte) 0x90;
			result.add(apdu.format(1));
		}
		return result;
	}

	/**
	 * 
	 * @param format
	 *            2 adds the "/send " prefix and the trailing status bytes;
	 *            any other value gives the plain command
	 */
	public final String format(final int format) {

		final StringBuilder sb = new StringBuilder();

		if (format == 2) {
			sb.append("/send ");
		}

		sb.append(HexUtil2.byteToHex(this.cla));
		sb.append(HexUtil2.byteToHex(this.ins));
		sb.append(HexUtil2.byteToHex(this.p1));
		sb.append(HexUtil2.byteToHex(this.p2));
		sb.append(this.lc);
		sb.append(HexUtil2.toHex(this.data));

		if (format == 2) {
			sb.append(" ");
			sb.append(HexUtil2.byteToHex(this.le));
			sb.append(HexUtil2.byteToHex((byte) 0));
		}

		return sb.toString();
	}

	@Override
	public final String toString() {
		return format(2);
	}
}
