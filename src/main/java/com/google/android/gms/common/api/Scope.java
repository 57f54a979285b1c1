/*
 * Wraps one non-empty scope URI together with a version code; equality, hashing and printing use
 * the URI alone, and writeToParcel puts the version under field 1 and the URI under field 2.
 */
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import c.b.a.b.c.a.r;

import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Scope extends AbstractSafeParcelable implements ReflectedParcelable {
    public static final Parcelable.Creator<Scope> CREATOR = new r();
    // Version code.
    public final int a;
    // Scope URI.
    public final String b;

    public Scope(int versionCode, String scopeUri) {
        // TextUtils.isEmpty covers both null and "", so every constructed Scope has a URI that
        // equals and hashCode can dereference.
        if (TextUtils.isEmpty(scopeUri)) {
            throw new IllegalArgumentException("scopeUri must not be null or empty");
        }
        this.a = versionCode;
        this.b = scopeUri;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int off = SafeParcelWriter.beginObjectHeader(out, 20293);
        int versionCode = this.a;
        SafeParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(versionCode);
        SafeParcelWriter.writeString(out, 2, b, false);
        SafeParcelWriter.finishObjectHeader(out, off);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Scope)) {
            return false;
        }
        // The version code is ignored, so Scope(1, "x") equals Scope(2, "x"), which matches
        // hashCode, since it also uses only the URI.
        return b.equals(((Scope) o).b);
    }

    @Override
    public final int hashCode() {
        return b.hashCode();
    }

    @Override
    public final String toString() {
        return b;
    }
}
