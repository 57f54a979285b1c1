/*
 * Holds one generated integer resource id for a string resource.
 */
package com.google.android.gms.common;

public final class R$string {
    public static final int common_google_play_services_unknown_issue = 2131492916;
}
