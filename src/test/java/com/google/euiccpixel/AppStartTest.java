package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.ui.OtaUpdateMenu;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void appStartsFromTheManifestAndTheDebugCodeOpensTheMenu() throws Exception {
    assertSame(RuntimeEnvironment.getApplication(), OtaApplication.get());
    Intent code = new Intent("android.provider.Telephony.SECRET_CODE",
        Uri.parse("android_secret_code://3987"));
    ShadowBuild.setType("userdebug");
    byte[] digest = MessageDigest.getInstance("SHA-1")
        .digest((Build.DEVICE + "-lpahash").getBytes(StandardCharsets.UTF_8));
    ClientExperimentManager.get().getBaseSharedPreferences().edit()
        .putString("thales_supported_devices",
            Base64.encodeToString(digest, Base64.NO_WRAP | Base64.NO_PADDING))
        .commit();
    Host.deliver(code);
    assertEquals(OtaUpdateMenu.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
            .getComponent().getClassName());
  }
}
