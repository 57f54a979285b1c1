/*
 * Holds a message with an enumerated mode, a repeated string list, title and subtitle strings, an
 * enumerated priority and a repeated list of nested Item messages (fields 1 to 6). Singular fields
 * carry presence bits in bits and are written only when set. The two arrays have no bit and are
 * written element by element, skipping null entries. mergeFrom appends incoming repeated elements
 * to the arrays already held, so merging twice accumulates them. computeSerializedSize mirrors
 * writeTo, and equals and hashCode handle the arrays through InternalNano.
 */
package app.settings;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class ProfileConfig extends ExtendableMessageNano<ProfileConfig> {

    public int mode;
    public String[] tags;
    public String title;
    public String subtitle;
    public int priority;
    public Item[] items;

    /**
     * Presence mask: 1 mode, 2 title, 4 subtitle, 8 priority.
     */
    public int bits;

    public ProfileConfig() {
        bits = 0;
        mode = 0;
        // Arrays start as shared empty instances rather than null; mergeFrom replaces them with
        // new arrays instead of writing into them.
        tags = WireFormatNano.EMPTY_STRING_ARRAY;
        title = "";
        subtitle = "";
        priority = 0;
        items = Item.getInstances();

        unknownFieldData = null;
        cachedSize = -1;
    }

    /**
     * Reports bit 1, which mergeFrom sets only when it accepts a mode value.
     */
    public boolean hasMode() {
        return (bits & 1) != 0;
    }

    public boolean hasPriority() {
        return (bits & 8) != 0;
    }

    /**
     * Null is rejected before any change, so a failed call leaves title and its bit as they were.
     */
    public ProfileConfig setTitle(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        title = value;
        bits |= 2;
        return this;
    }

    /**
     * Restores the default and clears bit 2, so title is left out of output and equals treats it
     * as unset.
     */
    public ProfileConfig clearTitle() {
        title = "";
        bits = (bits & ~2);
        return this;
    }

    public ProfileConfig setSubtitle(String value) {
        if (value == null) {
            throw new NullPointerException();
        }
        subtitle = value;
        bits |= 4;
        return this;
    }

    public ProfileConfig clearSubtitle() {
        subtitle = "";
        bits = (bits & ~4);
        return this;
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // fieldOffset serves both as a saved input position for the enum cases and as an element
        // count for field 2.
        int fieldOffset;
        int i;
        String[] ss;
        Item[] itemArray;
        while (true) {
            int tag = input.readTag();

            switch (tag) {
                case 0:
                    return this;

                default:
                    if (!storeUnknownField(input, tag)) {
                        return this;
                    }
                    break;

                // Tag 8 is field 1 as a varint; values other than 0, 1 and 2 are rewound and kept
                // as unknown data, leaving mode and bit 1 unchanged.
                case 8:
                    fieldOffset = input.getPosition();
                    int mode = input.readInt32();
                    switch (mode) {
                        case 0:
                        case 1:
                        case 2:
                            this.mode = mode;
                            bits |= 1;
                            break;

                        default:
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;

                case 18:
                    // Counts how many consecutive field-2 entries start here without moving the
                    // input position, so all of them are read in one pass.
                    fieldOffset = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    i = tags == null ? 0 : tags.length;
                    // New entries go after existing ones: with 2 tags held and 3 incoming, ss has
                    // length 5, indices 0 to 1 are copied and 2 to 4 are read.
                    ss = new String[i + fieldOffset];
                    if (i != 0) {
                        System.arraycopy(tags, 0, ss, 0, i);
                    }
                    // Each element but the last is followed by readTag to consume the next
                    // repeated tag; the last is read without it because the outer loop reads the
                    // tag that follows.
                    for (; i < ss.length - 1; i++) {
                        ss[i] = input.readString();
                        input.readTag();
                    }
                    ss[i] = input.readString();
                    tags = ss;
                    break;

                case 26:
                    title = input.readString();
                    bits |= 2;
                    break;

                case 34:
                    subtitle = input.readString();
                    bits |= 4;
                    break;

                // Tag 40 is field 5, handled like mode: only 0, 1 and 2 set priority and bit 8,
                // anything else is stored as unknown data.
                case 40:
                    fieldOffset = input.getPosition();
                    int priority = input.readInt32();
                    switch (priority) {
                        case 0:
                        case 1:
                        case 2:
                            this.priority = priority;
                            bits |= 8;
                            break;

                        default:
                            input.rewindToPosition(fieldOffset);
                            storeUnknownField(input, tag);
                            break;
                    }
                    break;

                case 50:
                    // Same append pattern as field 2, with each element parsed into a fresh Item
                    // by readMessage, which reads the length prefix and confines the nested parse
                    // to it.
                    int length = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    i = items == null ? 0 : items.length;
                    itemArray = new Item[i + length];
                    if (i != 0) {
                        System.arraycopy(items, 0, itemArray, 0, i);
                    }
                    for (; i < itemArray.length - 1; i++) {
                        itemArray[i] = new Item();
                        input.readMessage(itemArray[i]);
                        input.readTag();
                    }
                    itemArray[i] = new Item();
                    input.readMessage(itemArray[i]);
                    items = itemArray;
                    break;
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if ((bits & 1) != 0) {
            output.writeInt32(1, mode);
        }

        // A null or empty array writes nothing for field 2, and null elements are skipped.
        if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
                String element = tags[i];
                if (element != null)
                    output.writeString(2, element);
            }
        }

        if ((bits & 2) != 0) {
            output.writeString(3, title);
        }

        if ((bits & 4) != 0) {
            output.writeString(4, subtitle);
        }

        if ((bits & 8) != 0) {
            output.writeInt32(5, priority);
        }

        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                Item element = items[i];
                if (element != null) {
                    output.writeMessage(6, element);
                }
            }
        }

        // Unknown and extension data always go after the known fields.
        super.writeTo(output);
    }

    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (hasMode()) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, mode);
        }

        if (tags != null && tags.length > 0) {
            int dataSize = 0;
            int dataCount = 0;

            // Field 2's tag (18) fits in one byte, so each non-null element adds one tag byte plus
            // computeStringSizeNoTag, which includes the length prefix; tags {"ab", null} give 1 +
            // 1 + 2 = 4 bytes.
            for (int tag = 0; tag < tags.length; tag++) {
                String element = tags[tag];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                }
            }

            size += dataSize;
            size += 1 * dataCount;
        }

        if ((bits & 2) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(3, title);
        }

        if ((bits & 4) != 0) {
            size += CodedOutputByteBufferNano.computeStringSize(4, subtitle);
        }

        if ((bits & 8) != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, priority);
        }

        // computeMessageSize includes the tag and length prefix of each nested Item; null entries
        // are skipped as in writeTo.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                Item element = items[i];
                if (element != null)
                    size += CodedOutputByteBufferNano.computeMessageSize(6, element);
            }
        }

        return size;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof ProfileConfig))
            return false;

        ProfileConfig other = (ProfileConfig) obj;

        if ((bits & 1) != (other.bits & 1) || mode != other.mode) {
            return false;
        }

        // Arrays carry no presence bit, so only their contents are compared.
        if (!InternalNano.equals(tags, other.tags)) {
            return false;
        }

        if ((bits & 2) != (other.bits & 2) || !title.equals(other.title)) {
            return false;
        }

        if ((bits & 4) != (other.bits & 4) || !subtitle.equals(other.subtitle)) {
            return false;
        }

        if ((bits & 8) != (other.bits & 8) || priority != other.priority) {
            return false;
        }

        if (!InternalNano.equals(items, other.items)) {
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
        // Array hashes come from InternalNano so they follow element contents, matching how equals
        // compares the arrays.
        result = (result + InternalNano.hashCode(tags)) * 31;
        result = (result + title.hashCode()) * 31;
        result = (result + subtitle.hashCode()) * 31;
        result = (result + priority) * 31;
        result = (result + InternalNano.hashCode(items)) * 31;
        if (unknownFieldData != null && !unknownFieldData.isEmpty()) {
            result += unknownFieldData.hashCode();
        }

        return result;
    }

}
