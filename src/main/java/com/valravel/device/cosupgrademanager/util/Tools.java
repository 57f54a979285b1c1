package com.valravel.device.cosupgrademanager.util;

/** 
* Tools provides hexadecimal conversion and string utilities.
*/
public class Tools {

	 /** Transform the hexadecimal String parameter into byte array.
     * @param input the hexadecimal string to convert
     * @return byte[] the array containing each byte.
     */
    public static byte[] hexStringToByteArray(String input)
    {
        // Two hex characters make one byte, e.g. "0A1F" gives {0x0A, 0x1F}.
        int len = input.length();
        byte[] byteArray = new byte[len / 2];
        /* Take hexa for each digit for 0 -> F */
        /* Process the characters two by two */
        for (int i = 0; i < len; i += 2)
        {
            /* Shift the caractere 4 bit to left and add the hexa value of the next caractere */
            byteArray[i / 2] = (byte) ((Character.digit(
                input.charAt(i), 16) << 4)
                + Character.digit(input.charAt(i + 1), 16));
        }
        /* Return the array data. */
        return byteArray;
    }
    
    	/**
	 * This method converts byte array to string.
	 * 
	 * @param input Byte array which needs to convert to string.
	 * @return String representation of byte array.
	 */
	public static String byteToString(byte[] input) {
		/* Create a SringBuffer. */
		StringBuffer stringBuffer = new StringBuffer();
		/*
		 * Verify if the byte array is null
		 */
		if (input == null) {
			/* Return a empty String. */
			return ("");
		}
		// A null input yields an empty string rather than an exception.
		int BytelengthAPDU = input.length;
		String zero_verif;
	/*
	 * Go through the byte array and put the convert byte to stringBuffer
	 */
		for (int i = 0; i < BytelengthAPDU; i++) {
			/*
			 * Convert byte to string and add it to the stringBuffer
			 */
			zero_verif = Integer.toHexString(input[i] & 0xFF);
			// Masking with 0xFF turns byte -1 into "ff", not "ffffffff". A one-digit value is
			// padded, so 0x0A gives "0a" and output is always lowercase, two characters per byte.
			if (zero_verif.length() == 1) {
				stringBuffer.append("0" + Integer.toHexString(input[i] & 0xFF));
			} else {
				stringBuffer.append(Integer.toHexString(input[i] & 0xFF));
			}
		}
		/* Return the value to String. */
		return (stringBuffer.toString());
	}
	/**
	 * This method truncate a string
	 * @param str String to truncate
	 * @param value maximum length kept
	 * @return String truncated
	 */
	public static String trunc(String str, int value) {
        // For example, trunc("ABCDEF", 4) gives "ABCD....". A string of exactly value characters
        // also gets the suffix.
        if (str.length() < value)
            return str;
        else 
        	return (str.substring(0, value) + "....");
	}   

}
