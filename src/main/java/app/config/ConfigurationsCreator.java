/*
 * Reads a Configurations from a Parcel in safe-parcel layout: it loops over field headers up to
 * the end given by the object header, fills six locals by field id, and passes them to the
 * Configurations constructor.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a Configurations from the fields that Configurations.writeToParcel writes; unknown
 * fields are skipped.
 */
public final class ConfigurationsCreator implements Parcelable.Creator<Configurations> {
    @Override
    public Configurations createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults: name, label, configs and data null, enabled false,
        // timestamp 0.
        String name = null;
        String label = null;
        Configuration[] configs = null;
        boolean enabled = false;
        byte[] data = null;
        long timestamp = 0;
        while (parcel.dataPosition() < end) {
            int position = parcel.readInt();
            switch (0xffff & position) {
                case 2:
                    name = SafeParcelReader.createString(parcel, position);
                    break;
                case 3:
                    label = SafeParcelReader.createString(parcel, position);
                    break;
                case 4:
                    // Each element of the nested array is built through Configuration.CREATOR.
                    configs = SafeParcelReader.createTypedArray(parcel, position, Configuration.CREATOR);
                    break;
                case 5:
                    enabled = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 6:
                    data = SafeParcelReader.createByteArray(parcel, position);
                    break;
                case 7:
                    // Field 7 must be exactly 8 bytes wide, matching the long read next.
                    SafeParcelReader.readAndEnforceSize(parcel, position, 8);
                    timestamp = parcel.readLong();
                    break;
                default:
                    // Any other field id is stepped over, so an extra field does not stop the
                    // read.
                    SafeParcelReader.skipUnknownField(parcel, position);
            }
        }
        // The loop must stop exactly at the object end before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Configurations(name, label, configs, enabled, data, timestamp);
    }

    @Override
    public Configurations[] newArray(int size) {
        return new Configurations[size];
    }
}
