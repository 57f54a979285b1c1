/*
 * Holds three optional strings, hwProd_, hwRev_ and hwSku_, and converts them to and from the
 * protobuf wire format as fields 1 to 3. Setters reject null and set the field's presence bit.
 * writeTo and computeSerializedSize include a field only when its bit is set, and mergeFrom sets
 * both the value and the bit for each string it reads. EuiccPixelMetrics holds at most one
 * instance and merges repeated occurrences into it.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;

import java.io.IOException;

public final class Euiccpixel$HWStage extends ExtendableMessageNano<Euiccpixel$HWStage> {

    /**
     * Presence bits: 0x1 hwProd_, 0x2 hwRev_, 0x4 hwSku_. An unset field still holds the empty
     * string.
     */
    private int bitField0_;

    private String hwProd_;

    private String hwRev_;

    private String hwSku_;

    public Euiccpixel$HWStage() {
        clear();
    }

    public String getHwProd() {
        return hwProd_;
    }

    public Euiccpixel$HWStage setHwProd(String value) {
        // Null is rejected so that all three strings stay non-null for equals and hashCode.
        if (value == null) {
            throw new NullPointerException();
        }
        hwProd_ = value;
        bitField0_ |= 0x1;
        return this;
    }

    public boolean hasHwProd() {
        return (bitField0_ & 0x1) != 0;
    }

    public String getHwRev() {
        return hwRev_;
    }

    public Euiccpixel$HWStage setHwRev(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        hwRev_ = value;
        bitField0_ |= 0x2;
        return this;
    }

    public boolean hasHwRev() {
        return (bitField0_ & 0x2) != 0;
    }

    public String getHwSku() {
        return hwSku_;
    }

    public Euiccpixel$HWStage setHwSku(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        hwSku_ = value;
        bitField0_ |= 0x4;
        return this;
    }

    public boolean hasHwSku() {
        return (bitField0_ & 0x4) != 0;
    }

    /**
     * Resets to empty strings with no bits set. The constructor calls this, so a new instance
     * starts with every field unset.
     */
    public Euiccpixel$HWStage clear() {
        bitField0_ = 0;
        hwProd_ = "";
        hwRev_ = "";
        hwSku_ = "";
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bitField0_ & 0x1) != 0) {
            output.writeString(1, hwProd_);
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeString(2, hwRev_);
        }
        if ((bitField0_ & 0x4) != 0) {
            output.writeString(3, hwSku_);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Starts from the unknown field size and adds one length-prefixed string per set bit,
        // mirroring writeTo.
        int size = super.computeSerializedSize();
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(1, hwProd_);
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(2, hwRev_);
        }
        if ((bitField0_ & 0x4) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(3, hwSku_);
        }
        return size;
    }

    @Override
    public Euiccpixel$HWStage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags 10, 18 and 26 are fields 1 to 3 with the length-delimited wire type. A later
            // occurrence of a field overwrites the earlier one.
            switch (tag) {
                case 0:
                    return this;
                default: {
                    // Other tags are kept as unknown fields. A false return ends the message, as
                    // tag 0 does.
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    hwProd_ = input.readString();
                    bitField0_ |= 0x1;
                    break;
                }
                case 18: {
                    hwRev_ = input.readString();
                    bitField0_ |= 0x2;
                    break;
                }
                case 26: {
                    hwSku_ = input.readString();
                    bitField0_ |= 0x4;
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
        if (!(o instanceof Euiccpixel$HWStage)) {
            return false;
        }
        Euiccpixel$HWStage other = (Euiccpixel$HWStage) o;
        // Equal only when presence and value match for all three strings and the unknown data
        // matches, with null and empty unknown data treated alike.
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1)
                || !hwProd_.equals(other.hwProd_)) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2) || !hwRev_.equals(other.hwRev_)) {
            return false;
        }
        if ((bitField0_ & 0x4) != (other.bitField0_ & 0x4) || !hwSku_.equals(other.hwSku_)) {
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
        // Presence bits are left out of the hash; equal objects still match because they hold
        // equal strings.
        int result = 17;
        result = 31 * result + getClass().getName().hashCode();
        result = 31 * result + hwProd_.hashCode();
        result = 31 * result + hwRev_.hashCode();
        result = 31 * result + hwSku_.hashCode();
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
