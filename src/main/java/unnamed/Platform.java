/*
 * Reads the line separator once at class load and creates a SecureRandom.
 */
package unnamed;

import java.security.SecureRandom;

public final class Platform {
	public static final String NEWLINE = System
			.getProperty("line.separator");

	static {
		new SecureRandom();
	}
}
