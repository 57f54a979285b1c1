/*
 * Rebuilds a PlayLoggerContext from a Parcel. createFromParcel takes an end position from zzb.zze,
 * then reads one int header per field. It picks the field by the header's low 16 bits and reads
 * the value with the zzb reader that matches its type: string, int, boolean or Integer. Once the
 * parcel position reaches that end, it calls zzb.zzaf and builds the object from the collected
 * values. newArray supplies typed arrays for the same class.
 */
package com.google.android.gms.clearcut.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.zzb;

public final class zzr implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new PlayLoggerContext[size];
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        int end = zzb.zze(source);
        // Defaults stand when a field id never appears: field 7 starts as true, the other
        // primitives as false or 0, and the objects as null.
        boolean boolField7 = true;
        String stringField8 = null;
        boolean boolField9 = false;
        int intField4 = 0;
        String stringField6 = null;
        String stringField2 = null;
        String stringField5 = null;
        int intField10 = 0;
        int intField3 = 0;
        Integer integerField11 = null;
        // Reads fields by their id until the end of the object; unknown ids are skipped.
        while (true) {
            if (source.dataPosition() >= end) {
                zzb.zzaf(source, end);
                // The constructor takes the fields in id order, 2 through 11, matching the case
                // labels below.
                return new PlayLoggerContext(stringField2, intField3, intField4, stringField5, stringField6, boolField7, stringField8, boolField9, intField10, integerField11);
            }
            int readInt = source.readInt();
            // Only the low 16 bits select the field; for example, a header of 0x00140009 masks to
            // 9, so its value goes to boolField9.
            switch (65535 & readInt) {
                case 2:
                    stringField2 = zzb.zzq(source, readInt);
                    break;
                case 3:
                    intField3 = zzb.zzg(source, readInt);
                    break;
                case 4:
                    intField4 = zzb.zzg(source, readInt);
                    break;
                case 5:
                    stringField5 = zzb.zzq(source, readInt);
                    break;
                case 6:
                    stringField6 = zzb.zzq(source, readInt);
                    break;
                case 7:
                    boolField7 = zzb.zzc(source, readInt);
                    break;
                case 8:
                    stringField8 = zzb.zzq(source, readInt);
                    break;
                case 9:
                    boolField9 = zzb.zzc(source, readInt);
                    break;
                case 10:
                    intField10 = zzb.zzg(source, readInt);
                    break;
                case 11:
                    integerField11 = zzb.zzh(source, readInt);
                    break;
                default:
                    zzb.zzb(source, readInt);
                    break;
            }
        }
    }
}
