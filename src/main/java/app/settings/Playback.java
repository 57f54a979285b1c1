/*
 * Holds a message with an enumerated mode (field 1), a boolean flag (field 2) and an int level
 * (field 3), each tracked by a bit in bits. mergeFrom parses wire input and keeps mode values
 * outside 0 to 2 as unknown data rather than in mode. computeSerializedSize and writeTo cover only
 * fields whose bit is set and end with the superclass's unknown and extension data. equals
 * compares presence bits and values, hashCode only values.
 */
package app.settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Playback extends ExtendableMessageNano<Playback> {

    /**
     * Shared empty array, created on the first getInstances call.
     */
    public static volatile Playback[] instances;

    public int mode;
    public boolean enabled;
    public int level;

    /**
     * Presence mask: 1 mode, 2 enabled, 4 level.
     */
    public int bits;

    public Playback() {
        bits = 0;
        mode = 0;
        enabled = false;
        level = 0;

        unknownFieldData = null;
        cachedSize = -1;
    }

    /**
     * Double-checked locking on the library-wide lock assigns a single empty array that all
     * callers share.
     */
    public static Playback[] getInstances() {
        if (instances == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (instances == null) {
                    instances = new Playback[0];
                }
            }
        }
        return instances;
    }

    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();

        if ((bits & 1) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, mode);
        }

        // A bool is a varint of 0 or 1, so its value always takes exactly one byte after the tag.
        if ((bits & 2) != 0) {
            // enabled
            size += CodedOutputByteBufferNano.computeTagSize(2) + 1;
        }

        // computeInt32Size also covers negative levels, which a sign-extended varint stores in ten
        // bytes.
        if ((bits & 4) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, level);
        }

        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bits & 1) != 0) {
            output.writeInt32(1, mode);
        }

        if ((bits & 2) != 0) {
            output.writeBool(2, enabled);
        }

        if ((bits & 4) != 0) {
            output.writeInt32(3, level);
        }

        super.writeTo(output);
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            int fieldOffset;

            switch (tag) {
                case 0:
                    return this;

                default:
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;

                // Tag 8 is field 1 as a varint; the position is saved before reading so an
                // unsupported value can be re-read in full.
                case 8:
                    fieldOffset = input.getPosition();
                    int mode = input.readInt32();
                    // Only 0, 1 and 2 set mode; for example 5 leaves mode and bit 1 unchanged and
                    // goes to the default branch.
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                            this.mode = mode;
                            bits |= 1;
                            break;

                        default:
                            // unsupported value: keep it as an unknown field
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;

                // Tag 16 is field 2 and tag 24 is field 3, both varints with no range check.
                case 16:
                    enabled = input.readBool();
                    bits |= 2;
                    break;

                case 24:
                    level = input.readInt32();
                    bits |= 4;
                    break;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Playback)) {
            return false;
        }

        Playback other = (Playback) o;

        if ((bits & 1) != (other.bits & 1) ||
                mode != other.mode ||
                (bits & 2) != (other.bits & 2) ||
                enabled != other.enabled ||
                (bits & 4) != (other.bits & 4) ||
                level != other.level) {
            return false;
        }

        if (unknownFieldData == null || unknownFieldData.isEmpty()) {
            return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
        } else {
            return unknownFieldData.equals(other.unknownFieldData);
        }
    }

    @Override
    public int hashCode() {
        int result = (getClass().getName().hashCode() + 527) * 31;

        result = (result + mode) * 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = (result + (enabled ? 1231 : 1237)) * 31;
        result = (result + level) * 31;

        if (unknownFieldData != null && !unknownFieldData.isEmpty()) {
            result += unknownFieldData.hashCode();
        }

        return result;
    }
}
