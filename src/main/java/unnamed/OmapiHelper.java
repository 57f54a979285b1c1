/*
 * Holds secure element command templates and parses the ATR into static flags that the update
 * agent reads. It also wraps outgoing APDUs in a header chosen by the command's leading bytes.
 * parseAtr must run before isIntegrityCheckRequired or atrVersion are read, since both give what
 * the last parse left.
 */
package unnamed;

import android.util.Log;

import java.util.Arrays;

public final class OmapiHelper {

    public static final byte[] resAidPrefix = new byte[]{0, -42, -128, 19, 4, 74, 82, 69, 83, 0};
    public static final byte[] resetCommand = new byte[]{-46, 118, 0, 0, -123, 65, 0, 0, 0, 0, 32, 0};
    public static final byte[] initCommand = new byte[]{79, 112, -128, 19, 4, -34, -83, -66, -17};
    private static final byte[] privateUaiPrefix = new byte[]{79, 112, -128, 19, 4, 74, 85, 65, 73};
    public static final byte[] uaiAidPrefix = new byte[]{0, -42, -128, 19, 4, 74, 85, 65, 73, 0};
    private static final byte[] selectPrefixI = new byte[]{-95, -86};
    private static final byte[] selectPrefixJ = new byte[]{-95, -69};
    public static final byte[] prefixE = new byte[]{-33, 92};
    /**
     * Set by parseAtr; it is false only when ATR byte 4 is below 17.
     */
    private static boolean flagged = true;
    public static boolean unsupportedAtr = false;
    public static byte atrVersion = 0;

    /**
     * A null ATR or one shorter than 5 bytes is marked unsupported and returns before atrVersion
     * is written, so the previous value remains.
     */
    public static void parseAtr(byte[] atr) {
        flagged = true;
        unsupportedAtr = false;
        if (atr == null || atr.length < 5) {
            unsupportedAtr = true;
            return;
        }
        Log.d("OSU-OMAPI-HELPER", "ATR Version Number " + ((int) atr[4]) + " Min Ver Req : " + 17);
        if (atr[4] < 17) {
            flagged = false;
        }
        // Byte 20 is read only when the ATR has more than 20 bytes.
        if (atr.length > 20 && atr[20] == 1) {
            unsupportedAtr = true;
        }
        atrVersion = atr[4];
    }

    public static boolean isIntegrityCheckRequired() {
        Log.d("OSU-OMAPI-HELPER", "Integrity Feature true isIntegrityCheckrequired " + flagged);
        if (flagged) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Commands must hold at least two bytes, since the first two are read without a length check.
     * Unmatched commands are returned as the same array.
     */
    public static byte[] wrapApdu(byte[] apdu) {
        short u_len;
        byte[] header = new byte[5];
        byte sp_select = 0;
        header[0] = Byte.MIN_VALUE;
        header[1] = -33;
        header[3] = 0;

        // Pick the wrapping header from the command prefix; 6 passes the command through unchanged
        if (apdu[0] == prefixE[0] && apdu[1] == prefixE[1]) {
            sp_select = 5;
        } else if (apdu[0] == selectPrefixJ[0] && apdu[1] == selectPrefixJ[1]) {
            sp_select = 2;
        } else if (apdu[0] == selectPrefixI[0] && apdu[1] == selectPrefixI[1]) {
            sp_select = 3;
        } else {
            // The 9-byte comparisons need at least 9 bytes, so shorter commands fall through to
            // pass-through.
            if (apdu.length >= 9 && Arrays.equals(Arrays.copyOfRange(apdu, 0, 9), initCommand)) {
                sp_select = 4;
            } else if (apdu.length >= 9 && Arrays.equals(Arrays.copyOfRange(apdu, 0, 9), privateUaiPrefix)) {
                sp_select = 1;
            } else {
                sp_select = 6;
            }
        }

        byte[] out_apdu = null;
        if (sp_select != 6) {
            u_len = (short) apdu.length;
            // For sp_select 1 to 4, the header's third byte equals sp_select. The prefixE case (5)
            // takes the default branch, which also changes the second and fourth bytes and
            // declares one byte less than the command holds.
            switch (sp_select - 1) {
                case 0:
                    header[2] = 1;
                    break;
                case 1:
                    header[2] = 2;
                    break;
                case 2:
                    header[2] = 3;
                    break;
                case 3:
                    header[2] = 4;
                    break;
                default:
                    header[1] = -54;
                    header[2] = 0;
                    header[3] = -2;
                    u_len = (short) (apdu.length - 1);
                    break;
            }

            // Example: a 20-byte command starting with selectPrefixJ gets header {-128, -33, 2, 0,
            // 20} and a 25-byte result.
            header[4] = (byte) u_len;

            // Above 255, the length byte becomes 0 and two big-endian length bytes follow. For
            // example, 300 bytes gives {1, 44} and a 307-byte result.
            if (u_len > 255) {
                Log.d("OSU-OMAPI-HELPER", "Extention Byte Mode");
                header[4] = 0;
                byte[] len = new byte[2];
                len[1] = (byte) (u_len & 0xFF);
                len[0] = (byte) ((u_len >> 8) & 0xFF);
                out_apdu = new byte[header.length + len.length + apdu.length];
                System.arraycopy(header, 0, out_apdu, 0, header.length);
                System.arraycopy(len, 0, out_apdu, header.length, len.length);
                System.arraycopy(apdu, 0, out_apdu, header.length + len.length, apdu.length);
            } else {
                Log.d("OSU-OMAPI-HELPER", "NON-Extention Byte Mode");

                out_apdu = new byte[header.length + apdu.length];
                System.arraycopy(header, 0, out_apdu, 0, header.length);
                System.arraycopy(apdu, 0, out_apdu, header.length, apdu.length);
            }
        } else {
            out_apdu = apdu;
        }

        return out_apdu;
    }
}
