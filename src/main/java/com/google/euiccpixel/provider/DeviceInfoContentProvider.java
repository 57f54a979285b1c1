/*
 * Answers a read-only query on whether this device's hardware SKU is in a configured list for its
 * device name. A query on the isJapanSku path first checks the caller: the SHA-256 digest of one
 * of the calling package's signing certificates must appear in a comma-separated list of hex
 * digests. The digest list and the device-to-SKU map both come from configuration flags. Each
 * falls back to a built-in default when reading the flag throws IllegalStateException. The reply
 * is a one-row cursor holding 1 or 0, and insert, delete and update all throw
 * UnsupportedOperationException.
 */
package com.google.euiccpixel.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.google.euiccpixel.logging.OtaLog;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.OtaConfig;
import unnamed.DeviceChecks;

/**
 * Device Info Content Provider showing the device info.
 *
 * Following URLs are supported:
 * content://[AUTHORITY]/isJapanSku - To get if Japan SKU of the device
 */
public class DeviceInfoContentProvider extends ContentProvider {

    /**
     * Matches only the isJapanSku path under AUTHORITY; any other URI yields NO_MATCH, and query
     * then returns null.
     */
    private static final UriMatcher uriMatcher;
    /** The authority of this content provider. */
    private static final String AUTHORITY =
            "com.google.euiccpixel.provider.DeviceInfoContentProvider";
    /** Column name of the query result. */
    private static final String COLUMN_IS_JAPAN_SKU = "is_japan_sku";
    /** Path part of the URI for isJapanSku. */
    private static final String PATH_IS_JAPAN_SKU = "isJapanSku";

    private static final int MESSAGE_IS_JAPAN_SKU = 1;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, PATH_IS_JAPAN_SKU, MESSAGE_IS_JAPAN_SKU);
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case MESSAGE_IS_JAPAN_SKU:
                // getCallingPackage can return null, and isCallingPackageAllowed rejects that
                // case.
                String pkg = getCallingPackage();
                if (isCallingPackageAllowed(pkg)) {
                    // Compared by exact string equality against the SKU list configured for
                    // Build.DEVICE.
                    String skuString = SystemProperties.get("ro.boot.hardware.sku");
                    MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_IS_JAPAN_SKU});
                    boolean isIncludes = false;
                    // The row is created before parsing, so the cursor always carries exactly one
                    // value, even when parsing finds nothing.
                    MatrixCursor.RowBuilder builder = cursor.newRow();

                    String deviceSkuMapString;
                    try {
                        deviceSkuMapString = (String) OtaConfig.japanDeviceSkus.get();
                    } catch (IllegalStateException e) {
                        OtaLog.get().e(e, "ClientExperimentManager is not initialized.");
                        deviceSkuMapString = "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72";
                    }

                    // Parses comma-separated entries of the form device:SKU1|SKU2; for example
                    // "abc:X1|X2,abc:X3" yields abc -> [X1, X2, X3], because a repeated device
                    // appends to its existing list.
                    Map<String, List<String>> deviceSkuMap =
                            new ArrayMap<String, List<String>>();
                    if (!TextUtils.isEmpty(deviceSkuMapString)) {
                        String[] devicesWithSku = TextUtils.split(deviceSkuMapString, ",");
                        for (String deviceWithSku : devicesWithSku) {
                            String[] deviceAndSku = TextUtils.split(deviceWithSku, ":");
                            // An entry without exactly one colon, such as "abc" or "a:b:c", is
                            // reported through wtf and skipped, while the remaining entries are
                            // still parsed.
                            if (deviceAndSku.length != 2) {
                                OtaLog.get().wtf("Device SKU map string format is not correct.");
                                continue;
                            }
                            String device = deviceAndSku[0];
                            // String.split takes a regular expression, so the pipe has to be
                            // escaped to split on a literal '|'.
                            String[] skuList = deviceAndSku[1].split("\\|");

                            List<String> supportedSkuList =
                                    deviceSkuMap.getOrDefault(device, new ArrayList<String>());
                            supportedSkuList.addAll(Arrays.asList(skuList));
                            deviceSkuMap.put(device, supportedSkuList);
                        }
                    }

                    // check the current device contains SKU string
                    if (deviceSkuMap.containsKey(Build.DEVICE)
                            && deviceSkuMap.get(Build.DEVICE).contains(skuString)) {
                        // A device missing from the map, or a SKU absent from its list, leaves the
                        // result at 0.
                        isIncludes = true;
                    }

                    // The answer is stored as the integer 1 or 0 in the is_japan_sku column.
                    builder.add(isIncludes ? 1 : 0);
                    return cursor;
                } else {
                    OtaLog.get().e("Caller is not in the whitelist. Failed to get if japan is SKU.");
                    // A rejected caller receives null rather than a cursor holding 0.
                    return null;
                }
            default:
                return null;
        }
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Unsupported operation: insert");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported operation: delete");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported operation: update");
    }

    /**
     * Returns true only when some signing certificate of the caller hashes to an entry in the
     * configured list, written as uppercase hex with no separators. An empty list, a null package,
     * a missing context, an unknown package or a missing SHA-256 provider all yield false.
     */
    private boolean isCallingPackageAllowed(String callingPackageName) {
        String whitelist;
        try {
            whitelist = (String) DeviceChecks.japanSkuWhitelist.get();
        } catch (IllegalStateException e) {
            OtaLog.get().e(e, "ClientExperimentManager is not initialized.");
            whitelist = "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB";
        }

        List<String> whitelistArray = Collections.emptyList();
        if (!TextUtils.isEmpty(whitelist)) {
            // Uppercasing with Locale.ROOT brings the entries to the same case as the %02X output
            // below, so lowercase entries still match whatever the default locale is.
            whitelistArray = Arrays.asList(TextUtils.split(whitelist.toUpperCase(Locale.ROOT), ","));
        }

        if (whitelistArray.isEmpty() || callingPackageName == null) {
            return false;
        }

        Context context = getContext();
        if (context == null) {
            return false;
        }

        PackageInfo packageInfo;
        final int packageFlags = PackageManager.GET_SIGNATURES;
        try {
            // The package is looked up through getCallingPackage() again, not through the
            // parameter; GET_SIGNATURES makes packageInfo.signatures available to the loop below.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(getCallingPackage(), packageFlags);
        } catch (PackageManager.NameNotFoundException e) {
            OtaLog.get().e(e, "Failed to get calling package hash.");
            return false;
        }

        // One matching signature is enough; for a package with several signers, each one is hashed
        // and checked in turn.
        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                Formatter formatter = new Formatter();
                for (byte b : instance.digest(signature.toByteArray())) {
                    // Each byte becomes two uppercase hex digits, for example 0x0A -> "0A", so a
                    // 32-byte digest gives a 64-character string.
                    formatter.format("%02X", b);
                }
                if (whitelistArray.contains(formatter.toString())) {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                OtaLog.get().e(e, "Failed to get calling package hash.");
                // A missing SHA-256 provider ends the check with false, without trying the
                // remaining signatures.
                return false;
            }
        }

        return false;
    }
}
