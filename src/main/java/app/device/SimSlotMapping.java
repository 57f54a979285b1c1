/*
 * Finds which SIM slot ids are physical SIM slots on the running device by looking up its device
 * name in an embedded JSON table. load() parses the table and checks each entry's device list,
 * first for Build.DEVICE and then for a Base64 SHA-1 hash of that name, and takes the slot ids of
 * the first entry that matches. getInstance() keeps one shared result in a volatile field, filled
 * once under a class lock. toList turns the JSON arrays into lists for both steps.
 */
package app.device;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.esim.core.logging.EuiccLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimSlotMapping {
    /**
     * Volatile so that the unlocked null check in getInstance sees a fully built object once
     * another thread has assigned it.
     */
    public static volatile SimSlotMapping instance;

    /**
     *  The list of SIM slot ids that represent physical SIMs.
     */
    public List<Integer> psimSlotIds;

    /**
     * Builds a new mapping on every call and caches nothing. Parse errors and an empty table are
     * only logged, which leaves simSlotMapping null, so any failure ends in the RuntimeException
     * at the end.
     */
    public static SimSlotMapping load() {

        // Load the details of the various devices and sim-slot-mappings from the embedded JSON
        SimSlotMapping simSlotMapping = null;

        String deviceName = Build.DEVICE;
        // Appended to the device name before hashing, so table entries must be hashes of the name
        // with this same suffix.
        String LPAHASH_SUFFIX = "-lpahash";

        // Each entry pairs a device list, holding plain names or hashes, with its eSIM and
        // physical SIM slot ids.
        String jsonString = "{\"sim-slot-mappings\":[{\"devices\":[\"2FvB+6a4dXsVy4XqwkwHY7Y69iw\",\"afhKlP1AgOG6RlK3HpOFjhGo6Ak\",\"UwhF6dpHSQPZa30Rw88xMac9iws\",\"rZR8F1uxaQ228C2H35oj51gxTpE\",\"ziBNNtrpTuBBnPwWQj6AZFmL0Ag\",\"HGMzea/9GGx3Eu6gcbD0ESHpavU\",\"dAucRLAuVfbttr7LbrP4XCBbkdo\", \"5NVPNS1ixb5UXt0/Qn2EZIsp4Mk\",\"uY28cm55OgD+JN8Mz4uVlBskGa4\",\"6fkpraY5Pstb2ib5HgdMUiu7YRE\",\"xYWgKdt2KlHRGoR1TgluMyomWUI\",\"obfTQp5hHd65IuGPO1AytXgd/P8\",\"eMbYP7j0cr1lwnZn2ZF9uIu/y6I\",\"K5Ko1nCyVHoX3bz4CeiS9Nlxx78\",\"cFw2aGoSQE1ZJIfDTEiSDetJSiM\",\"NTmfkGaSofKRn6b5g+tPcmELTOM\",\"gYmjhWyqMOS6IvjmYoF/9HIRZi4\",\"TJJTUfQVBWaBUqm4GyomcsMCsuI\",\"6TPXPmqy/U8XzKUAOAZcSngT2P0\",\"53PVHeFfrmTRJaOj38pF87Eardc\",\"KSjSHeaGMnjyPAB4ObvV5zAPJV4\",\"PrYIjxMtrnoBSXfD85OQ8fQVBvk\",\"uFRb+xYg7i9vce8zEECWJNIo170\",\"b6+IwAWOpBRIQsdtylmXb4YaCsc\",\"pGYjuSh05F9yHxBpPebFvUDSsFo\",\"L4KP9yVvnv/iLMYd/rs8FD5QmQs\",\"ZRF7DVRj7YHuk/4TTZmWT5w3TuI\",\"Kgi8PoBDP/sTII2lEq55AR8S7D8\",\"3dsnwQ3o97CnxEKKU2//TSIWw4M\",\"67MJHlwGqCyHGjSpfVr2sZgdAOs\",\"A/BQybGBvSP7WELh5wnjdltqJCs\",\"8QJQAKEOCKRcKivmwHGvp+/RlOA\",\"agu08/i/RTsABmKefcCdiD31azo\"],\"esim-slot-ids\":[0],\"psim-slot-ids\":[1]}, {\"devices\":[\"zrnIqJzSjqCauZrb7lVa12XEoOU\",\"mbhfLpY2AhEoKFXnwNFLYJ7R0iU\",\"yCxGA2wvPxzQ0BDNdnBAbTFJrgs\",\"Yc6BbTKEXW2x/qxXW95kngSMadA\",\"lvsXVveym+JBvw944nq6tsHv+Hs\",\"oWnEg8F6pIP8IjMS0HEkfjPpMRg\",\"Wr66UCa6TVzaa/AaS8eSTkL12qg\",\"mHLQ5O6Isw4fQjTRn3a3RnicJ2E\",\"tQFWCMKeR3hf3ce8+wntWrIR+yA\",\"4FeuR+elT3k4f/HIMD6HQqngETs\",\"bGgvE1QUWJZbeJQLPWfdQW2Ze+U\",\"KKE4Oq/W5CucYvCmL1mDtIN9hAQ\",\"xvFwP5tnJ2FD+7sQJfbGWkvK0xU\",\"HlIQEDe7KQMAGqHqJNgYmsTwQNM\",\"+H4AA3AYA3h1fGX3A+B/Dqux/94\",\"7/EJDV+h+94cf7pp5bvyd/sY21Q\",\"xPiZabAD02zIGqmGdfkGhLYHUpM\",\"oDj3whM777ZYTMw3wYUwOzhRF2Y\"],\"esim-slot-ids\":[1],\"psim-slot-ids\":[0]}]}";

        if (TextUtils.isEmpty(jsonString)) {
            EuiccLogger.getInstance().warn("JSON is empty.");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonMappings = jsonObject.getJSONArray("sim-slot-mappings");
                // Mapping table exists but contains 0 sim-slot-mappings
                if (jsonMappings.length() == 0) {
                    EuiccLogger.getInstance().warn("JSON contains 0 sim-slot-mappings objects.");
                } else {
                    // The first matching entry wins and the loop breaks, so the order of entries
                    // decides the result if a device appears in more than one.
                    for (int i = 0, n = jsonMappings.length(); i < n; i++) {
                        JSONObject jsonMapping = jsonMappings.getJSONObject(i);
                        JSONArray jsonDevices = jsonMapping.getJSONArray("devices");
                        List<String> devices = toList(jsonDevices);
                        // Empty list of device is not valid.
                        if (devices == null || devices.isEmpty()) {
                            continue;
                        }
                        // Look for devices that contain the current device.
                        // First try the plain device name.
                        if (!devices.contains(deviceName)) {
                            // Now try the hashed device name.
                            String lpahash = null;

                            try {
                                // SHA-1 yields 20 bytes, which Base64 encodes as 28 characters
                                // ending in one '='. NO_PADDING drops it to 27 characters, the
                                // length of the table entries.
                                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                                // Unpadded, unwrapped Base64 of the SHA-1 digest.
                                lpahash = Base64.encodeToString(
                                        digest.digest((deviceName + LPAHASH_SUFFIX)
                                                .getBytes(StandardCharsets.UTF_8)),
                                        Base64.NO_PADDING | Base64.NO_WRAP);
                            } catch (NoSuchAlgorithmException e) {
                                // Fall back to the plain device name if SHA-1 is unavailable.
                                lpahash = deviceName;
                            }

                            // An entry is skipped only when neither the plain name nor the hash is
                            // listed.
                            if (!devices.contains(lpahash)) {
                                continue;
                            }
                        }

                        // Created only after a match, so a null result means no entry matched.
                        simSlotMapping = new SimSlotMapping();
                        // getJSONArray throws JSONException if the key is missing, which the outer
                        // catch logs before load throws.
                        JSONArray jsonEsimSlots = jsonMapping.getJSONArray("esim-slot-ids");
                        List<Integer> esimSlotIds = toList(jsonEsimSlots);

                        JSONArray jsonPsimSlots = jsonMapping.getJSONArray("psim-slot-ids");
                        // For example, a device hashed into the first entry gets [1] here, and one
                        // in the second entry gets [0].
                        simSlotMapping.psimSlotIds = toList(jsonPsimSlots);
                        break;
                    }
                }
            } catch (JSONException e) {
                // Invalid mapping table cannot be parsed.
                EuiccLogger.getInstance().error(e, "Cannot parse JSON: %s",
                        jsonString);
            }
        }
        
        if (simSlotMapping == null) {
            throw new RuntimeException("Cannot find SIM slot mapping for device: " + Build.DEVICE);
        }
        return simSlotMapping;
    }

    /**
     * Double-checked locking: only the first caller runs load under the class lock. If load
     * throws, instance stays null, so the next call tries again.
     */
    public static SimSlotMapping getInstance() {
        if (instance == null) {
            synchronized (SimSlotMapping.class) {
                if (instance == null) {
                    instance = load();
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty list for an empty array, and otherwise an ArrayList in array order. The
     * cast to T is unchecked, so the elements must already have the type the caller expects.
     */
    public static <T> List<T> toList(JSONArray jsonArray) throws JSONException {
        if (jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        List<T> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add((T) jsonArray.get(i));
        }
        return list;
    }
}
