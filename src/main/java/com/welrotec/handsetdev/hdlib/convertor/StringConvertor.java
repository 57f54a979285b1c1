package com.welrotec.handsetdev.hdlib.convertor;

/**
 * Util class to handle HEX strings
 */
public class StringConvertor {
    /**
     * Convert a byte array into a hexadecimal string (uppercase) without space
     * 
     * @param buffer The byte array to convert
     * @return The conversion result
     */
    public static String bytesToStringWithoutSpace(byte[] buffer) {
        // Masking turns each signed byte into 0..255, so every byte prints as exactly two
        // uppercase digits, e.g. -1 gives FF. An empty array gives an empty string.
        String hexstr = "";
        int nbbytes = buffer.length;
        for (int byteindex = 0; byteindex < nbbytes; byteindex++) {
            String val = String.format("%02X", buffer[byteindex] & 0xff);
            hexstr += val;
        }
        return hexstr;
    }

    /**
     * Convert a Hexa string into a byte array
     * 
     * @param s The string to convert
     * @return The conversion result
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Expects an even number of hex digits; with an odd length the last pass reads past
            // the end and throws StringIndexOutOfBoundsException.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Convert and Hexa string into an Integer
     * 
     * @param sHex The hexadecimal string, with or without "0x" prefix
     * @return The decoded integer value
     */
    public static int parseHexaValue(String sHex) {
        // A bare value gets the 0x prefix so decode reads it as hex, e.g. ff gives 255; anything
        // above 7fffffff throws NumberFormatException.
        if (!(sHex.startsWith("0X") || sHex.startsWith("0x"))) {
            sHex = "0x" + sHex;
        }
        return Integer.decode(sHex);
    }

}
