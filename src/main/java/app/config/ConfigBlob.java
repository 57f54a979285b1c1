/*
 * Carries an opaque byte array as a safe-parcelable object. `writeToParcel` wraps the array in an
 * object header as field 2, and CREATOR rebuilds the instance from a parcel.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 *
 * Wraps an arbitrary chunk of binary data.
 *
 */

public class ConfigBlob extends AbstractSafeParcelable {

    public static final Parcelable.Creator<ConfigBlob> CREATOR = new ConfigBlobCreator();

    /** The binary payload. */
    public final byte[] payload;

    public ConfigBlob(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The returned position is handed to `finishObjectHeader`, which goes back and fills in
        // the total length of the object.
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        // With the last argument false, a null payload is left out of the parcel rather than
        // written as an empty field.
        SafeParcelWriter.writeByteArray(out, 2, this.payload, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
