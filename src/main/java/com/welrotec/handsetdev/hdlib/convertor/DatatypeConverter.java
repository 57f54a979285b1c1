package com.welrotec.handsetdev.hdlib.convertor;

/**
 * Helper method for byte array
 */
public class DatatypeConverter {

    /**
     * Convert a String (hexa string) to a byte array.
     * Length of hexa string must be a multiple of 2 as two hexa digits provide one byte.
     *
     * @param hexString The String to convert
     * @return the byte array
     * @throws IllegalArgumentException Hexa string is <code>null</code> or its length is not a multiple of 2
     */
    public static byte[] parseHexBinary(String hexString) {
        if(hexString == null) {
            throw new IllegalArgumentException("Hexa string is null");
        }
        int len = hexString.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Invalid hexa string");
        }
        // Each pair of characters gives one byte, so "0A1f" yields {0x0A, 0x1F}; an empty string
        // yields an empty array.
        byte[] byte_array = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            char digit1 = hexString.charAt(i);
            char digit2 = hexString.charAt(i + 1);
            // Character.digit also accepts non-ASCII Unicode digits and letters, so only ASCII
            // 0-9, A-F and a-f are let through here.
            if (!_isValidHexaDigit(digit1) || !_isValidHexaDigit(digit2)) {
                throw new IllegalArgumentException("Invalid hexa string");
            }
            byte_array[i / 2] = (byte) ((Character.digit(digit1, 16) << 4) + Character.digit(digit2, 16));
        }
        return byte_array;
    }

    /**
     * Check if a character is a valid hexadecimal character
     * @param digit Value to check
     * @return true if hexadecimal character
     * @return false if not an hexadecimal character
     */
    private static boolean _isValidHexaDigit(char digit) {
        return (digit >= '0' && digit <= '9') || (digit >= 'A' && digit <= 'F') || (digit >= 'a' && digit <= 'f');
    }
}
