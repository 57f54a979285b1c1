/*
 * Checks that the help center screen, started with a help link in the "HELP_CENTER_PLINK_URL"
 * extra, opens that exact link with a view intent and then finishes itself.
 */
package com.google.euiccpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.euiccpixel.ui.HelpCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiHelpCenterTest {
  @Test
  public void helpCenterOpensTheHelpAddress() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    String url = "https://support.google.com/pixelphone?p=insert_sim";
    Activity activity = Host.deliver(new Intent(Host.context(), HelpCenterActivity.class)
        .putExtra("HELP_CENTER_PLINK_URL", url));

    // getNextStartedActivity returns the intent the activity handed to the system, so the two
    // asserts below check that the link is passed on unchanged.
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(url, view.getDataString());
    // The activity only forwards the link, so it is already finishing once delivered.
    assertTrue(activity.isFinishing());
  }
}
