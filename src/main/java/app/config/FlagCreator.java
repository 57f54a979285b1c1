package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.c_2;

/**
 * Rebuilds a Flag from the fields that Flag.writeToParcel writes; unknown fields are skipped.
 */
public final class FlagCreator implements Parcelable.Creator<Flag> {
    @Override
    public Flag createFromParcel(Parcel parcel) {
        int end = c_2.a(parcel);
        String name = null;
        long longValue = 0;
        boolean boolValue = false;
        double doubleValue = 0;
        String stringValue = null;
        byte[] bytesValue = null;
        int type = 0;
        int precedence = 0;
        while (parcel.dataPosition() < end) {
            int position = parcel.readInt();
            switch (0xffff & position) {
                case 2:
                    name = c_2.g(parcel, position);
                    break;
                case 3:
                    c_2.a(parcel, position, 8);
                    longValue = parcel.readLong();
                    break;
                case 4:
                    boolValue = c_2.f(parcel, position);
                    break;
                case 5:
                    c_2.a(parcel, position, 8);
                    doubleValue = parcel.readDouble();
                    break;
                case 6:
                    stringValue = c_2.g(parcel, position);
                    break;
                case 7:
                    bytesValue = c_2.j(parcel, position);
                    break;
                case 8:
                    c_2.a(parcel, position, 4);
                    type = parcel.readInt();
                    break;
                case 9:
                    c_2.a(parcel, position, 4);
                    precedence = parcel.readInt();
                    break;
                default:
                    c_2.e(parcel, position);
            }
        }
        c_2.d(parcel, end);
        return new Flag(name, longValue, boolValue, doubleValue, stringValue, bytesValue, type, precedence);
    }

    @Override
    public Flag[] newArray(int size) {
        return new Flag[size];
    }
}
