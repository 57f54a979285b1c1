/*
 * Wraps a list of FlagOverride entries for parceling, comparison and printing. `toString` writes
 * every entry into one builder through `FlagOverride.describe`, and `writeToParcel` sends the list
 * as field 2.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 *
 * An encapsulation of a list of {@link FlagOverride} objects.
 *
 */

public class FlagOverrides extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FlagOverrides> CREATOR = new FlagOverridesCreator();

    /** List of all flag override entries. */
    public final List<FlagOverride> overrides;

    /**
     * The list is stored by reference, and a null list makes `equals` and `toString` throw
     * NullPointerException.
     */
    public FlagOverrides(List<FlagOverride> overrides) {
        this.overrides = overrides;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FlagOverrides)) {
            return false;
        }

        FlagOverrides that = (FlagOverrides) obj;
        // `List.equals` compares element by element in order, so the same overrides in a different
        // order are not equal.
        return this.overrides.equals(that.overrides);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FlagOverrides(");

        // The separator goes before every entry except the first. Two entries give
        // "FlagOverrides(A, B)", and an empty list gives "FlagOverrides()".
        boolean first = true;
        for (FlagOverride override : this.overrides) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            // The return value is ignored because each entry appends into the shared builder.
            override.describe(sb);
        }

        sb.append(")");

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeTypedList(out, 2, this.overrides, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }

}
