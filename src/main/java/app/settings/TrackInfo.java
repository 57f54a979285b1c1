/*
 * Holds a message with two enumerated ints (type in field 1, accepting 0 to 4, and format in field
 * 2, accepting 0 to 23), name and description strings (fields 3 and 4) and a 64-bit timestamp
 * (field 5), each tracked by a presence bit in bits. mergeFrom parses wire input and stores
 * out-of-range enum values as unknown data. computeSerializedSize predicts exactly what writeTo
 * emits: each set field in field-number order, then the superclass's unknown and extension data.
 * equals compares bits and values, hashCode only values.
 */
package app.settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class TrackInfo extends ExtendableMessageNano<TrackInfo> {

    /**
     * Shared empty array, created once by getInstances under double-checked locking on the
     * library-wide lock.
     */
    public static volatile TrackInfo[] instances;

    public int type;
    public int format;
    public String name;
    public String description;
    public long timestamp;

    /**
     * Presence mask: 1 type, 2 format, 4 name, 8 description, 16 timestamp.
     */
    public int bits;

    public TrackInfo() {
        bits = 0;
        type = 0;
        format = 0;
        name = "";
        description = "";
        timestamp = 0L;

        unknownFieldData = null;
        cachedSize = -1;
    }

    public static TrackInfo[] getInstances() {
        if (instances == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (instances == null) {
                    instances = new TrackInfo[0];
                }
            }
        }
        return instances;
    }

    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();

        if ((bits & 1) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        }

        if ((bits & 2) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, format);
        }

        if ((bits & 4) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(3, name);
        }

        if ((bits & 8) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(4, description);
        }

        // Computes the varint length of timestamp inline: each step tests whether every bit above
        // the next 7-bit group is zero, so 300 fails the 7-bit mask, passes the 14-bit one and
        // takes 2 bytes; past eight groups a clear sign bit gives 9 bytes and any negative value
        // 10.
        if ((bits & 16) != 0) {
            // timestamp
            size += CodedOutputByteBufferNano.computeTagSize(5) +
                    ((~0x7fL & timestamp) == 0L ? 1 :
                            (~0x3fffL & timestamp) == 0L ? 2 :
                                    (~0x1fffffL & timestamp) == 0L ? 3 :
                                            (~0xfffffffL & timestamp) == 0L ? 4 :
                                                    (~0x7ffffffffL & timestamp) == 0L ? 5 :
                                                            (~0x3ffffffffffL & timestamp) == 0L ? 6 :
                                                                    (~0x1ffffffffffffL & timestamp) == 0L ? 7 :
                                                                            (~0xffffffffffffffL & timestamp) == 0L ? 8 :
                                                                                    ((0x8000000000000000L & timestamp) == 0L) ? 9 : 10);
        }

        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {

        if ((bits & 1) != 0) {
            output.writeInt32(1, type);
        }

        if ((bits & 2) != 0) {
            output.writeInt32(2, format);
        }

        if ((bits & 4) != 0) {
            output.writeString(3, name);
        }

        if ((bits & 8) != 0) {
            output.writeString(4, description);
        }

        if ((bits & 16) != 0) {
            // writeInt64 writes the raw value as a varint, so its length matches the count made in
            // computeSerializedSize.
            output.writeInt64(5, timestamp);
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

                // Tag 8 is field 1 as a varint; the position is saved so a value outside 0 to 4
                // can be rewound and stored whole as unknown data.
                case 8:
                    fieldOffset = input.getPosition();
                    int type = input.readInt32();
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            this.type = type;
                            bits |= 1;
                            break;

                        default:
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;

                case 16:
                    // Tag 16 is field 2; only 0 to 23 set format and bit 2, so 24 is kept as
                    // unknown data and format stays unchanged.
                    fieldOffset = input.getPosition();
                    int format = input.readInt32();
                    switch (format) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                            this.format = format;
                            bits |= 2;
                            break;
                        default:
                            // Rewinding lets storeUnknownField re-read the complete varint,
                            // keeping the rejected value for re-serialization.
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;

                // Tags 26 and 34 are fields 3 and 4 with length-delimited wire type.
                case 26:
                    name = input.readString();
                    bits |= 4;
                    break;

                case 34:
                    description = input.readString();
                    bits |= 8;
                    break;

                // Tag 40 is field 5 as a varint; it has no range check, so any 64-bit value,
                // negatives included, is kept.
                case 40:
                    // varint of at most 64 bits, malformed input throws
                    this.timestamp = input.readRawVarint64();
                    bits |= 16;
                    break;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof TrackInfo)) {
            return false;
        }

        TrackInfo other = (TrackInfo) o;

        // Presence bits must match as well as values, so an unset field and one set to its default
        // make the messages unequal.
        if ((bits & 1) != (other.bits & 1) ||
                type != other.type ||
                (bits & 2) != (other.bits & 2) ||
                format != other.format ||
                (bits & 4) != (other.bits & 4) ||
                !name.equals(other.name) ||
                (bits & 8) != (other.bits & 8) ||
                !description.equals(other.description) ||
                (bits & 16) != (other.bits & 16) ||
                timestamp != other.timestamp) {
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

        result = (result + type) * 31;
        result = (result + format) * 31;
        result = (result + name.hashCode()) * 31;
        result = (result + description.hashCode()) * 31;
        // Folds the long's high and low halves together, giving the same value as Long.hashCode.
        result = (result + (int) (timestamp ^ (timestamp >>> 32))) * 31;

        if (unknownFieldData != null && !unknownFieldData.isEmpty()) {
            result += unknownFieldData.hashCode();
        }

        return result;
    }
}
