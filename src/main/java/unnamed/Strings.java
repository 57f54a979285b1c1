/*
 * Builds strings of one repeated character, used here for indentation.
 */
package unnamed;

import java.util.Arrays;

public final class Strings {
	
	static {
		repeat('-', 80);
	}

	/**
	 * @throws IllegalArgumentException
	 *             if repeatCount is < 0
	 * */
	public static String repeat(char c, int repeatCount) {

		// Negative counts throw; otherwise the result is exactly repeatCount copies of c.
		if (repeatCount < 0) {
			throw new IllegalArgumentException(
					"Negative lengths are not allowed");
		}
		if (repeatCount == 0) {
			return "";
		}
		char[] chars = new char[repeatCount];
		Arrays.fill(chars, c);
		return new String(chars);
	}
}
