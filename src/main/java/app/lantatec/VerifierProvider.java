package app.lantatec;

import android.content.Context;

/**
 * Provides a single shared {@link PackageVerifier}, created from the
 * application context when one is available.
 */
public class VerifierProvider {
    public PackageVerifier verifier = null;

    public static VerifierProvider INSTANCE = new VerifierProvider();

    /**
     * Returns the shared verifier, creating it on first use.
     */
    public final synchronized PackageVerifier getVerifier(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (verifier == null) {
            if (context.getApplicationContext() != null) {
                // Prefer the application context when there is one.
                context = context.getApplicationContext();
            }
            // With no application context, the given context itself is held.
            verifier = new PackageVerifier(context);
        }
        return verifier;
    }
}
