/*
 * Holds one toggle as three strings, a key, a value and a label, and writes them into a Parcel as
 * numbered safe-parcel fields for the creator to read back.
 */
package com.google.android.gms.googlehelp.internal.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ReflectedParcelable;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Class storing information about toggles.
 */
public class TogglingData extends AbstractSafeParcelable implements ReflectedParcelable {
    public static final Parcelable.Creator<TogglingData> CREATOR = new TogglingDataCreator();

    public String key;
    public String label;
    public String value;

    public TogglingData() {}

    /**
     * Arguments come in key, value, label order, which differs from the field declaration order.
     */
    public TogglingData(String key, String value, String label) {
        this.key = key;
        this.value = value;
        this.label = label;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The returned header position must be passed to finishObjectHeader once every field is
        // written.
        int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // Field ids 2 to 4 must match the ids the creator reads.
        SafeParcelWriter.writeString(parcel, 2, key, false);
        SafeParcelWriter.writeString(parcel, 3, value, false);
        SafeParcelWriter.writeString(parcel, 4, label, false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
