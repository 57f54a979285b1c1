/*
 * Represents the outcome of an operation as a version code, an integer status code, an optional
 * message and an optional resolution PendingIntent, and serves as its own Result through
 * getStatus. Shared constants cover common codes, success is judged from the code alone, and
 * equality covers all four fields. writeToParcel stores the status code, message and resolution
 * under fields 1 to 3 and the version under field 1000.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.a.d_2;
import c.b.a.b.c.a.s;
import c.b.a.b.c.c.n;

import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

public final class Status extends AbstractSafeParcelable implements Result, ReflectedParcelable {
    // Shared statuses for the codes 0, 14, 8, 15 and 16.
    public static final Status RESULT_SUCCESS = new Status(1, 0, null, null);
    public static final Status RESULT_INTERRUPTED = new Status(1, 14, null, null);
    public static final Status RESULT_INTERNAL_ERROR = new Status(1, 8, null, null);
    public static final Status RESULT_TIMEOUT = new Status(1, 15, null, null);
    public static final Status RESULT_CANCELED = new Status(1, 16, null, null);
    public static final Parcelable.Creator<Status> CREATOR;
    // Version code.
    public final int f;
    // Status code.
    public final int g;
    // Status message.
    public final String h;
    // Resolution intent.
    public final PendingIntent i;

    static {
        new Status(1, 17, null, null);
        new Status(1, 18, null, null);
        CREATOR = new s();
    }

    public Status(int versionCode, int statusCode, String statusMessage, PendingIntent pendingIntent) {
        this.f = versionCode;
        this.g = statusCode;
        this.h = statusMessage;
        this.i = pendingIntent;
    }

    @Override
    public final Status getStatus() {
        // Returning itself lets a Status be used wherever a Result is expected, without wrapping.
        return this;
    }

    public final boolean isSuccess() {
        // Codes of 0 or below count as success: RESULT_SUCCESS (code 0) gives true, RESULT_INTERRUPTED
        // (code 14) gives false.
        return g <= 0;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Status)) {
            return false;
        }
        Status status = (Status) other;
        // Unlike isSuccess, equality also compares version, message and resolution, so two
        // statuses with code 0 but different messages are not equal.
        return f == status.f && g == status.g && n.a(h, status.h) && n.a(i, status.i);
    }

    @Override
    public final int hashCode() {
        // Hashes the same four values that equals compares, so equal statuses hash alike.
        return Arrays.hashCode(new Object[] { Integer.valueOf(f), Integer.valueOf(g), h, i});
    }

    @Override
    public final String toString() {
        n.ToStringHelper helper = new n.ToStringHelper(this, null);
        String str = h;
        // Without a message, the statusCode entry shows the text from d_2.a(g) instead of the
        // message.
        if (str == null) {
            str = d_2.a(g);
        }
        helper.a("statusCode", str);
        helper.a("resolution", i);
        return helper.toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int off = SafeParcelWriter.beginObjectHeader(out, 20293);
        int statusCode = this.g;
        SafeParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(statusCode);
        SafeParcelWriter.writeString(out, 2, h, false);
        SafeParcelWriter.writeParcelable(out, 3, this.i, flags, false);
        int versionCode = this.f;
        // The version code goes last, under field id 1000 after the three content fields, rather
        // than first as in Scope and GoogleSignInAccount.
        SafeParcelWriter.writeHeader(out, 1000, 4);
        out.writeInt(versionCode);
        SafeParcelWriter.finishObjectHeader(out, off);
    }
}
