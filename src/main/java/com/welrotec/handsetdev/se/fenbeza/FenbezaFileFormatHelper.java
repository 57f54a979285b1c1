package com.welrotec.handsetdev.se.fenbeza;

/**
 * FenbezaFileFormatHelper class definition
 */

public class FenbezaFileFormatHelper {

	/**
	 * Convert string to FenbezaFileFormat enum
	 * @param formatValue 
	 * @return FenbezaFileFormat value from provided string
	 */
	public static FenbezaFileFormat getFenbezaFileFormat(String formatValue) {
		// Returned for any text that matches no case below.
		FenbezaFileFormat fileFormat = FenbezaFileFormat.UNKNOWN_FORMAT;
		
		// Trimmed, so " 2.0 " matches, but "2" or "2.00" give UNKNOWN_FORMAT; a null formatValue
		// throws NullPointerException.
		switch (formatValue.trim()) {
		
			case "1.0":
				fileFormat = FenbezaFileFormat.FORMAT_1_0;
				break;
			case "1.1":
				fileFormat = FenbezaFileFormat.FORMAT_1_1;
				break;
			case "1.2":
				fileFormat = FenbezaFileFormat.FORMAT_1_2;
				break;
			case "2.0":
				fileFormat = FenbezaFileFormat.FORMAT_2_0;
				break;
				
		}
		
		return fileFormat;
	}
}
