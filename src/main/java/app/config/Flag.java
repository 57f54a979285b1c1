/*
 * Represents one named flag with a precedence and five value fields, of which `type` selects the
 * one in use. `describe` prints only the selected value, and both `toString` and
 * `FlagOverride.describe` reuse it. `compareTo` orders by name, then type, then the selected
 * value. `equals` additionally requires the same precedence. `describe` throws AssertionError for
 * a type outside 1 to 5, and `compareTo` and `equals` do the same once they reach their value
 * switch. `writeToParcel` writes all five value fields whatever the type.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Objects;

/**
 *
 * A named flag, with a typed value.
 *
 * {@link Flag#type} selects the value field in use: 1 long, 2 boolean, 3 double, 4 string, 5 bytes.
 *
 */

public class Flag extends AbstractSafeParcelable implements Comparable {

    public static final Parcelable.Creator<Flag> CREATOR = new FlagCreator();

    /** The flag name. */
    public final String name;

    /** The long value of this flag. */
    public final long longValue;

    /** The boolean value of this flag. */
    public final boolean boolValue;

    /** The double value of this flag. */
    public final double doubleValue;

    /** The string value of this flag. */
    public final String stringValue;

    /** The bytes value of this flag. */
    public final byte[] bytesValue;

    /** Which of the above values is used. */
    public final int type;

    /** The flag precedence. */
    public final int precedence;

    /**
     * Every value field is stored as given. Fields not selected by `type` are kept but ignored by
     * `describe`, `equals` and `compareTo`.
     */
    public Flag(String name, long longValue, boolean boolValue, double doubleValue, String stringValue, byte[] bytesValue, int type, int precedence) {
        this.name = name;
        this.longValue = longValue;
        this.boolValue = boolValue;
        this.doubleValue = doubleValue;
        this.stringValue = stringValue;
        this.bytesValue = bytesValue;
        this.type = type;
        this.precedence = precedence;
    }

    /**
     * Appends to the caller's builder and returns the builder's whole contents, including any text
     * already in it. For example, a flag named x of type 2 with value true and precedence 0 yields
     * "Flag(x, true, 2, 0)".
     */
    public String describe(StringBuilder sb) {
        sb.append("Flag(");
        sb.append(this.name);
        sb.append(", ");

        switch (this.type) {
            case 1:
                sb.append(this.longValue);
                break;
            case 2:
                sb.append(this.boolValue);
                break;
            case 3:
                sb.append(this.doubleValue);
                break;
            case 4:
                sb.append("'").append(this.stringValue).append("'");
                break;
            case 5:
                if (this.bytesValue == null) {
                    sb.append("null");
                } else {
                    // Bytes print as unwrapped, unpadded Base64 in quotes, so {1, 2} appears as
                    // 'AQI'.
                    sb.append("'").append(Base64.encodeToString(this.bytesValue, Base64.NO_WRAP | Base64.NO_PADDING)).append("'");
                }
                break;
            default:
                // The message carries both the name and the bad type, so the failing flag can be
                // identified.
                throw new AssertionError("Invalid type: " + this.name + ", " + this.type);
        }

        sb.append(", ");
        sb.append(this.type);
        sb.append(", ");
        sb.append(this.precedence);
        sb.append(")");

        return sb.toString();
    }

    // Compares two ints.
    public static int compareInts(int left, int right) {
        // Returns -1, 0 or 1 by direct comparison rather than subtraction, so comparing
        // `Integer.MIN_VALUE` with 1 gives -1 instead of a wrapped positive result.
        return (left < right) ? -1 : (left == right) ? 0 : 1;
    }

    @Override
    public int compareTo(Object obj) {
        Flag other = (Flag) obj;

        // `name` must be non-null on this side, or the comparison throws NullPointerException.
        // Precedence takes no part in the ordering.
        int result = this.name.compareTo(other.name);
        if (result == 0) {
            result = compareInts(this.type, other.type);
            if (result == 0) {

                // Same name and type: compare by value.
                switch (this.type) {
                    case 1:
                        return (this.longValue < other.longValue) ? -1 : (this.longValue == other.longValue) ? 0 : 1;
                    case 2:
                        // False sorts before true.
                        return (this.boolValue == other.boolValue) ? 0 : (this.boolValue) ? 1 : -1;
                    case 3:
                        // `Double.compare` orders -0.0 below 0.0 and ranks NaN equal to itself and
                        // above every other value.
                        return Double.compare(this.doubleValue, other.doubleValue);
                    case 4:
                        // The reference check treats two null strings, or the same string
                        // instance, as equal. A single null sorts first.
                        return (this.stringValue != other.stringValue) ? (this.stringValue == null) ? -1 : (other.stringValue == null) ? 1 : this.stringValue.compareTo(other.stringValue) : 0;
                    case 5:
                        // As with strings, the same array or two nulls compare as 0, and a single
                        // null sorts first.
                        if (this.bytesValue != other.bytesValue) {
                            if (this.bytesValue == null) {
                                return -1;
                            } else if (other.bytesValue == null) {
                                return 1;
                            } else {
                                for (int i = 0; i < Math.min(this.bytesValue.length, other.bytesValue.length); ++i) {
                                    // The result is the difference of signed bytes, so its size
                                    // can exceed 1. For example, 0x7F against 0x80 (-128) returns
                                    // 255.
                                    result = this.bytesValue[i] - other.bytesValue[i];
                                    if (result != 0) {
                                        return result;
                                    }
                                }
                                // When all shared bytes match, the shorter array sorts first, so
                                // {1} comes before {1, 2}.
                                return compareInts(this.bytesValue.length, other.bytesValue.length);
                            }
                        }
                        return 0;
                    default:
                        throw new AssertionError("Invalid enum value: " + this.type);
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Flag) {
            Flag other = (Flag) obj;
            // Besides name and type, precedence must also match before the selected value is
            // compared.
            if (Objects.equals(this.name, other.name) && this.type == other.type && this.precedence == other.precedence) {
                switch (this.type) {
                    case 1:
                        return this.longValue == other.longValue;
                    case 2:
                        return this.boolValue == other.boolValue;
                    case 3:
                        // This is a primitive `==`, so 0.0 equals -0.0 and NaN never equals
                        // itself.
                        return this.doubleValue == other.doubleValue;
                    case 4:
                        return Objects.equals(this.stringValue, other.stringValue);
                    case 5:
                        return Arrays.equals(this.bytesValue, other.bytesValue);
                    default:
                        throw new AssertionError("Invalid enum value: " + this.type);
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return describe(new StringBuilder());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int size = SafeParcelWriter.beginObjectHeader(out, 20293);
        SafeParcelWriter.writeString(out, 2, this.name, false);
        // Each primitive is preceded by a header giving its size, 8 bytes for long and double and
        // 4 for int. The boolean is sent as an int.
        SafeParcelWriter.writeHeader(out, 3, 8);
        out.writeLong(this.longValue);
        SafeParcelWriter.writeHeader(out, 4, 4);
        out.writeInt(this.boolValue ? 1 : 0);
        SafeParcelWriter.writeHeader(out, 5, 8);
        out.writeDouble(this.doubleValue);
        SafeParcelWriter.writeString(out, 6, this.stringValue, false);
        SafeParcelWriter.writeByteArray(out, 7, this.bytesValue, false);
        SafeParcelWriter.writeHeader(out, 8, 4);
        out.writeInt(this.type);
        SafeParcelWriter.writeHeader(out, 9, 4);
        out.writeInt(this.precedence);
        SafeParcelWriter.finishObjectHeader(out, size);
    }
}
