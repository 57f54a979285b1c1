/*
 * Parcels a width and height pair and orders instances by width, then by height. `equals` is
 * defined through `compareTo`, so two instances are equal exactly when both numbers match.
 * `hashCode` combines the same two numbers.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * Holds a pair of dimension values, ordered by width and then height.
 *
 */
public class GenericDimension extends AbstractSafeParcelable implements Comparable<GenericDimension> {
    public static final Parcelable.Creator<GenericDimension> CREATOR = new GenericDimensionCreator();
    public final int width;
    public final int height;

    public GenericDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int compareTo(GenericDimension o) {
        // Explicit comparisons avoid subtraction overflow. For (2, 5) against (2, 3), the widths
        // tie, so the heights decide and the result is 1.
        int widthResult = this.width < o.width ? -1 : (this.width > o.width ? 1 : 0);

        if (widthResult != 0) {
            return widthResult;
        }

        int heightResult = this.height < o.height ? -1 : (this.height > o.height ? 1 : 0);
        return heightResult;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GenericDimension) {
            return this.compareTo((GenericDimension) obj) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, (2, 5) hashes to 2 * 31 + 5 = 67. Overflow simply wraps, and equal pairs
        // still get equal hashes.
        return this.width * 31 + this.height;
    }

    @Override
    public String toString() {
        return "GenericDimension(" + this.width + ", " + this.height + ")";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);

        // Each int is written under its own header, which declares 4 bytes.
        SafeParcelWriter.writeHeader(out, 1, 4);
        out.writeInt(this.width);
        SafeParcelWriter.writeHeader(out, 2, 4);
        out.writeInt(this.height);

        SafeParcelWriter.finishObjectHeader(out, size);
    }

}
