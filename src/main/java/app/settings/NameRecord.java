/*
 * Holds a message of three strings (name, value and label in fields 1 to 3), each with a presence
 * bit in bits. The constructor delegates to clear, which restores empty defaults and drops every
 * bit; the setters reject null, store the string and set its bit. mergeFrom reads fields from wire
 * input, computeSerializedSize and writeTo cover only fields whose bit is set, and equals requires
 * matching bits and strings while hashCode ignores the bits.
 */
package app.settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;

public final class NameRecord extends ExtendableMessageNano<NameRecord> {

    public String name;
    public String value;
    public String label;
    /**
     * Presence mask: 0x01 name, 0x02 value, 0x04 label.
     */
    public int bits;

    public NameRecord() {
        // clear assigns every field, so a new record starts with empty strings, no presence bits
        // and no unknown data.
        clear();
    }

    /**
     * Returns this so calls chain; setting "" still marks the field present, so it is written as a
     * zero-length string.
     */
    public NameRecord setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        this.name = name;
        bits |= 0x01;
        return this;
    }

    public NameRecord setValue(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        this.value = value;
        bits |= 0x02;
        return this;
    }

    public NameRecord setLabel(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        label = value;
        bits |= 0x04;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bits & 0x01) != 0)
            output.writeString(1, name);
        if ((bits & 0x02) != 0)
            output.writeString(2, value);
        if ((bits & 0x04) != 0)
            output.writeString(3, label);
        // Unknown fields kept by mergeFrom are written after the known ones.
        super.writeTo(output);
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tags 10, 18 and 26 are fields 1, 2 and 3 with length-delimited wire type; tag 0
            // means end of input.
            switch (tag) {
                case 0:
                    return this;

                case 10:
                    name = input.readString();
                    bits |= 1;
                    break;

                case 18:
                    value = input.readString();
                    bits |= 2;
                    break;

                case 26:
                    label = input.readString();
                    bits |= 4;
                    break;

                default:
                    // Any other tag is kept as unknown data; a false return from storeUnknownField
                    // ends the parse.
                    if (!storeUnknownField(input, tag))
                        return this;
            }
        }
    }

    @Override
    public int computeSerializedSize() {
        // Must agree byte for byte with writeTo; the superclass part covers unknown and extension
        // data.
        int size = super.computeSerializedSize();
        if ((bits & 0x01) != 0)
            size += CodedOutputByteBufferNano.computeStringSize(1, name);
        if ((bits & 0x02) != 0)
            size += CodedOutputByteBufferNano.computeStringSize(2, value);
        if ((bits & 0x04) != 0)
            size += CodedOutputByteBufferNano.computeStringSize(3, label);
        return size;
    }

    public NameRecord clear() {
        bits = 0;
        name = "";
        value = "";
        label = "";
        // Dropping unknown data and resetting cachedSize to -1 lets a reused record serialize as
        // if new.
        unknownFieldData = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof NameRecord))
            return false;

        NameRecord other = (NameRecord) o;

        if ((bits & 0x01) != (other.bits & 0x01) || !name.equals(other.name))
            return false;
        if ((bits & 0x02) != (other.bits & 0x02) || !value.equals(other.value))
            return false;
        if ((bits & 0x04) != (other.bits & 0x04) || !label.equals(other.label))
            return false;
        if (unknownFieldData == null || unknownFieldData.isEmpty())
            return (other.unknownFieldData == null || other.unknownFieldData.isEmpty());
        else
            return unknownFieldData.equals(other.unknownFieldData);
    }

    @Override
    public int hashCode() {
        // Seeds the hash with the class name; bits are not mixed in, so records that equals treats
        // as equal still hash equal.
        int result = (getClass().getName().hashCode() + 527) * 31;
        result = (result + name.hashCode()) * 31;
        result = (result + value.hashCode()) * 31;
        result = (result + label.hashCode()) * 31;

        if (unknownFieldData != null && !unknownFieldData.isEmpty()) {
            result += unknownFieldData.hashCode();
        }

        return result;
    }
}
