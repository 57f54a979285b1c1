/*
 * Carries a width and height pair as a safe-parcel object, writing width under field id 2 and
 * height under id 3, each as a 4-byte int. The no-argument constructor leaves both at 0, and
 * reading back goes through the creator assigned to CREATOR.
 */
package app.feedback;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class Dimensions extends AbstractSafeParcelable {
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
        int _id = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.width);
        SafeParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.height);
        SafeParcelWriter.finishObjectHeader(parcel, _id);
    }

    public static final Parcelable.Creator<Dimensions> CREATOR = new DimensionsCreator();
}
