package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Objects;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 *
 * The configuration for one version.
 *
 */

public class Configuration extends AbstractSafeParcelable implements Comparable {

    public static final Parcelable.Creator<Configuration> CREATOR = new ConfigurationCreator();

    /** The version this configuration belongs to. */
    public final int version;

    /** The flags of this configuration. */
    public final Flag[] flags;

    /** An optional list of names, kept sorted. */
    public final String[] names;

    /** A map from flag name to flag. */
    public final Map<String, Flag> flagMap;

    /**
     * A null flags array throws NullPointerException. Flags are indexed by name in a TreeMap, so a
     * later flag with a repeated name replaces the earlier one in flagMap while the flags array
     * keeps both. names is sorted in place, so the caller's array is reordered; null stays null.
     */
    public Configuration(int version, Flag[] flags, String[] names) {
        this.version = version;
        this.flags = flags;

        // Save an internal flagMap
        this.flagMap = new TreeMap<String, Flag>();
        for (Flag flag : flags) {
            this.flagMap.put(flag.name, flag);
        }

        this.names = names;
        // Make sure the names list is sorted.
        if (this.names != null) {
            Arrays.sort(this.names);
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Configuration) {
            Configuration other = (Configuration) obj;
            // Equality uses flagMap, not the flags array, so array order and replaced duplicate
            // names take no part.
            return this.version == other.version && Objects.equals(this.flagMap, other.flagMap) && Arrays.equals(this.names, other.names);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Flag has no hashCode of its own, so only the flag names (the map keys) are hashed.
        return 31 * Objects.hash(this.version, this.flagMap.keySet()) + Arrays.hashCode(this.names);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Configuration");
        sb.append('(');
        sb.append(this.version);
        sb.append(", ");
        sb.append('(');
        // Flags print in name order from the TreeMap, each followed by ", ", including the last.
        for (Flag flag : this.flagMap.values()) {
            sb.append(flag).append(", ");
        }
        sb.append(')');
        sb.append(", ");
        sb.append('(');
        if (this.names != null) {
            for (String element : this.names) {
                sb.append(element).append(", ");
            }
        } else {
            sb.append("null");
        }
        sb.append(')');
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeHeader(out, 2, 4);
        out.writeInt(this.version);
        // Writes the raw flags array, so duplicates dropped from flagMap still go into the parcel.
        SafeParcelWriter.writeTypedArray(out, 3, this.flags, flags, false);
        SafeParcelWriter.writeStringArray(out, 4, this.names, false);
        SafeParcelWriter.finishObjectHeader(out, size);
    }

    /**
     * <p>
     * Comparisons with other {@link Configuration} instances are done based on the
     * {@link Configuration#version}.
     * </p>
     * Can throw {@link ClassCastException} if the argument is not of type {@link Configuration}
     */
    @Override
    public int compareTo(Object o) {
        Configuration other = (Configuration) o;
        // Orders by version only; flags and names take no part.
        return this.version - other.version;
    }
}
