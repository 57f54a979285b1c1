/*
 * Opens in-product help at the URL from the HELP_CENTER_PLINK_URL extra, using the "insert_sim"
 * help context and a fresh session id, then finishes at once.
 */
package com.google.euiccpixel.ui;

import android.os.Bundle;

import com.google.android.gms.googlehelp.GoogleHelp;
import com.google.android.gms.googlehelp.GoogleHelpLauncher;
import com.google.android.gms.googlehelp.InProductHelp;
import com.google.euiccpixel.logging.OtaLog;

import java.security.SecureRandom;

public class HelpCenterActivity extends BaseActivity {

  /** Creates a session identifier for the help content. */
  private static String createSessionId() {
    // The id has the form "<current millis>_<non-negative random long>".
    long rand = new SecureRandom().nextLong();
    // Math.abs cannot make Long.MIN_VALUE positive, so re-generate the id.
    if (rand == Long.MIN_VALUE) {
      // Redrawing is the only way to avoid a negative id, because Math.abs(Long.MIN_VALUE) stays
      // negative.
      return createSessionId();
    }
    return System.currentTimeMillis() + "_" + Math.abs(rand);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    OtaLog.get().i("Navigate to Help Center");
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      String pLinkUrl = extras.getString("HELP_CENTER_PLINK_URL");
      // A null or empty URL skips the help launch, but the activity still finishes.
      if (pLinkUrl != null && !pLinkUrl.isEmpty()) {
        GoogleHelp help = GoogleHelp.newInstance("insert_sim");
        InProductHelp inProductHelp = InProductHelp.newInstance(help);
        inProductHelp.setContentUrl(pLinkUrl);
        inProductHelp = inProductHelp.setSessionId(createSessionId());
        GoogleHelpLauncher helpLauncher = new GoogleHelpLauncher(this);
        helpLauncher.openToContent(inProductHelp);
      }
    }
    // Called on every path, so this activity never stays on screen.
    this.finish();
  }
}
