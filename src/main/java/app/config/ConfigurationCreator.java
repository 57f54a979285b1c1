/*
 * Reads a Configuration from a Parcel in safe-parcel layout, field by field up to the end the
 * object header gives, then passes version, flags and names to the Configuration constructor.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a Configuration from the fields that Configuration.writeToParcel writes; unknown fields
 * are skipped.
 */
public final class ConfigurationCreator implements Parcelable.Creator<Configuration> {
    @Override
    public Configuration createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // A field missing from the parcel keeps its default here: version 0, flags and names null.
        int version = 0;
        Flag[] flags = null;
        String[] names = null;
        while (parcel.dataPosition() < end) {
            int position = parcel.readInt();
            // The low 16 bits of the field header hold the field id; the full header is still
            // passed to each reader call.
            switch (0xffff & position) {
                case 2:
                    // Field 2 must be exactly 4 bytes wide before the int is read.
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    version = parcel.readInt();
                    break;
                case 3:
                    flags = SafeParcelReader.createTypedArray(parcel, position, Flag.CREATOR);
                    break;
                case 4:
                    names = SafeParcelReader.createStringArray(parcel, position);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, position);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Configuration(version, flags, names);
    }

    @Override
    public Configuration[] newArray(int size) {
        return new Configuration[size];
    }
}
