/*
 * Maps four-character status codes reported by a restore step to readable descriptions, covering
 * success, missing backup data and per-element mismatches; get returns null for an unlisted code.
 */
package cos.upgrade;

import java.util.HashMap;

public class RestoreErrorMessages extends HashMap<String, String> {
    public RestoreErrorMessages() {
        super();
        // The map also holds non-error outcomes: "0000" reports success and "AAAA" reports that
        // nothing was restored, so finding a code here does not by itself mean failure.
        put( "0000", "restoration successful, backup data deleted");
        put( "AAAA", "restoration didn't happened, no backup data found for the current applet");
        // The AAAB to AAAF entries each name the element whose restore failed: eID, CI public key,
        // EUM cert, eUICC cert or secret key.
        put( "AAAF", "unknown error during restore eID");
        put("AAAE", "unknown error during restore CI/ public key");
        put("AAAD", "unknown error during restore eUM cert");
        put("AAAC", "unknown error during restore eUICC cert");
        put("AAAB", "unknown error during restore secret key");
        put("6984", "no restored data retrieved");
        put("6B01", "eID length not matched");
        put("6B02", "key id for public key not matched");
        put("6B03", "serial number length for CI cert exceeded max supported size");
        put("6B04", "CI public key size not matched");
        put("6B05", "CI public key id not matched");
        put("6B06", "CI public key version not matched");
        put("6B07", "subject key id length in eUM cert not matched");
        put("6B08", "eUM chain number or key id not matched (internal data element)");
        put("6B09", "eUM cert length exceeded the max supported size ( 800 bytes for dgi length)");
        put("6B0A", "eUM chain number and key id not matched");
        put("6B0B", "eUICC/eUICC ECKA cert length exceeded the max supported size ( 800 bytes for dgi length)");
        put("6B0C",  "eUICC chain number and key id not matched");
        put( "6B0D",  "eUICC ECKA cert keyversion/keyid length different");
        put("6B0E", "secret key id not matched");
        put("6B0F",  "secret key version not matched");
        put("6B10",  "secret key size not matched");
    }
}
