package app.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.e;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class ReportFlags extends AbstractSafeParcelable {
    public String tag;

    public boolean enabled;

    public ReportFlags(String tag, boolean paramBoolean) {
        this.tag = tag;
        this.enabled = paramBoolean;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int _id = e.a(parcel, 20293);
        e.a(parcel, 2, this.tag, false);
        // enabled is written as an int, 1 or 0, under field number 3; tag is field 2.
        e.a(parcel, 3, 4);
        parcel.writeInt(this.enabled ? 1 : 0);
        e.b(parcel, _id);
    }

    public static final Parcelable.Creator<ReportFlags> CREATOR = new ReportFlagsCreator();
}
