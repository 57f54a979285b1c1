package app.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import c.b.a.b.c.c.a.e;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class Dimensions extends AbstractSafeParcelable {
    /**
     * A default instance is 0 by 0 and parcels those zeros.
     */
    public Dimensions() {
        this.width = 0;
        this.height = 0;
    }

    public int width;

    public int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int _id = e.a(parcel, 20293);
        // Width is field 2 and height field 3, each a plain int with no range check, so negative
        // values pass through.
        e.a(parcel, 2, 4);
        parcel.writeInt(this.width);
        e.a(parcel, 3, 4);
        parcel.writeInt(this.height);
        e.b(parcel, _id);
    }

    public static final Parcelable.Creator<Dimensions> CREATOR = new DimensionsCreator();
}
