/*
 * Maps four-character hexadecimal status codes reported by a backup step to readable descriptions.
 * Callers look a code up with get, which returns null for a code that is not listed.
 */
package cos.upgrade;

import java.util.HashMap;

public class BackupErrorMessages extends HashMap<String, String> {
    public BackupErrorMessages() {
        super();
        // Keys must be uppercase to match, since String keys compare case-sensitively. Every key
        // here is distinct, so no entry overwrites another.
        put("6A04", "failed to access to CI cert/ public key");
        put("6A01", "unable to retrieve EID");
        put("6A09", "failed to access euicc cert/ euicc ecka cert");
        put("6A06", "failed to access EUM cert");
        put("6A03","the public key id with the algo id = 0xB0 (EC_PUBLIC_ALGO_ID) mentioned in the CI cert is not found");
        put("6A02", "the public key version mentioned in the CI cert is not found");
        put("6A08", "no respective euicc cert/ euicc ecka that is listed in CIPKIdForSign");
        put("6A07", "euicc ecka cert found but no respective data element found");
        put("6A05","specific EUM cert cannot be found");
        put( "6A0C", "the secret key id with the algo id = 0xB1 (EC_PRIVATE_ALGO_ID) not found");
        put( "6A0A", "the secret key version associate to euicc ecka cert/ euicc cert not found");
        put( "6A0B", "failed to access to secret key");
        put( "6A84", "insufficient memory to perform backup");
        put( "6982", "invalid backup sequence by applet");
    }
}
