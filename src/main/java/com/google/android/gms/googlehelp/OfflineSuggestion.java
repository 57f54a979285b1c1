/*
 * Immutable parcelable suggestion holding an identifier, title, body and link, written through zzd
 * calls as fields 2 to 5.
 */
package com.google.android.gms.googlehelp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzd;

public final class OfflineSuggestion extends zza {
    private final String body;
    private final String identifier;
    private final String link;
    private final String title;

    public static final Parcelable.Creator<OfflineSuggestion> CREATOR = new zzg();

    public OfflineSuggestion(String identifier, String title, String link, String body) {
        this.identifier = identifier;
        this.title = title;
        // The constructor takes link before body, but the parcel writes body as field 4 and link
        // as field 5, so callers must keep the argument order straight.
        this.body = body;
        this.link = link;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The offset returned by zzd.zzf is handed back to zzd.zzai after all four fields are
        // written.
        int offset = zzd.zzf(out);
        zzd.zza(out, 2, identifier, false);
        zzd.zza(out, 3, title, false);
        zzd.zza(out, 4, body, false);
        zzd.zza(out, 5, link, false);
        zzd.zzai(out, offset);
    }
}
