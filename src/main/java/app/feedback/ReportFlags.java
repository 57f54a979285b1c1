/*
 * Holds a string tag and an enabled flag as a safe-parcel object, written as a string under field
 * id 2 and a boolean under id 3.
 */
package app.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ReportFlags extends AbstractSafeParcelable {
    public String tag;

    public boolean enabled;

    public ReportFlags(String tag, boolean paramBoolean) {
        this.tag = tag;
        this.enabled = paramBoolean;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int _id = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeString(parcel, 2, this.tag, false);
        SafeParcelWriter.writeHeader(parcel, 3, 4);
        // The boolean goes out as a 4-byte int, 1 for true and 0 for false, under a header sized
        // 4.
        parcel.writeInt(this.enabled ? 1 : 0);
        SafeParcelWriter.finishObjectHeader(parcel, _id);
    }

    public static final Parcelable.Creator<ReportFlags> CREATOR = new ReportFlagsCreator();
}
