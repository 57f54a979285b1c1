/*
 * Holds one metrics record and converts it to and from the protobuf wire format through the nano
 * runtime. The record has two optional nested messages (hwStage, euiccVersion), two repeated
 * nested messages and two optional scalars. Scalar presence is tracked in bitField0_. Message
 * fields count as present when non-null, and repeated fields contribute one entry per non-null
 * element. writeTo and computeSerializedSize walk the same fields in the same field-number order
 * under the same conditions, so a change to one must be mirrored in the other. mergeFrom reads
 * tags until the input ends and folds each field into the current state, and parseFrom runs it on
 * a fresh instance.
 */
package com.google.common.logging.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class Euiccpixel$EuiccPixelMetrics extends
        ExtendableMessageNano<Euiccpixel$EuiccPixelMetrics> {

    /**
     * Presence bits for the scalar fields: 0x1 marks euiccPixelVersion_ and 0x2 marks
     * isSetupWizardComplete_. Only a set bit makes a field get written, sized, or compared as
     * present.
     */
    private int bitField0_;

    public Euiccpixel$HWStage hwStage;

    public Euiccpixel$EuiccVersion euiccVersion;

    /**
     * After clear() this holds a shared zero-length array rather than null. Null entries placed
     * here by callers are skipped both on write and in the size count.
     */
    public Euiccpixel$EuiccUpdateEvent[] euiccUpdateEvents;

    private String euiccPixelVersion_;

    private boolean isSetupWizardComplete_;

    public Euiccpixel$PsimVoltageSupportNotification[] psimVoltageSupportNotifications;

    /**
     * Starting from the cleared state means the string is empty rather than null and both arrays
     * are empty.
     */
    public Euiccpixel$EuiccPixelMetrics() {
        clear();
    }

    public String getEuiccPixelVersion() {
        return euiccPixelVersion_;
    }

    public Euiccpixel$EuiccPixelMetrics setEuiccPixelVersion(String value) {
        // Rejecting null keeps euiccPixelVersion_ non-null, which equals and hashCode rely on when
        // they call methods on it without a check.
        if (value == null) {
            throw new NullPointerException();
        }
        euiccPixelVersion_ = value;
        bitField0_ |= 0x1;
        return this;
    }

    public boolean hasEuiccPixelVersion() {
        return (bitField0_ & 0x1) != 0;
    }

    public boolean getIsSetupWizardComplete() {
        return isSetupWizardComplete_;
    }

    public Euiccpixel$EuiccPixelMetrics setIsSetupWizardComplete(boolean value) {
        isSetupWizardComplete_ = value;
        bitField0_ |= 0x2;
        return this;
    }

    public boolean hasIsSetupWizardComplete() {
        return (bitField0_ & 0x2) != 0;
    }

    /**
     * Resets every field to its default and clears all presence bits, so an instance can be reused
     * for another parse. A cachedSize of -1 marks the stored size as stale, so it is recomputed on
     * the next query.
     */
    public Euiccpixel$EuiccPixelMetrics clear() {
        bitField0_ = 0;
        hwStage = null;
        euiccVersion = null;
        euiccUpdateEvents = Euiccpixel$EuiccUpdateEvent.emptyArray();
        psimVoltageSupportNotifications = Euiccpixel$PsimVoltageSupportNotification.emptyArray();
        euiccPixelVersion_ = "";
        isSetupWizardComplete_ = false;
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields are written in ascending field-number order, each only when present. Messages are
        // written when non-null, repeated fields once per non-null element, and scalars when their
        // presence bit is set.
        if (hwStage != null) {
            output.writeMessage(1, hwStage);
        }
        if (euiccVersion != null) {
            output.writeMessage(2, euiccVersion);
        }
        if (euiccUpdateEvents != null && euiccUpdateEvents.length > 0) {
            for (int i = 0; i < euiccUpdateEvents.length; i++) {
                Euiccpixel$EuiccUpdateEvent element = euiccUpdateEvents[i];
                if (element != null) {
                    output.writeMessage(3, element);
                }
            }
        }
        if (psimVoltageSupportNotifications != null && psimVoltageSupportNotifications.length > 0) {
            for (int i = 0; i < psimVoltageSupportNotifications.length; i++) {
                Euiccpixel$PsimVoltageSupportNotification element =
                        psimVoltageSupportNotifications[i];
                if (element != null) {
                    output.writeMessage(4, element);
                }
            }
        }
        if ((bitField0_ & 0x1) != 0) {
            output.writeString(5, euiccPixelVersion_);
        }
        if ((bitField0_ & 0x2) != 0) {
            output.writeBool(6, isSetupWizardComplete_);
        }
        // Unknown fields kept by mergeFrom are written last, after every known field.
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // Starts from the size of the unknown field data and adds exactly what writeTo emits for
        // each field, under the same conditions. The total becomes the length prefix when this
        // message is nested, so it must match the bytes actually written.
        int size = super.computeSerializedSize();
        if (hwStage != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(1, hwStage);
        }
        if (euiccVersion != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, euiccVersion);
        }
        if (euiccUpdateEvents != null && euiccUpdateEvents.length > 0) {
            for (int i = 0; i < euiccUpdateEvents.length; i++) {
                Euiccpixel$EuiccUpdateEvent element = euiccUpdateEvents[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                }
            }
        }
        if (psimVoltageSupportNotifications != null && psimVoltageSupportNotifications.length > 0) {
            for (int i = 0; i < psimVoltageSupportNotifications.length; i++) {
                Euiccpixel$PsimVoltageSupportNotification element =
                        psimVoltageSupportNotifications[i];
                if (element != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                }
            }
        }
        if ((bitField0_ & 0x1) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(5, euiccPixelVersion_);
        }
        if ((bitField0_ & 0x2) != 0) {
            size += CodedOutputByteBufferNano.computeBoolSize(6, isSetupWizardComplete_);
        }
        return size;
    }

    @Override
    public Euiccpixel$EuiccPixelMetrics mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        while (true) {
            // Each tag is (field number << 3) | wire type. So 10, 18, 26 and 34 are fields 1 to 4
            // as length-delimited data, 42 is field 5 as a string, and 48 is field 6 as a varint.
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    // Tag 0 marks the end of the input, so the merged message is returned.
                    return this;
                default: {
                    // Any other tag, including a known field number with an unexpected wire type,
                    // is kept as unknown field data. A false return stops the loop just as the end
                    // of input does.
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                case 10: {
                    // A repeated occurrence of field 1 merges into the existing hwStage instead of
                    // replacing it.
                    if (hwStage == null) {
                        hwStage = new Euiccpixel$HWStage();
                    }
                    input.readMessage(hwStage);
                    break;
                }
                case 18: {
                    if (euiccVersion == null) {
                        euiccVersion = new Euiccpixel$EuiccVersion();
                    }
                    input.readMessage(euiccVersion);
                    break;
                }
                case 26: {
                    // Counts the run of consecutive tag-26 entries starting at the current one, so
                    // arrayLength is at least 1, and appends them after any existing events. For
                    // example, 2 existing events and a run of 3 give an array of 5. Indexes 2 and
                    // 3 are each followed by a readTag that steps over the next entry's tag. Index
                    // 4 is read without one, so the outer loop reads the tag that follows the run.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                    int i = euiccUpdateEvents == null ? 0 : euiccUpdateEvents.length;
                    Euiccpixel$EuiccUpdateEvent[] newArray =
                            new Euiccpixel$EuiccUpdateEvent[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(euiccUpdateEvents, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Euiccpixel$EuiccUpdateEvent();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new Euiccpixel$EuiccUpdateEvent();
                    input.readMessage(newArray[i]);
                    euiccUpdateEvents = newArray;
                    break;
                }
                case 34: {
                    // Same append scheme as field 3, applied to the run of tag-34 notifications.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                    int i = psimVoltageSupportNotifications == null
                            ? 0
                            : psimVoltageSupportNotifications.length;
                    Euiccpixel$PsimVoltageSupportNotification[] newArray =
                            new Euiccpixel$PsimVoltageSupportNotification[i + arrayLength];
                    if (i != 0) {
                        System.arraycopy(psimVoltageSupportNotifications, 0, newArray, 0, i);
                    }
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new Euiccpixel$PsimVoltageSupportNotification();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    // Last one without readTag.
                    newArray[i] = new Euiccpixel$PsimVoltageSupportNotification();
                    input.readMessage(newArray[i]);
                    psimVoltageSupportNotifications = newArray;
                    break;
                }
                case 42: {
                    // A later occurrence overwrites the earlier value and sets presence bit 0x1
                    // again.
                    euiccPixelVersion_ = input.readString();
                    bitField0_ |= 0x1;
                    break;
                }
                case 48: {
                    isSetupWizardComplete_ = input.readBool();
                    bitField0_ |= 0x2;
                    break;
                }
            }
        }
    }

    public static Euiccpixel$EuiccPixelMetrics parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Parses a complete byte array into a new instance; malformed data surfaces as
        // InvalidProtocolBufferNanoException.
        return MessageNano.mergeFrom(new Euiccpixel$EuiccPixelMetrics(), data);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Euiccpixel$EuiccPixelMetrics)) {
            return false;
        }
        Euiccpixel$EuiccPixelMetrics other = (Euiccpixel$EuiccPixelMetrics) o;
        // Nested messages compare through their own equals, with null matching only null.
        if (hwStage == null) {
            if (other.hwStage != null) {
                return false;
            }
        } else if (!hwStage.equals(other.hwStage)) {
            return false;
        }
        if (euiccVersion == null) {
            if (other.euiccVersion != null) {
                return false;
            }
        } else if (!euiccVersion.equals(other.euiccVersion)) {
            return false;
        }
        // Repeated fields compare by content rather than by array identity.
        if (!InternalNano.equals(euiccUpdateEvents, other.euiccUpdateEvents)) {
            return false;
        }
        if (!InternalNano.equals(psimVoltageSupportNotifications,
                other.psimVoltageSupportNotifications)) {
            return false;
        }
        // A scalar counts as equal only when both sides agree on presence and on value, so an
        // unset field and one set explicitly to its default differ.
        if ((bitField0_ & 0x1) != (other.bitField0_ & 0x1)
                || !euiccPixelVersion_.equals(other.euiccPixelVersion_)) {
            return false;
        }
        if ((bitField0_ & 0x2) != (other.bitField0_ & 0x2)
                || isSetupWizardComplete_ != other.isSetupWizardComplete_) {
            return false;
        }
        // Null and empty unknown field data are treated alike, matching hashCode, which
        // contributes 0 for both.
        if (unknownFieldData == null || unknownFieldData.isEmpty()) {
            return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
        } else {
            return unknownFieldData.equals(other.unknownFieldData);
        }
    }

    @Override
    public int hashCode() {
        // Mixes the class name and every field with the usual 31 multiplier. Presence bits are
        // left out; equal objects still hash alike because they also hold equal values.
        int result = 17;
        result = 31 * result + getClass().getName().hashCode();
        result = 31 * result + (hwStage == null ? 0 : hwStage.hashCode());
        result = 31 * result + (euiccVersion == null ? 0 : euiccVersion.hashCode());
        result = 31 * result + InternalNano.hashCode(euiccUpdateEvents);
        result = 31 * result + InternalNano.hashCode(psimVoltageSupportNotifications);
        result = 31 * result + euiccPixelVersion_.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = 31 * result + (isSetupWizardComplete_ ? 1231 : 1237);
        result = 31 * result +
                (unknownFieldData == null || unknownFieldData.isEmpty() ? 0
                        : unknownFieldData.hashCode());
        return result;
    }
}
