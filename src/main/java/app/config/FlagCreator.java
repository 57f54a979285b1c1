/*
 * Reads a Flag from a Parcel in safe-parcel layout, one field at a time until the end recorded in
 * the object header, and passes the eight collected values to the Flag constructor. The long,
 * boolean, double, string and byte-array value slots are read side by side, with type and
 * precedence as plain ints.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a Flag from the fields that Flag.writeToParcel writes; unknown fields are skipped.
 */
public final class FlagCreator implements Parcelable.Creator<Flag> {
    @Override
    public Flag createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these values: null for name, stringValue and
        // bytesValue, zero or false for the rest.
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
            // Field ids 2 to 9 follow the constructor's argument order; any other id is skipped,
            // so an extra field does not stop the read.
            switch (0xffff & position) {
                case 2:
                    name = SafeParcelReader.createString(parcel, position);
                    break;
                case 3:
                    // Fixed-width fields are size-checked first: 3 and 5 must be 8 bytes, 8 and 9
                    // must be 4 bytes.
                    SafeParcelReader.readAndEnforceSize(parcel, position, 8);
                    longValue = parcel.readLong();
                    break;
                case 4:
                    boolValue = SafeParcelReader.readBoolean(parcel, position);
                    break;
                case 5:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 8);
                    doubleValue = parcel.readDouble();
                    break;
                case 6:
                    stringValue = SafeParcelReader.createString(parcel, position);
                    break;
                case 7:
                    bytesValue = SafeParcelReader.createByteArray(parcel, position);
                    break;
                case 8:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    type = parcel.readInt();
                    break;
                case 9:
                    SafeParcelReader.readAndEnforceSize(parcel, position, 4);
                    precedence = parcel.readInt();
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, position);
            }
        }
        // The reads must end exactly at the object end recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Flag(name, longValue, boolValue, doubleValue, stringValue, bytesValue, type, precedence);
    }

    @Override
    public Flag[] newArray(int size) {
        return new Flag[size];
    }
}
