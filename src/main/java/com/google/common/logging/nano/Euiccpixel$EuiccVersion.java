/*
 * Holds chip version details and converts them to and from the protobuf wire format. The fields
 * are two enum-like modes, a repeated list of OS version strings, two optional strings and a
 * repeated list of PatchInfo messages. Scalars use presence bits in bitField0_, while the two
 * arrays contribute one entry per non-null element. Setters mark a field present, and
 * clearDkaVersion and clearSusaVersion unset their string. mergeFrom accepts only 0, 1 and 2 for
 * both modes and keeps other values as unknown field data. writeTo and computeSerializedSize must
 * stay in step field by field.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class Euiccpixel$EuiccVersion extends ExtendableMessageNano<Euiccpixel$EuiccVersion> {

    /**
     * Presence bits: 0x1 chipMode_, 0x2 dkaVersion_, 0x4 susaVersion_, 0x8 chip2Mode_.
     */
    private int bitField0_;

    private int chipMode_;

    /**
     * After clear() this holds a shared empty array rather than null. Null entries are skipped
     * when writing and sizing.
     */
    public String[] euiccOsVersions;

    private String dkaVersion_;

    private String susaVersion_;

    private int chip2Mode_;

    public Euiccpixel$PatchInfo[] patchInfos;

    public Euiccpixel$EuiccVersion() {
        clear();
    }

    public int getChipMode() {
        return chipMode_;
    }

    /**
     * Stores any int as given. mergeFrom, by contrast, stores only 0, 1 or 2 and routes other
     * values to the unknown fields.
     */
    public Euiccpixel$EuiccVersion setChipMode(int value) {
        chipMode_ = value;
        bitField0_ |= 0x1;
        return this;
    }

    public boolean hasChipMode() {
        return (bitField0_ & 0x1) != 0;
    }

    public String getDkaVersion() {
        return dkaVersion_;
    }

    public Euiccpixel$EuiccVersion setDkaVersion(String value) {
        // Null is rejected so dkaVersion_ stays non-null for equals and hashCode.
        if (value == null) {
            throw new NullPointerException();
        }
        dkaVersion_ = value;
        bitField0_ |= 0x2;
        return this;
    }

    public boolean hasDkaVersion() {
        return (bitField0_ & 0x2) != 0;
    }

    public Euiccpixel$EuiccVersion clearDkaVersion() {
        // Restores the empty default and clears bit 0x2, so writeTo omits the field and equals
        // treats it as unset.
        dkaVersion_ = "";
        bitField0_ &= ~0x2;
        return this;
    }

    public String getSusaVersion() {
        return susaVersion_;
    }

    public Euiccpixel$EuiccVersion setSusaVersion(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        susaVersion_ = value;
        bitField0_ |= 0x4;
        return this;
    }

    public boolean hasSusaVersion() {
        return (bitField0_ & 0x4) != 0;
    }

    public Euiccpixel$EuiccVersion clearSusaVersion() {
        // Same as clearDkaVersion, for susaVersion_ and bit 0x4.
        susaVersion_ = "";
        bitField0_ &= ~0x4;
        return this;
    }

    public int getChip2Mode() {
        return chip2Mode_;
    }

    public Euiccpixel$EuiccVersion setChip2Mode(int value) {
        chip2Mode_ = value;
        bitField0_ |= 0x8;
        return this;
    }

    public boolean hasChip2Mode() {
        return (bitField0_ & 0x8) != 0;
    }

    /**
     * Resets scalars to defaults, clears all presence bits, and installs shared empty arrays. A
     * cachedSize of -1 forces the size to be recomputed on the next query.
     */
    public Euiccpixel$EuiccVersion clear() {
        bitField0_ = 0;
        chipMode_ = 0;
        euiccOsVersions = WireFormatNano.EMPTY_STRING_ARRAY;
        dkaVersion_ = "";
        susaVersion_ = "";
        chip2Mode_ = 0;
        patchInfos = Euiccpixel$PatchInfo.emptyArray();
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bitField0_ & 0x1) != 0) {
            output.writeInt32(1, chipMode_);
        }
        // Each non-null string is written as its own tag-18 entry rather than as one packed block.
        if (euiccOsVersions != null && euiccOsVersions.length > 0) {
            for (int i = 0; i < euiccOsVersions.length; i++) {
                String element = euiccOsVersions[i];
                if (element != null) {
                    output.writeString(2, element);
                }
            }
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeString(3, dkaVersion_);
        }
        if ((bitField0_ & 0x4) != 0) {
            output.writeString(4, susaVersion_);
        }
        if ((bitField0_ & 0x8) != 0) {
            output.writeInt32(5, chip2Mode_);
        }
        if (patchInfos != null && patchInfos.length > 0) {
            for (int i = 0; i < patchInfos.length; i++) {
                Euiccpixel$PatchInfo element = patchInfos[i];
                if (element != null) {
                    output.writeMessage(6, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, chipMode_);
        }
        if (euiccOsVersions != null && euiccOsVersions.length > 0) {
            // Every string entry carries the one-byte tag 18, so the tags cost dataCount bytes on
            // top of the length-prefixed payloads. For example, the strings "a" and "bc" give
            // payloads of 2 and 3 bytes (one length byte each) plus 2 tag bytes, 7 in all.
            int dataCount = 0;
            int dataSize = 0;
            for (int i = 0; i < euiccOsVersions.length; i++) {
                String element = euiccOsVersions[i];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                }
            }
            size += dataSize;
            size += 1 * dataCount;
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(3, dkaVersion_);
        }
        if ((bitField0_ & 0x4) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(4, susaVersion_);
        }
        if ((bitField0_ & 0x8) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, chip2Mode_);
        }
        if (patchInfos != null && patchInfos.length > 0) {
            for (int i = 0; i < patchInfos.length; i++) {
                Euiccpixel$PatchInfo element = patchInfos[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(6, element);
                }
            }
        }
        return size;
    }

    @Override
    public Euiccpixel$EuiccVersion mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                    // The position is saved so that a value outside 0 to 2 can be rewound and kept
                    // as unknown field data, leaving chipMode_ and bit 0x1 as they were.
                    int initialPos = input.getPosition();
                    int value = input.readInt32();
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                            chipMode_ = value;
                            bitField0_ |= 0x1;
                            break;
                        default:
                            input.rewindToPosition(initialPos);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;
                }
                case 18: {
                    // Appends a run of consecutive tag-18 strings after any existing ones. Every
                    // entry except the last is followed by readTag to step over the next entry's
                    // tag, leaving the tag after the run for the outer loop. With 1 existing
                    // string and a run of 2, the array grows to 3: index 1 is read with a readTag
                    // and index 2 without.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = euiccOsVersions == null ? 0 : euiccOsVersions.length;
                    String[] newArray = new String[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(euiccOsVersions, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readString();
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = input.readString();
                    euiccOsVersions = newArray;
                    break;
                }
                case 26: {
                    // A later occurrence overwrites the earlier value and sets the presence bit
                    // again.
                    dkaVersion_ = input.readString();
                    bitField0_ |= 0x2;
                    break;
                }
                case 34: {
                    susaVersion_ = input.readString();
                    bitField0_ |= 0x4;
                    break;
                }
                case 40: {
                    // Same range check as chipMode_, for field 5 (tag 40 is 5 << 3 with the varint
                    // wire type).
                    int initialPos = input.getPosition();
                    int value = input.readInt32();
                    switch (value) {
                        case 0:
                        case 1:
                        case 2:
                            chip2Mode_ = value;
                            bitField0_ |= 0x8;
                            break;
                        default:
                            input.rewindToPosition(initialPos);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;
                }
                case 50: {
                    // Same append scheme as field 2, but each entry is parsed as a nested
                    // PatchInfo message.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    int i = patchInfos == null ? 0 : patchInfos.length;
                    Euiccpixel$PatchInfo[] newArray = new Euiccpixel$PatchInfo[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(patchInfos, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Euiccpixel$PatchInfo();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new Euiccpixel$PatchInfo();
                    input.readMessage(newArray[i]);
                    patchInfos = newArray;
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
        if (!(o instanceof Euiccpixel$EuiccVersion)) {
            return false;
        }
        Euiccpixel$EuiccVersion other = (Euiccpixel$EuiccVersion) o;
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1)
                || chipMode_ != other.chipMode_) {
            return false;
        }
        // The arrays compare by content and have no presence bits of their own.
        if (!InternalNano.equals(euiccOsVersions, other.euiccOsVersions)) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2)
                || !dkaVersion_.equals(other.dkaVersion_)) {
            return false;
        }
        if ((bitField0_ & 0x4) != (other.bitField0_ & 0x4)
                || !susaVersion_.equals(other.susaVersion_)) {
            return false;
        }
        if ((bitField0_ & 0x8) != (other.bitField0_ & 0x8)
                || chip2Mode_ != other.chip2Mode_) {
            return false;
        }
        if (!InternalNano.equals(patchInfos, other.patchInfos)) {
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
        // Presence bits are left out of the hash; equal objects still hash alike because they hold
        // equal values.
        int result = 17;
        result = 31 * result + getClass().getName().hashCode();
        result = 31 * result + chipMode_;
        result = 31 * result + InternalNano.hashCode(euiccOsVersions);
        result = 31 * result + dkaVersion_.hashCode();
        result = 31 * result + susaVersion_.hashCode();
        result = 31 * result + chip2Mode_;
        result = 31 * result + InternalNano.hashCode(patchInfos);
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
