/*
 * Checks that the application Robolectric starts is the one OtaApplication.get() returns, and that
 * the debug secret-code broadcast opens OtaUpdateMenu once the build is userdebug and the device
 * is on the Thales list.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.euiccpixel.ui.OtaUpdateMenu;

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
    // Both conditions are set before the broadcast is delivered, so they are already in place when
    // the receiver handles the code.
    ShadowBuild.setType("userdebug");
    Host.flag("thales_supported_devices", Host.deviceHash());
    Host.deliver(code);
    // getNextStartedActivity takes the first activity started since the last call, so this names
    // the activity the code launched.
    assertEquals(OtaUpdateMenu.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
            .getComponent().getClassName());
  }
}
