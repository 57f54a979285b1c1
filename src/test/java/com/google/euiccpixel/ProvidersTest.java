/*
 * Tests the device-info and OTA content providers by querying their URIs through the app's
 * ContentResolver and reading the single integer each returns. setUp installs a caller package
 * signed with CERT and makes it the calling package of DeviceInfoContentProvider, so each Japan
 * SKU test only has to vary the allowlist flag and the SKU property. The OTA test clears the
 * updater singleton first, so the status read before any update is the provider's default.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;

import com.google.euiccpixel.ota.OtaUpdaterThales;
import com.google.euiccpixel.provider.DeviceInfoContentProvider;

import java.security.MessageDigest;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The two content providers, queried through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
  private static final Uri JAPAN_SKU =
      Uri.parse("content://com.google.euiccpixel.provider.DeviceInfoContentProvider/isJapanSku");
  private static final Uri OTA_STATUS =
      Uri.parse("content://com.google.euiccpixel.provider.OtaContentProvider/ota_status");
  private static final String CALLER = "com.example.caller";
  /**
   * The caller's certificate bytes; the allowed-caller test hashes these same bytes with SHA-256
   * to build its allowlist entry.
   */
  private static final byte[] CERT = {0x30, 0x03, 0x02, 0x01, 0x07};

  @Before
  public void setUp() throws Exception {
    PackageInfo caller = new PackageInfo();
    caller.packageName = CALLER;
    caller.signatures = new Signature[] {new Signature(CERT)};
    shadowOf(Host.context().getPackageManager()).installPackage(caller);
    // Fixes the provider's calling package, so its caller check looks up the package installed
    // just above.
    shadowOf(Robolectric.setupContentProvider(DeviceInfoContentProvider.class))
        .setCallingPackage(CALLER);
    ShadowBuild.setDevice("oriole");
  }

  /**
   * Returns the first column of the first row as an int, or null when the provider gives no
   * cursor, which is how a refused caller shows up.
   */
  private static Integer query(Uri uri) {
    try (Cursor cursor = Host.context().getContentResolver().query(uri, null, null, null, null)) {
      if (cursor == null) {
        return null;
      }
      cursor.moveToFirst();
      return cursor.getInt(0);
    }
  }

  @Test
  public void allowedCallerLearnsWhetherTheSkuIsAJapanOne() throws Exception {
    StringBuilder hash = new StringBuilder();
    // Hex of the certificate's SHA-256 digest, two digits per byte: a byte 0x0a appends "0a".
    for (byte b : MessageDigest.getInstance("SHA-256").digest(CERT)) {
      hash.append(String.format("%02x", b));
    }
    // Lower case, after another entry: the list is matched case-blind, entry by entry.
    Host.flag("is_japan_sku_whitelist", "00," + hash.toString().toLowerCase(Locale.ROOT));

    // With the same allowed caller, GR1YH is answered as a Japan SKU (1) and GB7N6 as not (0).
    ShadowSystemProperties.override("ro.boot.hardware.sku", "GR1YH");
    assertEquals(Integer.valueOf(1), query(JAPAN_SKU));
    ShadowSystemProperties.override("ro.boot.hardware.sku", "GB7N6");
    assertEquals(Integer.valueOf(0), query(JAPAN_SKU));
  }

  @Test
  public void callerNotOnTheListIsRefused() {
    // No allowlist flag is set here, so even a Japan SKU is refused.
    ShadowSystemProperties.override("ro.boot.hardware.sku", "GR1YH");

    assertNull(query(JAPAN_SKU));
  }

  @Test
  public void otaStatusIsWhatTheLastUpdateWrote() {
    // Nulls the updater singleton so no earlier status is held; Integer.MIN_VALUE is what the
    // provider reports before any update.
    ReflectionHelpers.setStaticField(OtaUpdaterThales.class, "sInstance", null);
    assertEquals(Integer.valueOf(Integer.MIN_VALUE), query(OTA_STATUS));

    OtaApplication.get().getOtaUpdater().updateOtaStatus(3);

    assertEquals(Integer.valueOf(3), query(OTA_STATUS));
  }
}
