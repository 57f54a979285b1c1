/*
 * Static helpers for hex formatting and parsing, text padding, null checks and SHA-256 hashing.
 * Hex output always uses the uppercase digits of HEX_DIGITS, and fromHex and toHexBytes convert
 * between byte arrays and even-length hex strings.
 */
package app.apdu;

import app.asn1.ByteUtils;
import app.text.StringHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexUtils {
    /**
     * Digits for creating uppercase hex strings
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     *
     * @param b the byte to format
     * @return the two-digit uppercase hex string representation of {@code b}
     */
    public static String toHexByte(byte b) {
        char[] buf = new char[2];

        // Masking with 0xF0 and 0x0F strips sign extension, so negative bytes work: -95 gives
        // nibbles 10 and 1, hence "A1".
        buf[0] = HEX_DIGITS[(b & 0xF0) >>> 4];
        buf[1] = HEX_DIGITS[b & 0x0F];

        return new String(buf);
    }

    public static String toHexInt(int b) {
        // Negative ints print as eight two's-complement digits, e.g. -1 gives FFFFFFFF.
        return String.format("%X", b);
    }

    public static String toHexPadded(int b, int padding) {
        return String.format("%0" + padding + "X", b);
    }

    public static String padLeft(String s, int n) {
        // The width is never smaller than the string, so the value is right-justified and never
        // cut: ("AB", 4) gives "  AB".
        int pad = n > s.length() ? n : s.length();
        return String.format("%" + pad + "." + pad + "s", s);
    }

    public static String padCenter(String s, int pad, String padChar) {
        if (s != null && pad > s.length()) {
            StringBuilder sb = new StringBuilder(pad);
            // Odd leftover padding goes to the right: ("AB", 5, "*") gives "*AB**". A null string,
            // or one already at least pad long, comes back unchanged.
            int left = (pad - s.length()) / 2;
            for (int i = 0; i < left; i++) {
                sb.append(padChar);
            }
            sb.append(s);
            while(sb.length() < pad) {
                sb.append(padChar);
            }
            s = sb.toString();
        }
        return s;
    }

    public static String toHexBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for(byte b: bytes){
            hex.append(HexUtils.toHexByte(b));
        }
        return hex.toString().toUpperCase();
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Parameter should not be null");
            
        }
    }

    public static byte[] fromHex(String hex) {
        requireNonNull(hex);
        // Every 0X is removed, not just a leading one; the regex then rejects empty and odd-length
        // input.
        hex = hex.toUpperCase().replace("0X", "");
        if (!hex.matches("([0-9A-F][0-9A-F])+")) {
            throw new IllegalArgumentException(StringHelper.concat2("Invalid hex string:", hex));
        }

        int len = hex.length();

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int offset = i / 2;
            data[offset] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static Integer parseHexInt(String hexStr) {
        String translateStr = hexStr;
        // A 0x or 0X prefix is dropped only when more characters follow. Integer.parseInt throws
        // NumberFormatException for empty, invalid or out-of-range text, e.g. anything above
        // 7FFFFFFF.
        if (hexStr.length() > 2 && (hexStr.charAt(1) == 'X' || hexStr.charAt(1) == 'x')) {
            translateStr = hexStr.substring(2);
        }
        return Integer.parseInt(translateStr, 16);
    }

    public static byte[] sha256(byte[] data) {
        if (null == data) {
            throw new NullPointerException("CryptoError: Input to generate hash is null or invalid.\n");
        }
        // Starts from the ByteUtils.DEFAULT bytes, which are returned only when SHA-256 is
        // unavailable; otherwise the 32-byte digest replaces them.
        byte[] digest = ByteUtils.DEFAULT.toBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            digest = md.digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
