/*
 * Holds a named and labelled group of Configuration entries, together with an enabled switch,
 * opaque bytes and a timestamp. The constructor indexes `configs` by version into `configsById`.
 * `equals`, `hashCode` and `toString` work on that map, while `writeToParcel` sends the raw array.
 * If two entries share a version, the map keeps only the later one.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Objects;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * A set of {@link Configuration} instances, indexed by version.
 *
 */

public class Configurations extends AbstractSafeParcelable {

    public static final Parcelable.Creator<Configurations> CREATOR = new ConfigurationsCreator();

    /** The name of this set of configurations. */
    public final String name;

    /** A label for this set of configurations. */
    public final String label;

    /** The raw list of {@link Configuration} instances. */
    public final Configuration[] configs;

    public final boolean enabled;

    /** Arbitrary bytes. */
    public final byte[] data;

    /**
     * Written to the parcel as field 7 under an 8-byte header.
     */
    public final long timestamp;

    /** The passed in {@link Configuration} set indexed by version. */
    public final Map<Integer, Configuration> configsById;

    public Configurations(String name, String label, Configuration[] configs, boolean enabled, byte[] data, long timestamp) {
        this.name = name;
        this.label = label;
        this.configs = configs;
        this.enabled = enabled;
        this.data = data;
        this.timestamp = timestamp;

        // Hash the raw configs by version.
        this.configsById = new TreeMap<Integer, Configuration>();
        // `configs` must be non-null, or this loop throws NullPointerException. The TreeMap orders
        // entries by ascending version, so input versions 3 and 1 are listed by `toString` as 1,
        // 3.
        for (Configuration config : configs) {
            this.configsById.put(config.version, config);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Configurations) {
            Configurations other = (Configurations) obj;
             // The comparison uses the version map, not the raw array. Two groups whose arrays
             // differ only in order, or in entries overwritten by a duplicate version, therefore
             // count as equal.
             return Objects.equals(this.name, other.name)
                     && (Objects.equals(this.label, other.label)
                     && this.configsById.equals(other.configsById))
                     && (this.enabled == other.enabled)
                     && Arrays.equals(this.data, other.data)
                     && (this.timestamp == other.timestamp);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The bytes are hashed by content through `Arrays.hashCode`, which matches the content
        // comparison `Arrays.equals` does in `equals`.
        return Arrays.hashCode(new Object[] { this.name, this.label, this.configsById, this.enabled, Arrays.hashCode(this.data), this.timestamp});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Configurations");
        sb.append('(');
        sb.append('\'').append(this.name).append('\'');
        sb.append(", ");
        sb.append('\'').append(this.label).append('\'');
        sb.append(", ");
        sb.append('(');

        for (Configuration config : this.configsById.values()) {
            sb.append(config).append(", ");
        }

        sb.append(')');
        sb.append(", ");
        sb.append(this.enabled);
        sb.append(", ");
        // The bytes are Base64-encoded without line breaks or padding. For example, the bytes {1,
        // 2} print as "AQI" instead of "AQI=".
        sb.append(this.data == null ? "null" : Base64.encodeToString(this.data, Base64.NO_WRAP | Base64.NO_PADDING));
        sb.append(", ");
        sb.append(this.timestamp);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeString(out, 2, this.name, false);
        SafeParcelWriter.writeString(out, 3, this.label, false);
        SafeParcelWriter.writeTypedArray(out, 4, this.configs, flags, false);
        // The boolean has no parcel writer of its own here, so it goes out as a 4-byte int: 1 for
        // true, 0 for false.
        SafeParcelWriter.writeHeader(out, 5, 4);
        out.writeInt(this.enabled ? 1 : 0);
        SafeParcelWriter.writeByteArray(out, 6, this.data, false);
        SafeParcelWriter.writeHeader(out, 7, 8);
        out.writeLong(this.timestamp);
        SafeParcelWriter.finishObjectHeader(out, size);
    }

}
