package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.c_2;

/**
 * Rebuilds a Configurations from the fields that Configurations.writeToParcel writes; unknown
 * fields are skipped.
 */
public final class ConfigurationsCreator implements Parcelable.Creator<Configurations> {
    @Override
    public Configurations createFromParcel(Parcel parcel) {
        int end = c_2.a(parcel);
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
                    name = c_2.g(parcel, position);
                    break;
                case 3:
                    label = c_2.g(parcel, position);
                    break;
                case 4:
                    configs = c_2.b(parcel, position, Configuration.CREATOR);
                    break;
                case 5:
                    enabled = c_2.f(parcel, position);
                    break;
                case 6:
                    data = c_2.j(parcel, position);
                    break;
                case 7:
                    c_2.a(parcel, position, 8);
                    timestamp = parcel.readLong();
                    break;
                default:
                    c_2.e(parcel, position);
            }
        }
        c_2.d(parcel, end);
        return new Configurations(name, label, configs, enabled, data, timestamp);
    }

    @Override
    public Configurations[] newArray(int size) {
        return new Configurations[size];
    }
}
