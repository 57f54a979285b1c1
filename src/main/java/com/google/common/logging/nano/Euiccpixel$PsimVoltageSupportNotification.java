/*
 * Holds two optional flags and converts them to and from the protobuf wire format as boolean
 * fields 1 and 2. Each flag has its own presence bit in bitField0_. A flag is written, sized and
 * compared only when its bit is set, so a flag set to false is still emitted while an unset one is
 * not. EuiccPixelMetrics keeps a repeated list of these, parsing one nested message per entry.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;

import java.io.IOException;

public final class Euiccpixel$PsimVoltageSupportNotification extends
        ExtendableMessageNano<Euiccpixel$PsimVoltageSupportNotification> {

    /**
     * Shared zero-length array returned by emptyArray. It is volatile so that every thread sees
     * the lazily created instance.
     */
    private static volatile Euiccpixel$PsimVoltageSupportNotification[] _emptyArray;

    /**
     * Presence bits: 0x1 psimPresentWithModemNotSupport_, 0x2 notSupportNotifyToUser_.
     */
    private int bitField0_;

    private boolean psimPresentWithModemNotSupport_;

    private boolean notSupportNotifyToUser_;

    public static Euiccpixel$PsimVoltageSupportNotification[] emptyArray() {
        // Double-checked lazy creation under the library-wide lock. Sharing one instance is
        // harmless because a zero-length array has no elements to change.
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new Euiccpixel$PsimVoltageSupportNotification[0];
                }
            }
        }
        return _emptyArray;
    }

    public boolean getPsimPresentWithModemNotSupport() {
        return psimPresentWithModemNotSupport_;
    }

    public Euiccpixel$PsimVoltageSupportNotification setPsimPresentWithModemNotSupport(
            boolean value) {
        psimPresentWithModemNotSupport_ = value;
        bitField0_ |= 0x1;
        return this;
    }

    public boolean getNotSupportNotifyToUser() {
        return notSupportNotifyToUser_;
    }

    public Euiccpixel$PsimVoltageSupportNotification setNotSupportNotifyToUser(boolean value) {
        notSupportNotifyToUser_ = value;
        bitField0_ |= 0x2;
        return this;
    }

    public Euiccpixel$PsimVoltageSupportNotification() {
        clear();
    }

    /**
     * Resets both flags to false and clears both bits. A cachedSize of -1 forces the size to be
     * recomputed on the next query.
     */
    public Euiccpixel$PsimVoltageSupportNotification clear() {
        bitField0_ = 0;
        psimPresentWithModemNotSupport_ = false;
        notSupportNotifyToUser_ = false;
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bitField0_ & 0x1) != 0) {
            output.writeBool(1, psimPresentWithModemNotSupport_);
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeBool(2, notSupportNotifyToUser_);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each present flag costs 2 bytes: one for its single-byte tag and one for the value.
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, psimPresentWithModemNotSupport_);
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, notSupportNotifyToUser_);
        }
        return size;
    }

    @Override
    public Euiccpixel$PsimVoltageSupportNotification mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags 8 and 16 are fields 1 and 2 with the varint wire type. Other tags go to the
            // unknown fields, and a false return from storeUnknownField ends the message.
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
                    psimPresentWithModemNotSupport_ = input.readBool();
                    bitField0_ |= 0x1;
                    break;
                }
                case 16: {
                    notSupportNotifyToUser_ = input.readBool();
                    bitField0_ |= 0x2;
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
        if (!(o instanceof Euiccpixel$PsimVoltageSupportNotification)) {
            return false;
        }
        Euiccpixel$PsimVoltageSupportNotification other =
                (Euiccpixel$PsimVoltageSupportNotification) o;
        // Presence and value must both match for each flag.
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1)
                || psimPresentWithModemNotSupport_ != other.psimPresentWithModemNotSupport_) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2)
                || notSupportNotifyToUser_ != other.notSupportNotifyToUser_) {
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
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false. Presence bits are
        // left out of the hash.
        result = 31 * result + (psimPresentWithModemNotSupport_ ? 1231 : 1237);
        result = 31 * result + (notSupportNotifyToUser_ ? 1231 : 1237);
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
