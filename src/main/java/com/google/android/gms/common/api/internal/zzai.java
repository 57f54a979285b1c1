/*
 * Keeps one lifecycle callback per activity, found or added under the tag
 * ConnectionlessLifecycleHelper, which collects zzi keys for a GoogleApiManager. The static zza
 * finds or creates the helper, sets its manager, adds the key and registers the helper with the
 * manager. onStart and onResume register it again while it holds keys, and onStop unregisters it
 * through zzb. Connection failures and zzbfh are passed straight to the manager.
 */
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import androidx.collection.ArraySet;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

public class zzai extends zzl {
    /**
     * Adding the same key twice keeps one entry.
     */
    private final ArraySet<zzi<?>> zzjtp = new ArraySet<>();
    private GoogleApiManager zzjpe;

    public static void zza(Activity activity, GoogleApiManager manager, zzi<?> apiKey) {
        LifecycleFragment fragment = LifecycleCallback.getFragment(activity);
        // The lookup uses the same tag the constructor registers under, so repeated calls for one
        // activity share one helper.
        zzai connectionlessLifecycleHelper = fragment.getCallbackOrNull("ConnectionlessLifecycleHelper", zzai.class);
        if (connectionlessLifecycleHelper == null) {
            connectionlessLifecycleHelper = new zzai(fragment);
        }
        // Each call replaces the manager, so the most recent one is used.
        connectionlessLifecycleHelper.zzjpe = manager;
        Preconditions.checkNotNull(apiKey, "ApiKey cannot be null");
        connectionlessLifecycleHelper.zzjtp.add(apiKey);
        manager.zza(connectionlessLifecycleHelper);
    }

    private zzai(LifecycleFragment lifecycleFragment) {
        super(lifecycleFragment);
        mLifecycleFragment.addCallback("ConnectionlessLifecycleHelper", this);
    }

    @Override
    public void onStart() {
        super.onStart();
        zzbge();
    }

    @Override
    public void onResume() {
        super.onResume();
        zzbge();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.zzjpe.zzb(this);
    }

    @Override
    protected final void zza(ConnectionResult connectionResult, int i) {
        this.zzjpe.zza(connectionResult, i);
    }

    @Override
    protected final void zzbfh() {
        this.zzjpe.zzbfh();
    }

    final ArraySet<zzi<?>> zzbgd() {
        return this.zzjtp;
    }

    private final void zzbge() {
        if (!this.zzjtp.isEmpty()) {
            this.zzjpe.zza(this);
        }
    }
}
