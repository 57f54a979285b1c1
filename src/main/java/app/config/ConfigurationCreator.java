package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.c_2;

/**
 * Rebuilds a Configuration from the fields that Configuration.writeToParcel writes; unknown fields
 * are skipped.
 */
public final class ConfigurationCreator implements Parcelable.Creator<Configuration> {
    @Override
    public Configuration createFromParcel(Parcel parcel) {
        int end = c_2.a(parcel);
        int version = 0;
        Flag[] flags = null;
        String[] names = null;
        while (parcel.dataPosition() < end) {
            int position = parcel.readInt();
            switch (0xffff & position) {
                case 2:
                    c_2.a(parcel, position, 4);
                    version = parcel.readInt();
                    break;
                case 3:
                    flags = c_2.b(parcel, position, Flag.CREATOR);
                    break;
                case 4:
                    names = c_2.b(parcel, position);
                    break;
                default:
                    c_2.e(parcel, position);
            }
        }
        c_2.d(parcel, end);
        return new Configuration(version, flags, names);
    }

    @Override
    public Configuration[] newArray(int size) {
        return new Configuration[size];
    }
}
