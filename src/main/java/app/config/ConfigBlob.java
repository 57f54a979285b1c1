package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.b_2;
import c.b.a.b.c.c.a.e;

/**
 *
 * Wraps an arbitrary chunk of binary data.
 *
 */

public class ConfigBlob extends b_2 {

    public static final Parcelable.Creator<ConfigBlob> CREATOR = new ConfigBlobCreator();

    /** The binary payload. */
    public final byte[] payload;

    /**
     * Stores the caller's array itself, so later changes to it show through payload.
     */
    public ConfigBlob(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = e.a(out, 20293);
        e.a(out, 2, this.payload, false);
        e.b(out, size);
    }
}
