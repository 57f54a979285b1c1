/*
 * Holds a protocol-buffer message with a string in field 1 and a small enumerated int in field 2,
 * each paired with a bit in bits that records whether it was set. mergeFrom fills the fields from
 * wire input and sets their bits. computeSerializedSize and writeTo handle only fields whose bit
 * is set, and both add unknown and extension data through the superclass. equals compares presence
 * bits as well as values, while hashCode uses only the values and unknown data.
 */
package app.settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class Item extends ExtendableMessageNano<Item> {

    /**
     * Shared empty array returned by getInstances; volatile so the unlocked first check sees a
     * fully published array.
     */
    public static volatile Item[] instances;

    public String label;
    public int type;
    /**
     * Presence mask: 1 marks label, 2 marks type; a field whose bit is clear is neither sized nor
     * written, whatever its value.
     */
    public int bits;

    public Item() {
        bits = 0;
        label = "";
        type = 0;

        unknownFieldData = null;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
    }

    public static Item[] getInstances() {
        if (instances == null) {
            // Double-checked locking on the library-wide lock means only one empty array is
            // assigned, so every caller gets the same instance.
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (instances == null) {
                    instances = new Item[0];
                }
            }
        }
        return instances;
    }

    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((bits & 1) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(1, label);
        }

        if ((bits & 2) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        }

        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {

        if ((bits & 1) != 0) {
            output.writeString(1, label);
        }

        if ((bits & 2) != 0) {
            output.writeInt32(2, type);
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

                // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2); tag 0 above
                // means end of input.
                case 10:
                    label = input.readString();
                    bits |= 1;
                    break;

                // Tag 16 is field 2 as a varint; the position is saved first so a rejected value
                // can be re-read.
                case 16:
                    fieldOffset = input.getPosition();
                    int mode = input.readInt32();
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                            this.type = mode;
                            bits |= 2;
                            break;

                        default:
                            // Rewinding lets storeUnknownField re-read the whole varint, so an
                            // out-of-range value such as 7 is kept as raw unknown data and written
                            // back out, while type and bit 2 stay untouched.
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Item)) {
            return false;
        }

        Item other = (Item) o;

        if ((bits & 1) != (other.bits & 1) ||
                !label.equals(other.label) ||
                (bits & 2) != (other.bits & 2) ||
                type != other.type) {
            return false;

        }

        // A null and an empty unknown-field container count as equal.
        if (unknownFieldData == null || unknownFieldData.isEmpty()) {
            return other.unknownFieldData == null || other.unknownFieldData.isEmpty();
        } else {
            return unknownFieldData.equals(other.unknownFieldData);
        }
    }

    @Override
    public int hashCode() {
        int result = (getClass().getName().hashCode() + 527) * 31;

        result = (result + label.hashCode()) * 31;
        result = (result + type) * 31;

        if (unknownFieldData != null && !unknownFieldData.isEmpty()) {
            result += unknownFieldData.hashCode();
        }

        return result;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
