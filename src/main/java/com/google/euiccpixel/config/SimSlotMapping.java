/*
 * Resolves which SIM slot IDs serve as eSIM and which as physical SIM on the running device, using
 * a JSON table built into the code. get() lazily builds one shared instance through
 * getSimSlotMappingForDevice, which passes that JSON and Build.DEVICE to getSimSlotMapping. The
 * parser walks the mapping groups and takes the first one whose device list holds the device name
 * or its hash(). getList turns the JSON arrays into lists, and a device with no matching group
 * makes get() throw.
 */
package com.google.euiccpixel.config;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.euiccpixel.logging.OtaLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a mapping from SIM slot ID to the SIM slot purpose used on a given device.
 */
public class SimSlotMapping {

    /**
     * Volatile so that the double-checked locking in get() never hands another thread a partly
     * built instance.
     */
    private static volatile SimSlotMapping sInstance;

    /**
     * Filled from the matched group's esim-slot-ids array; it is an immutable empty list when that
     * array is empty.
     */
    private List<Integer> mEsimSlotIds;
    private List<Integer> mPsimSlotIds;

    /**
     * Returns the lazily created SIM slot mapping for the current device.
     */
    public static SimSlotMapping get() {
        if (sInstance == null) {
            synchronized (SimSlotMapping.class) {
                // Re-checked under the lock so that two threads racing past the first check build
                // only one mapping; if the build throws, sInstance stays null and every later call
                // retries and throws again.
                if (sInstance == null) {
                    sInstance = getSimSlotMappingForDevice();
                }
            }
        }
        return sInstance;
    }

    /**
     * Gets the PSIM slot IDs.
     */
    public List<Integer> getPsimSlotIds() {
        return mPsimSlotIds;
    }

    /**
     * Gets the mapping between device and SIM slot.
     *
     * @return the mapping between device and SIM slot.
     * @throws RuntimeException if no mapping for the current device.
     */
    private static SimSlotMapping getSimSlotMappingForDevice() {
        // Each group lists device entries and the slot IDs for them; the first group maps eSIM to
        // slot 0 and pSIM to slot 1, and the second reverses that.
        final String jsonCheckIn = "{\"sim-slot-mappings\":[{"
                + "\"devices\":["
                + "\"2FvB+6a4dXsVy4XqwkwHY7Y69iw\","
                + "\"afhKlP1AgOG6RlK3HpOFjhGo6Ak\","
                + "\"UwhF6dpHSQPZa30Rw88xMac9iws\","
                + "\"rZR8F1uxaQ228C2H35oj51gxTpE\","
                + "\"ziBNNtrpTuBBnPwWQj6AZFmL0Ag\","
                + "\"HGMzea/9GGx3Eu6gcbD0ESHpavU\","
                + "\"dAucRLAuVfbttr7LbrP4XCBbkdo\", \"5NVPNS1ixb5UXt0/Qn2EZIsp4Mk\","
                + "\"uY28cm55OgD+JN8Mz4uVlBskGa4\","
                + "\"6fkpraY5Pstb2ib5HgdMUiu7YRE\","

                + "\"xYWgKdt2KlHRGoR1TgluMyomWUI\","
                + "\"obfTQp5hHd65IuGPO1AytXgd/P8\","
                + "\"eMbYP7j0cr1lwnZn2ZF9uIu/y6I\","
                + "\"K5Ko1nCyVHoX3bz4CeiS9Nlxx78\","
                + "\"cFw2aGoSQE1ZJIfDTEiSDetJSiM\","
                + "\"NTmfkGaSofKRn6b5g+tPcmELTOM\","
                + "\"gYmjhWyqMOS6IvjmYoF/9HIRZi4\","
                + "\"TJJTUfQVBWaBUqm4GyomcsMCsuI\","
                + "\"6TPXPmqy/U8XzKUAOAZcSngT2P0\","
                + "\"53PVHeFfrmTRJaOj38pF87Eardc\","
                + "\"KSjSHeaGMnjyPAB4ObvV5zAPJV4\","
                + "\"PrYIjxMtrnoBSXfD85OQ8fQVBvk\","
                + "\"uFRb+xYg7i9vce8zEECWJNIo170\","
                + "\"b6+IwAWOpBRIQsdtylmXb4YaCsc\","
                + "\"pGYjuSh05F9yHxBpPebFvUDSsFo\","
                + "\"L4KP9yVvnv/iLMYd/rs8FD5QmQs\""
                + "],\"esim-slot-ids\":[0],\"psim-slot-ids\":[1]}, "
                + "{\"devices\":["
                + "\"zrnIqJzSjqCauZrb7lVa12XEoOU\","
                + "\"mbhfLpY2AhEoKFXnwNFLYJ7R0iU\","
                + "\"yCxGA2wvPxzQ0BDNdnBAbTFJrgs\","
                + "\"Yc6BbTKEXW2x/qxXW95kngSMadA\","
                + "\"lvsXVveym+JBvw944nq6tsHv+Hs\","
                + "\"oWnEg8F6pIP8IjMS0HEkfjPpMRg\","
                + "\"Wr66UCa6TVzaa/AaS8eSTkL12qg\","
                + "\"mHLQ5O6Isw4fQjTRn3a3RnicJ2E\","
                + "\"tQFWCMKeR3hf3ce8+wntWrIR+yA\","
                + "\"4FeuR+elT3k4f/HIMD6HQqngETs\","
                + "\"bGgvE1QUWJZbeJQLPWfdQW2Ze+U\","
                + "\"KKE4Oq/W5CucYvCmL1mDtIN9hAQ\","
                + "\"xvFwP5tnJ2FD+7sQJfbGWkvK0xU\","
                + "\"HlIQEDe7KQMAGqHqJNgYmsTwQNM\","
                + "\"+H4AA3AYA3h1fGX3A+B/Dqux/94\","
                + "\"7/EJDV+h+94cf7pp5bvyd/sY21Q\","
                + "\"xPiZabAD02zIGqmGdfkGhLYHUpM\","
                + "\"oDj3whM777ZYTMw3wYUwOzhRF2Y\""
                + "],\"esim-slot-ids\":[1],\"psim-slot-ids\":[0]}"
                + "]}";
        SimSlotMapping mapping = getSimSlotMapping(jsonCheckIn, Build.DEVICE);
        if (mapping != null) {
            return mapping;
        }
        // An unknown device is treated as fatal rather than falling back to a default slot layout.
        throw new RuntimeException("Cannot find SIM slot mapping for device: " + Build.DEVICE);
    }

    /**
     * Returns a mapping from the flattened JSON for the given device.
     *
     * @param json   the flattened JSON string of SIM-slot mapping.
     * @param device the device name, matched as is or by its hash.
     * @return the mapping, or {@code null} if the JSON is empty, invalid or doesn't contain a
     * matching device.
     */
    static SimSlotMapping getSimSlotMapping(String json, String device) {
        // Null and empty input both return null here, before any parsing is attempted.
        if (TextUtils.isEmpty(json)) {
            OtaLog.get().w("JSON is empty.");
            return null;
        }
        JSONArray jsonMappings;
        try {
            jsonMappings = new JSONObject(json).getJSONArray("sim-slot-mappings");
            if (jsonMappings.length() == 0) {
                OtaLog.get().w("JSON contains 0 sim-slot-mappings objects.");
                return null;
            }
            // Groups are scanned in order and the loop returns on the first match, so a device
            // listed in two groups gets the earlier group's slots.
            for (int i = 0; i < jsonMappings.length(); i++) {
                JSONObject mapping = jsonMappings.getJSONObject(i);
                List<String> devices = getList(mapping.getJSONArray("devices"));
                // A group matches if it lists the plain device name or the hashed form from
                // hash(), so the table can hold either form.
                if (devices == null || devices.isEmpty() || (!devices.contains(device)
                        && !devices.contains(hash(device)))) {
                    continue;
                }
                SimSlotMapping slotMapping = new SimSlotMapping();
                slotMapping.mEsimSlotIds = getList(mapping.getJSONArray("esim-slot-ids"));
                slotMapping.mPsimSlotIds = getList(mapping.getJSONArray("psim-slot-ids"));
                return slotMapping;
            }
        } catch (JSONException e) {
            OtaLog.get().e(e, "Cannot parse JSON: %s", json);
            return null;
        }
        return null;
    }

    /**
     * Elements are cast without checking, so the list type depends on what the JSON parser
     * produced for each value.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> getList(JSONArray jsonArray) throws JSONException {
        // An empty array yields an immutable list, so callers must not add to the result.
        if (jsonArray.length() == 0) {
            return Collections.emptyList();
        }
        List<T> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add((T) jsonArray.get(i));
        }
        return list;
    }

    /**
     * Salts the value with a fixed suffix, takes its SHA-1 digest and Base64-encodes it.
     */
    private static String hash(String value) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the value is returned unhashed, so getSimSlotMapping then compares the
            // plain name twice and only plain table entries can match.
            return value;
        }
        byte[] encoded = md.digest((value + "-lpahash").getBytes(StandardCharsets.UTF_8));
        int flags = Base64.NO_PADDING | Base64.NO_WRAP;
        // A 20-byte SHA-1 digest encodes to 27 characters without padding or line breaks, which
        // matches the length of the quoted table entries.
        return Base64.encodeToString(encoded, flags);
    }
}
