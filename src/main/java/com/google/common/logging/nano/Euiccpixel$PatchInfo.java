/*
 * Holds one patch record, a name string and an enum-like result, and converts it to and from the
 * protobuf wire format as fields 1 and 2. Presence is kept in bitField0_, with 0x1 for the name
 * and 0x2 for the result. Only present fields are written, sized and compared. EuiccVersion stores
 * a repeated list of these, starting from the shared array returned by emptyArray.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class Euiccpixel$PatchInfo extends ExtendableMessageNano<Euiccpixel$PatchInfo> {

    /**
     * Lazily created zero-length array shared by all callers. It is volatile so that the
     * double-checked creation in emptyArray is seen by every thread.
     */
    private static volatile Euiccpixel$PatchInfo[] _emptyArray;

    private int bitField0_;

    private String patchName_;

    private int patchResult_;

    public static Euiccpixel$PatchInfo[] emptyArray() {
        // Checks once without the lock and again under the library-wide lock, so at most one array
        // is created.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Euiccpixel$PatchInfo[0];
                }
            }
        }
        return _emptyArray;
    }

    public String getPatchName() {
        return patchName_;
    }

    public Euiccpixel$PatchInfo setPatchName(String value) {
        // Null is rejected so patchName_ stays non-null for equals and hashCode.
        if (value == null) {
            throw new NullPointerException();
        }
        patchName_ = value;
        bitField0_ |= 0x1;
        return this;
    }

    public int getPatchResult() {
        return patchResult_;
    }

    /**
     * Accepts any int. mergeFrom, by contrast, keeps only 0, 1 and 2 and sends other values to the
     * unknown fields.
     */
    public Euiccpixel$PatchInfo setPatchResult(int value) {
        patchResult_ = value;
        bitField0_ |= 0x2;
        return this;
    }

    public Euiccpixel$PatchInfo() {
        clear();
    }

    /**
     * Restores the empty name and zero result with no bits set. A cachedSize of -1 forces the size
     * to be recomputed on the next query.
     */
    public Euiccpixel$PatchInfo clear() {
        bitField0_ = 0;
        patchName_ = "";
        patchResult_ = 0;
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bitField0_ & 0x1) != 0) {
            output.writeString(1, patchName_);
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeInt32(2, patchResult_);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(1, patchName_);
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, patchResult_);
        }
        return size;
    }

    @Override
    public Euiccpixel$PatchInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 10 is field 1 as a string and tag 16 is field 2 as a varint; any other tag goes
            // to the unknown fields.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    patchName_ = input.readString();
                    bitField0_ |= 0x1;
                    break;
                }
                case 16: {
                    // The saved position lets an unlisted value, for example 5, be rewound and
                    // stored as an unknown field, so patchResult_ and bit 0x2 stay as they were.
                    int initialPos = input.getPosition();
                    int value = input.readInt32();
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                            patchResult_ = value;
                            bitField0_ |= 0x2;
                            break;
                        default:
                            input.rewindToPosition(initialPos);
                            storeUnknownField(input, tag);
                            break;
                    }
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
        if (!(o instanceof Euiccpixel$PatchInfo)) {
            return false;
        }
        Euiccpixel$PatchInfo other = (Euiccpixel$PatchInfo) o;
        // Presence and value must both match, so an unset field and one set to its default differ.
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1)
                || !patchName_.equals(other.patchName_)) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2)
                || patchResult_ != other.patchResult_) {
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
        result = 31 * result + patchName_.hashCode();
        // The result enters the hash directly, without its presence bit.
        result = 31 * result + patchResult_;
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
