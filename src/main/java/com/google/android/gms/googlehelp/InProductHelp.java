/*
 * Parcelable in-product help request that wraps a GoogleHelp, an extra string and a content URL.
 * It is built with newInstance and the chained setters, then written as safe-parcel fields 1 to 3.
 * The session ID is not stored here: its setter and getter go through the wrapped GoogleHelp, so
 * that object must be non-null first.
 */
package com.google.android.gms.googlehelp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class InProductHelp extends AbstractSafeParcelable {

	public static final Parcelable.Creator<InProductHelp> CREATOR = new zzf();
    private GoogleHelp googleHelp;
    private String extra;
    private String contentUrl;

    InProductHelp(GoogleHelp googleHelp, String extra, String contentUrl) {
        this.googleHelp = googleHelp;
        this.extra = extra;
        this.contentUrl = contentUrl;
    }

    public static InProductHelp newInstance(GoogleHelp googleHelp) {
        // extra and contentUrl start as null, so GoogleHelpLauncher.openToContent rejects the
        // result until setContentUrl supplies a non-empty URL.
        return new InProductHelp(googleHelp, null, null);
    }

    public final InProductHelp setGoogleHelp(GoogleHelp googleHelp) {
        this.googleHelp = googleHelp;
        return this;
    }

    public final GoogleHelp getGoogleHelp() {
        return googleHelp;
    }

    public final InProductHelp setSessionId(String sessionId) {
        // Writes into the referenced GoogleHelp object, so any other holder of that same object
        // sees the new session ID.
        googleHelp.sessionId = sessionId;
        return this;
    }

    public final String getSessionId() {
        return googleHelp.sessionId;
    }

    public final InProductHelp setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
        return this;
    }

    public final String getContentUrl() {
        return contentUrl;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The offset from beginObjectHeader must be passed to finishObjectHeader after the last
        // field is written, and field numbers 1 to 3 must stay stable.
        int offset = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeParcelable(out, 1, googleHelp, flags, false);
        SafeParcelWriter.writeString(out, 2, extra, false);
        SafeParcelWriter.writeString(out, 3, contentUrl, false);
        SafeParcelWriter.finishObjectHeader(out, offset);
    }
}
