/*
 * Launches in-product help for the activity given at construction. openToContent rejects a request
 * that lacks a content URL or session ID, then launchHelp checks Google Play services
 * availability. On SUCCESS the request goes to zzd.zzv(activity).zzc. On any other result,
 * openFallbackOrShowError either opens the help's fallback support URI with a VIEW intent or shows
 * the Play services error dialog for that result code.
 */
package com.google.android.gms.googlehelp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.googlehelp.internal.common.zzao;

public class GoogleHelpLauncher {

    public final Activity activity;
    private final Object reserved;

    public GoogleHelpLauncher(Activity activity) {
        this.activity = activity;
        reserved = null;
    }

    public void openToContent(InProductHelp help) {
        // TextUtils.isEmpty treats null and "" alike, so either one missing throws. getSessionId
        // reads through the wrapped GoogleHelp, which must be non-null or a NullPointerException
        // is thrown first.
        if(TextUtils.isEmpty(help.getContentUrl()) || TextUtils.isEmpty(help.getSessionId())) {
            throw new IllegalArgumentException("The content URL and session ID must be non-empty.");
        }
        launchHelp(help);
    }

    public int isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity, zzao.zzbvc());
    }

    private final void openFallbackOrShowError(int error, GoogleHelp googleHelp) {
        Intent intent = new Intent("android.intent.action.VIEW").setData(googleHelp.getFallbackSupportUri());
        // 7 is the network error result; in that case the error dialog is shown instead of the fallback page
        boolean hasHandler = error != 7 && activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
        if(hasHandler) {
            activity.startActivity(intent);
        } else {
            GooglePlayServicesUtil.showErrorDialogFragment(error, activity, 0);
        }
    }

    private final void launchHelp(InProductHelp inProductHelp) {
        int error = isGooglePlayServicesAvailable();
        if(error == ConnectionResult.SUCCESS) {
			zzd.zzv(activity).zzc(inProductHelp);
        } else {
            openFallbackOrShowError(error, inProductHelp.getGoogleHelp());
        }
    }
}
