/*
 * Represents one update event and converts it to and from the protobuf wire format. It holds two
 * enum-like integer fields, two version strings and a 64-bit duration, each tracked by its own
 * presence bit in bitField0_. mergeFrom accepts only the listed integer values for updateType_ and
 * updateResult_; any other value is kept as unknown field data instead of being stored.
 * EuiccPixelMetrics keeps a repeated list of these, starting from the array returned by emptyArray
 * and parsing one nested message per entry.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class Euiccpixel$EuiccUpdateEvent extends
        ExtendableMessageNano<Euiccpixel$EuiccUpdateEvent> {

    /**
     * Shared zero-length array handed out by emptyArray. It is volatile so that every thread sees
     * the lazily created instance.
     */
    private static volatile Euiccpixel$EuiccUpdateEvent[] _emptyArray;

    /**
     * Presence bits in field-number order: 0x1 updateType_, 0x2 updateResult_, 0x4 sourceVersion_,
     * 0x8 targetVersion_, 0x10 updateDurationMillis_.
     */
    private int bitField0_;

    private int updateType_;

    private int updateResult_;

    private String sourceVersion_;

    private String targetVersion_;

    private long updateDurationMillis_;

    public static Euiccpixel$EuiccUpdateEvent[] emptyArray() {
        // Double-checked lazy creation under the library-wide lock. Sharing one instance is
        // harmless because a zero-length array has no elements to change.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Euiccpixel$EuiccUpdateEvent[0];
                }
            }
        }
        return _emptyArray;
    }

    public Euiccpixel$EuiccUpdateEvent() {
        clear();
    }

    /**
     * Restores every field to its default with no presence bits set. A cachedSize of -1 forces the
     * size to be recomputed on the next query.
     */
    public Euiccpixel$EuiccUpdateEvent clear() {
        bitField0_ = 0;
        updateType_ = 0;
        updateResult_ = 0;
        sourceVersion_ = "";
        targetVersion_ = "";
        updateDurationMillis_ = 0L;
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each field is written only when its presence bit is set, so a field that merely holds
        // its default is omitted.
        if ((bitField0_ & 0x1) != 0) {
            output.writeInt32(1, updateType_);
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeInt32(2, updateResult_);
        }
        if ((bitField0_ & 0x4) != 0) {
            output.writeString(3, sourceVersion_);
        }
        if ((bitField0_ & 0x8) != 0) {
            output.writeString(4, targetVersion_);
        }
        if ((bitField0_ & 0x10) != 0) {
            output.writeInt64(5, updateDurationMillis_);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Adds the same fields under the same bit checks as writeTo, on top of the unknown field
        // data size.
        int size = super.computeSerializedSize();
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, updateType_);
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, updateResult_);
        }
        if ((bitField0_ & 0x4) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(3, sourceVersion_);
        }
        if ((bitField0_ & 0x8) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(4, targetVersion_);
        }
        if ((bitField0_ & 0x10) != 0) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, updateDurationMillis_);
        }
        return size;
    }

    @Override
    public Euiccpixel$EuiccUpdateEvent mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 8: {
                    // The position is saved before reading the varint so that an unlisted value
                    // can be rewound and stored whole as unknown field data. For example, value 7
                    // leaves updateType_ and bit 0x1 untouched, and the value is still emitted by
                    // a later writeTo among the unknown fields.
                    int initialPos = input.getPosition();
                    int value = input.readInt32();
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            updateType_ = value;
                            bitField0_ |= 0x1;
                            break;
                        default:
                            input.rewindToPosition(initialPos);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;
                }
                case 16: {
                    int initialPos = input.getPosition();
                    int value = input.readInt32();
                    switch (value) {
                        // Accepted updateResult_ values run from 0 to 23 inclusive; anything else
                        // takes the default branch below.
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
                            updateResult_ = value;
                            bitField0_ |= 0x2;
                            break;
                        default:
                            input.rewindToPosition(initialPos);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;
                }
                case 26: {
                    sourceVersion_ = input.readString();
                    bitField0_ |= 0x4;
                    break;
                }
                case 34: {
                    targetVersion_ = input.readString();
                    bitField0_ |= 0x8;
                    break;
                }
                case 40: {
                    // Read as a signed 64-bit varint and written back with writeInt64, so the
                    // value round-trips unchanged.
                    updateDurationMillis_ = input.readInt64();
                    bitField0_ |= 0x10;
                    break;
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Euiccpixel$EuiccUpdateEvent)) {
            return false;
        }
        Euiccpixel$EuiccUpdateEvent other = (Euiccpixel$EuiccUpdateEvent) o;
        // For each field, presence and value must both match.
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1) || updateType_ != other.updateType_) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2)
                || updateResult_ != other.updateResult_) {
            return false;
        }
        if ((bitField0_ & 0x4) != (other.bitField0_ & 0x4)
                || !sourceVersion_.equals(other.sourceVersion_)) {
            return false;
        }
        if ((bitField0_ & 0x8) != (other.bitField0_ & 0x8)
                || !targetVersion_.equals(other.targetVersion_)) {
            return false;
        }
        if ((bitField0_ & 0x10) != (other.bitField0_ & 0x10)
                || updateDurationMillis_ != other.updateDurationMillis_) {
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
        int result = 17;
        result = 31 * result + getClass().getName().hashCode();
        // The integer fields enter the hash directly, without any presence bit.
        result = 31 * result + updateType_;
        result = 31 * result + updateResult_;
        result = 31 * result + sourceVersion_.hashCode();
        result = 31 * result + targetVersion_.hashCode();
        // The long is folded by XORing its high and low 32-bit halves, as Long.hashCode does.
        result = 31 * result + (int) (updateDurationMillis_ ^ (updateDurationMillis_ >>> 32));
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
