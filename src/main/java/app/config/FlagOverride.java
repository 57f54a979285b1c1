/*
 * Ties a Flag to a flag name and a scope, adds an enabled switch, and parcels the four fields.
 * `describe` writes into a builder supplied by the caller and hands the flag's part to
 * `Flag.describe`. `FlagOverrides` relies on this to build one string for a whole list. `equals`
 * compares all four fields.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 *
 * A flag override for a single scope and flag.
 *
 */

public class FlagOverride extends AbstractSafeParcelable {

    public static final Parcelable.Creator<FlagOverride> CREATOR = new FlagOverrideCreator();

    /** The name of the flag this override applies to. */
    public final String flagName;

    /** The scope. */
    public final String scope;

    /** The flag to be applied. */
    public final Flag flag;

    public final boolean enabled;

    public FlagOverride(String flagName, String scope, Flag flag, boolean enabled) {
        this.flagName = flagName;
        this.scope = scope;
        this.flag = flag;
        this.enabled = enabled;
    }

    /**
     * `flag` must be non-null, or this throws NullPointerException. A flag with an invalid type
     * makes it throw AssertionError. A typical result is "FlagOverride(f, s, Flag(f, 5, 1, 0),
     * true)".
     */
    public String describe(StringBuilder sb) {
        sb.append("FlagOverride(");
        sb.append(this.flagName);
        sb.append(", ");
        sb.append(this.scope);
        sb.append(", ");
        // The return value is ignored because the flag writes into the same builder, which
        // continues straight after.
        this.flag.describe(sb);
        sb.append(", ");
        sb.append(this.enabled);
        sb.append(")");

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // An identical reference returns true at once, skipping the field comparisons.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FlagOverride)) {
            return false;
        }

        FlagOverride other = (FlagOverride) obj;
        return ObjectUtils.equal(this.flagName, other.flagName) && ObjectUtils.equal(this.scope, other.scope) && ObjectUtils.equal(this.flag, other.flag) && this.enabled == other.enabled;
    }

    @Override
    public String toString() {
        return describe(new StringBuilder());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeString(out, 2, this.flagName, false);
        SafeParcelWriter.writeString(out, 3, this.scope, false);
        // The flag is nested with its own object header, written by its own `writeToParcel`.
        SafeParcelWriter.writeParcelable(out, 4, this.flag, flags, false);
        SafeParcelWriter.writeHeader(out, 5, 4);
        out.writeInt(this.enabled ? 1 : 0);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
