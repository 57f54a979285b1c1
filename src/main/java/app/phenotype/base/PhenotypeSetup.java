/*
 * Provides a static initialize hook that takes a Context; its body is empty, so calling it has no
 * effect.
 */
package app.phenotype.base;

import android.content.Context;

public class PhenotypeSetup extends PhenotypeBase {


	public static void initialize(Context ctx) {
		
	}
	
}
