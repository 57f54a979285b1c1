/*
 * Decides which hardware family the device belongs to by hashing Build.DEVICE and looking the hash
 * up in comma-separated lists held in config values, combined with substring checks on the boot
 * hardware revision. Every lookup goes through hashDeviceName, so list entries must be hashes made
 * the same way, not plain device names. The revision is read once when the class loads and is
 * shared by every check.
 */
package unnamed;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Base64;

import com.google.android.flib.phenotype.ExperimentFlag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class DeviceChecks {
    /**
     * Read once at class load. When the property is unset, the empty default makes every revision
     * substring check false.
     */
    private static final String hardwareRevision = SystemProperties.get("ro.boot.hardware.revision", "");
    public static final ExperimentFlag gen20Devices;
    public static final ExperimentFlag st54lDevices;
    private static final ExperimentFlag sn220Devices;
    public static final ExperimentFlag japanSkuWhitelist;
    private static final ExperimentFlag nxpSupportedDevices;

    static {
        SystemProperties.get("ro.boot.cdt_hwid", "");
        // Each list is a comma-separated string of hashDeviceName results; the second argument is
        // the built-in list.
        gen20Devices = ExperimentFlag.value("gen20_devices", "mHLQ5O6Isw4fQjTRn3a3RnicJ2E,4FeuR+elT3k4f/HIMD6HQqngETs,7/EJDV+h+94cf7pp5bvyd/sY21Q");
        st54lDevices = ExperimentFlag.value("st54l_devices", "xYWgKdt2KlHRGoR1TgluMyomWUI,obfTQp5hHd65IuGPO1AytXgd/P8,eMbYP7j0cr1lwnZn2ZF9uIu/y6I,K5Ko1nCyVHoX3bz4CeiS9Nlxx78,6TPXPmqy/U8XzKUAOAZcSngT2P0,cFw2aGoSQE1ZJIfDTEiSDetJSiM,NTmfkGaSofKRn6b5g+tPcmELTOM,gYmjhWyqMOS6IvjmYoF/9HIRZi4,TJJTUfQVBWaBUqm4GyomcsMCsuI,53PVHeFfrmTRJaOj38pF87Eardc,PrYIjxMtrnoBSXfD85OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+IwAWOpBRIQsdtylmXb4YaCsc,pGYjuSh05F9yHxBpPebFvUDSsFo,L4KP9yVvnv/iLMYd/rs8FD5QmQs,ZRF7DVRj7YHuk/4TTZmWT5w3TuI,Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSpfVr2sZgdAOs,A/BQybGBvSP7WELh5wnjdltqJCs,8QJQAKEOCKRcKivmwHGvp+/RlOA,agu08/i/RTsABmKefcCdiD31azo");
        sn220Devices = ExperimentFlag.value("sn220_devices", "E+NCN82sx0P2urvzqnl53i2WTjQ,0SG6ro8StLLBiUEXN51TXer8/Xw,SAVJrBENzHEXG6nABOHPeQF4nbs,Kpmg5O14A0SdlJzT6KiF6u1oJUg,3aW2E0Ujplw18kAGPK9I1uVc8Bw,w3hz6SquL0YlLpoZq42A6zpZ+RE,IXZCc7Upo9XNith2dCr9i1ejnoc");
        japanSkuWhitelist = ExperimentFlag.value("is_japan_sku_whitelist", "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB");
        nxpSupportedDevices = ExperimentFlag.value("nxp_supported_devices", "E+NCN82sx0P2urvzqnl53i2WTjQ,0SG6ro8StLLBiUEXN51TXer8/Xw,SAVJrBENzHEXG6nABOHPeQF4nbs,Kpmg5O14A0SdlJzT6KiF6u1oJUg,w3hz6SquL0YlLpoZq42A6zpZ+RE,3aW2E0Ujplw18kAGPK9I1uVc8Bw,IXZCc7Upo9XNith2dCr9i1ejnoc,w+Ao1WMbPBn7KBt2Nqqun1V605w,yL7mDbkcoSOu5uuINQBS1lv6+OM,t6CbvsGJVLgOHrOtji7VrRGDeTY,xU2xZyI+/zELTYa851WQzMJP0b0,U6H7FmelTjPBRdXC7wtuugDDBX4,Q7qLWLSm8yg/SaJBnlO886HghIg,6Ku4vJA8uERZhA2wF8d2xbe2NSk,xLwIBtW1WhPyPFXKEsigWgdNebQ,agu08/i/RTsABmKefcCdiD31azo");
    }

    /**
     * Appends "-lpahash", takes the SHA-1 digest of the UTF-8 bytes and Base64-encodes it with
     * flags 3 (NO_PADDING | NO_WRAP), so the 20-byte digest becomes 27 characters. If SHA-1 is
     * unavailable, the name comes back unhashed.
     */
    public static String hashDeviceName(String deviceName) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(instance.digest((deviceName + "-lpahash").getBytes(StandardCharsets.UTF_8)), 3);
        } catch (NoSuchAlgorithmException e) {
            return deviceName;
        }
    }

    public static boolean isNxpSupportedDevice() {
        // Exact membership after a plain comma split with no trimming, so a space beside an entry
        // keeps it from matching.
        return Arrays.asList(((String) nxpSupportedDevices.get()).split(",")).contains(hashDeviceName(Build.DEVICE));
    }

    public static boolean isPvtOrMpBuild() {
        String revision = hardwareRevision;
        // Plain substring test: "MP1.0" and "PVT" both give true, and so does any value containing
        // "MP" anywhere.
        return revision.contains("PVT") || revision.contains("MP");
    }

    public static boolean matchesHardcodedDevice() {
        return "lZroi7e911ewH4n12TG/379VFyQ".equals(hashDeviceName(Build.DEVICE));
    }

    public static boolean isSn220EarlyBuild() {
        // True only for devices in the sn220 list whose revision contains PROTO1.1, EVT or DVT, or
        // passes isPvtOrMpBuild. A listed device with an empty revision gives false.
        if (Arrays.asList(((String) sn220Devices.get()).split(",")).contains(hashDeviceName(Build.DEVICE))) {
            String revision = hardwareRevision;
            if (revision.contains("PROTO1.1") || revision.contains("EVT") || revision.contains("DVT") || isPvtOrMpBuild()) return true;
        }
        return false;
    }
}
