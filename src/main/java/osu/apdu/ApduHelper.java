/*
 * Prepares command APDUs for a secure element channel. wrapApdu sorts a command by its leading
 * bytes and, for the recognized kinds, puts a five-byte proprietary header in front, with a short
 * or extended length; any other command is returned unchanged. buildSignedApdu lays out a DF 5C
 * block holding a hash and a signature, then passes it through wrapApdu. checkAtrVersion sets the
 * shared static integrityCheckRequired flag from an ATR, and isIntegrityCheckRequired later
 * reports that flag.
 */
package osu.apdu;

import android.util.Log;

import osu.log.OsuLog;

import java.util.Arrays;

public class ApduHelper {

	/**
	 * These nine-byte markers are matched against the whole start of a command. The first five
	 * bytes are the same in both, so only the last four decide which one matches.
	 */
	public static final byte[] deadBeefMarker = { 0x4f, 0x70, (byte) 0x80,
			0x13, 0x04, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF };
	public static final byte[] triggerUaiMarker = { 0x4f, 0x70, (byte) 0x80,
			0x13, 0x04, 0x4a, 0x55, 0x41, 0x49 };
	/**
	 * The two-byte prefixes are compared only against bytes 0 and 1 of a command.
	 */
	public static final byte[] cciPrefix = { (byte) 0xA1, (byte) 0xAA };
	public static final byte[] jciPrefix = { (byte) 0xA1, (byte) 0xBB };
	public static final byte[] dgiPrefix = { (byte) 0xDF, 0x5C };
	/**
	 * This is a mutable static shared by every caller. It starts true and checkAtrVersion sets it
	 * again on each call.
	 */
	public static boolean integrityCheckRequired = true;

	public final static boolean loggingEnabled;

	static {
		// Runs once when the class loads. loggingEnabled is always true, so every Log.d guard
		// below passes.
		OsuLog.init();
		loggingEnabled = true;
	}

	/**
	 * wrapApdu classifies each command into one of these. NON_WRAPPER means the input is returned
	 * as is.
	 */
	private enum APDU_TYPE {
		TRIGGER_UAI, JCI, CCI, DEADBEEF, DGI, NON_WRAPPER
	};

	/*
	 * wrapApdu - Utility function to wrap apdu in ISO Proprietary APDU if
	 * command starts with below prefix
	 * 
	 * DF5C - DGI, DEAD BEEF - OMAPI Wrapper commands, Trigger UAI,
	 * A1AA - CCI, A1BB - JCI
	 */

	public static byte[] wrapApdu(byte[] inAPDU) {
		// Detect the command type from its prefix.

		APDU_TYPE type = APDU_TYPE.NON_WRAPPER;

		if (inAPDU != null) {

			// The checks run in a fixed order (DGI, JCI, CCI, then the two nine-byte markers) and
			// the first match wins.
			if ((inAPDU[0] == dgiPrefix[0]) && (inAPDU[1] == dgiPrefix[1])) {
				type = APDU_TYPE.DGI;
			}

			else if ((inAPDU[0] == jciPrefix[0])
					&& (inAPDU[1] == jciPrefix[1])) {
				type = APDU_TYPE.JCI;
			}

			else if ((inAPDU[0] == cciPrefix[0])
					&& (inAPDU[1] == cciPrefix[1])) {
				type = APDU_TYPE.CCI;
			}

			else if ((inAPDU.length >= deadBeefMarker.length)
					&& (Arrays.equals(
							Arrays.copyOfRange(inAPDU, 0,
									deadBeefMarker.length), deadBeefMarker))) {
				type = APDU_TYPE.DEADBEEF;
			}

			else if ((inAPDU.length >= triggerUaiMarker.length)
					&& (Arrays.equals(
							Arrays.copyOfRange(inAPDU, 0,
									triggerUaiMarker.length), triggerUaiMarker))) {
				type = APDU_TYPE.TRIGGER_UAI;
			}
		}

		// Wrap every recognized command type

		if (type != APDU_TYPE.NON_WRAPPER) {
			// The header reads 80, DF, a type code in the third byte, 00, then a length byte. The
			// switch below fills in the type code, or for DGI replaces the second and fourth
			// bytes.
			byte header[] = { (byte) 0x80, (byte) 0xDF, (byte) 0x00,
					(byte) 0x00, 0x00 };
			short inAPDULength = 0;

			if (inAPDU != null) {

				boolean headerUpdated = true;

				inAPDULength = (short) inAPDU.length;

				switch (type) {
				case TRIGGER_UAI:
					header[2] = 0x01;
					break;
				case JCI:
					header[2] = 0x02;
					break;
				case CCI:
					header[2] = 0x03;
					break;
				case DEADBEEF:
					header[2] = 0x04;
					break;
				case DGI: // Own INS and P2, length counts one byte less
					header[1] = (byte) 0xCA;
					header[2] = 0x00;
					header[3] = (byte) 0xFE;
					// For example, a 10-byte DGI command gets the header 80 CA 00 FE 09.
					inAPDULength = (short) (inAPDU.length - 1);
					break;
				default:
					headerUpdated = false;
					break;
				}

				if (headerUpdated) {

					// Short form: a 4-byte CCI command A1 AA xx yy becomes 80 DF 03 00 04 followed
					// by those 4 bytes, 9 bytes in all.
					header[4] = (byte) inAPDULength;
					// Extended Length APDU/Data
					if (inAPDULength > 255) {
						if (loggingEnabled) {
							Log.d("OSU-OMAPI-HELPER", "Extention Byte Mode");
						}
						header[4] = 0x00;
						byte lengthBytes[] = new byte[2];
						lengthBytes[1] = (byte) (inAPDULength & 0xFF);
						lengthBytes[0] = (byte) ((inAPDULength >> 8) & 0xFF);
						byte wrappedAPDU[] = new byte[header.length
								+ lengthBytes.length + inAPDU.length];
						System.arraycopy(header, 0, wrappedAPDU, 0,
								header.length);
						System.arraycopy(lengthBytes, 0, wrappedAPDU,
								header.length, lengthBytes.length);
						System.arraycopy(inAPDU, 0, wrappedAPDU, header.length
								+ lengthBytes.length, inAPDU.length);
						inAPDU = wrappedAPDU;
					} else {
						if (loggingEnabled) {
							Log.d("OSU-OMAPI-HELPER", "NON-Extention Byte Mode");
						}
						byte wrappedAPDU[] = new byte[header.length + inAPDU.length];
						System.arraycopy(header, 0, wrappedAPDU, 0,
								header.length);
						System.arraycopy(inAPDU, 0, wrappedAPDU, header.length,
								inAPDU.length);
						inAPDU = wrappedAPDU;
					}
				}
			}
		}

		// An unrecognized command comes back as the same array, and null comes back as null.
		return inAPDU;
	}

	/**
	 * Returns the flag as last set, which is true unless checkAtrVersion or a direct write changed
	 * it.
	 */
	public static boolean isIntegrityCheckRequired() {
		if (loggingEnabled) {
			Log.d("OSU-OMAPI-HELPER",
					"Integrity Feature true isIntegrityCheckrequired "
							+ integrityCheckRequired);
		}
		return integrityCheckRequired;
	}

	/*
	 * buildSignedApdu - builds a DGI command holding the hash (tag 0x80) and
	 * the 64 byte signature (tag 0x81) followed by the local key id, then
	 * wraps it with wrapApdu.
	 */

	public static byte[] buildSignedApdu(byte[] hash, byte[] digitalSignature) {

		String errorMsg = null;

		// The template holds 2 (prefix) + 1 (length) + 32 (hash) + 64 (signature) + 4 + 1, which
		// is 104 bytes.
		if ((hash != null) && (digitalSignature != null)
				&& (hash.length == 32)) {

			// Only a 32 byte hash is supported.

			byte[] signedAPDU_Template = new byte[dgiPrefix.length + 1
					+hash.length + 64 + 4 + 1];
			int dataOffset = 0;

			// DGI prefix
			System.arraycopy(dgiPrefix, 0, signedAPDU_Template, dataOffset,
					dgiPrefix.length);
			dataOffset += dgiPrefix.length;

			// Length byte, then T L V for hash.

			signedAPDU_Template[dataOffset++] = (byte) (hash.length + (64)
					+ (1 + 1 + 2));
			// The byte just before this one holds 32 + 64 + 4 = 100. Tag 0x80 with its length 32
			// then leads the hash.
			signedAPDU_Template[dataOffset++] = (byte) 0x80;
			signedAPDU_Template[dataOffset++] = (byte) hash.length;

			System.arraycopy(hash, 0, signedAPDU_Template, dataOffset,
					hash.length);

			dataOffset += hash.length;

			signedAPDU_Template[dataOffset++] = (byte) (0x81);

			signedAPDU_Template[dataOffset++] = 64; // Signature length
			
			// A 64-byte signature is copied unchanged.
			if(digitalSignature.length == 64){
				if (loggingEnabled) {
					Log.d("OSU-OMAPI-HELPER", "Using Same Signature as JSBL");
				}
				
				System.arraycopy(digitalSignature, 0, signedAPDU_Template,
						dataOffset, 64);
				
				dataOffset += 64;
				

			} else if(digitalSignature.length == 65){
				
				// A 65-byte signature has its byte 32 dropped: bytes 0 to 31 and 33 to 64 are
				// copied, which gives 64 bytes.
				if (loggingEnabled) {
					Log.d("OSU-OMAPI-HELPER", "Remove Delimiter from Signature received from JSBL");
				}
				
				System.arraycopy(digitalSignature, 0, signedAPDU_Template,
						dataOffset, 32);
				
				dataOffset += 32;
				
				System.arraycopy(digitalSignature, 33, signedAPDU_Template,
						dataOffset, 32);
				// Both signature branches leave dataOffset at 103, so the key id byte lands at the
				// last index, 103. wrapApdu then sees DF 5C and adds 80 CA 00 FE 67, giving 109
				// bytes.
				dataOffset += 32;
				
				
			}else{
				// Any other signature length returns null right away.
				errorMsg = "Invalid Signature Length in JSBL";
				Log.e("OSU-OMAPI-HELPER", errorMsg);

				return null;
			}
			

			// Copying Key ID.
			signedAPDU_Template[dataOffset++] = (byte) 0x00; // Local
																// Key
			
			return wrapApdu(signedAPDU_Template);
		}

		// This is reached when the hash or signature is null or the hash is not 32 bytes.
		if (errorMsg == null)
			errorMsg = "Invalid Hash or Signature";
		Log.e("OSU-OMAPI-HELPER", errorMsg);

		return null;

	}

	/**
	 * Helper Function to decide weather integrity check should be disabled or
	 * not. For backward compatability
	 * 
	 * @param atr
	 */
	public static void checkAtrVersion(byte[] atr) {

		// The flag is reset on every call, so a null ATR or one shorter than 5 bytes leaves the
		// check enabled.
		integrityCheckRequired = true;
		final int REQ_VERSION_FOR_INTEGRITY = 17;

		if (atr != null && atr.length >= 5) {
			if (loggingEnabled) {
				Log.d("OSU-OMAPI-HELPER",
						"ATR Version Number " + atr[4] + " Min Ver Req : "
								+ REQ_VERSION_FOR_INTEGRITY);
			}
			// Byte 4 of the ATR decides the flag: 0x10 (16) turns the check off, while 0x11 (17)
			// keeps it on.
			if (atr[4] < REQ_VERSION_FOR_INTEGRITY) {
				integrityCheckRequired = false;
			}
		}

	}

}
