/*
 * Parses an extension message whose fields are all kept as raw unknown fields, grouped by field
 * number. mergeFrom reads tags until the input ends or a field can't be skipped. It copies each
 * field's bytes and files them under its number in unknownFieldData, a FieldMap of parallel sorted
 * arrays whose removed slots hold FieldMap.DELETED. CREATOR lets the message travel through a
 * Parcel via ProtoParcelCreator.
 */
package app.proto.ext;

import android.os.Parcelable;

import app.proto.FieldMap;
import app.proto.FieldValue;
import app.proto.ProtoInputStream;
import app.proto.ProtoMessage;
import app.proto.UnknownField;
import app.proto.WireFormat;
import app.proto.base.ExtendableMessage;
import app.proto.base.ProtoParcelCreator;

public final class ParcelableExtension extends ExtendableMessage<ParcelableExtension> {

    public static final Parcelable.Creator<ParcelableExtension> CREATOR =
            new ProtoParcelCreator<>(ParcelableExtension.class);

    public ParcelableExtension() {
        unknownFieldData = null;
    }

    @Override
    public ProtoMessage mergeFrom(ProtoInputStream $input) {
        boolean error = true;
        while (error) {
            // A tag of 0 marks the end of input and returns the message.
            int $tag = $input.readTag();
            if ($tag == 0) {
                return this;
            }

            // check if field or unknown.
            int $offset = $input.getPosition();
            // The offset is taken after the tag was read, so the copied bytes cover only the
            // field's body, not its tag. When skipField returns false, the loop exits and the
            // message is returned as read so far.
            if (!$input.skipField($tag)) {
                error = false;
                continue;
            }
            int number = WireFormat.getFieldNumber($tag);
            int size = $input.getPosition() - $offset;
            byte[] bytes;
            // Zero-length fields share WireFormat.EMPTY_BYTES instead of allocating an array.
            if (size == 0) {
                bytes = WireFormat.EMPTY_BYTES;
            } else {
                bytes = new byte[size];
                // Positions are relative to bufferStart, so it is added to get the index into
                // buffer.
                System.arraycopy($input.buffer, $offset + $input.bufferStart,
                        bytes, 0, size);
            }
            UnknownField newUnknown = new UnknownField($tag, bytes);

            // look up the field for this number, skipping deleted slots
            FieldMap fieldMap = unknownFieldData;
            FieldValue field = null;
            if (fieldMap == null) {
                // The first field creates the map with room for 10 numbers. field stays null, so
                // the insert below runs.
                unknownFieldData = new FieldMap(10);
            } else {
                int index = fieldMap.binarySearch(number);
                if (index >= 0) {
                    FieldValue[] values = fieldMap.values;
                    // A DELETED slot counts as absent. The insert step then finds the same index
                    // and overwrites that slot.
                    if (values[index] != FieldMap.DELETED) {
                        field = values[index];
                    }
                }
            }

            // insert a new field into the sorted arrays of the map
            if (field == null) {
                field = new FieldValue();
                FieldMap map = unknownFieldData;
                int index = map.binarySearch(number);
                if (index >= 0) {
                    map.values[index] = field;
                } else {
                    // Here ~index is the insertion point. Example: with numbers [3, 7, 9], size 3,
                    // inserting 5 gives a search result of ~1, so insertAt is 1. Two entries shift
                    // right and the arrays become [3, 5, 7, 9].
                    int insertAt = ~index;
                    FieldValue[] values;
                    if (insertAt < map.size && (values = map.values)[insertAt] == FieldMap.DELETED) {
                        map.fieldNumbers[insertAt] = number;
                        values[insertAt] = field;
                    } else {
                        if (map.garbage && map.size >= map.fieldNumbers.length) {
                            // Compacting drops DELETED slots and moves entries, so the insertion
                            // point is searched again.
                            map.gc();
                            insertAt = ~map.binarySearch(number);
                        }
                        int count = map.size;
                        if (count >= map.fieldNumbers.length) {
                            count++;
                            // The arrays grow to idealSize of size + 1. Both are copied whole so
                            // numbers and values stay aligned.
                            int newSize = map.idealSize(count);
                            int[] newNumbers = new int[newSize];
                            FieldValue[] newValues = new FieldValue[newSize];
                            int[] numbers = map.fieldNumbers;
                            System.arraycopy(numbers, 0, newNumbers, 0, numbers.length);
                            FieldValue[] oldValues = map.values;
                            System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
                            map.fieldNumbers = newNumbers;
                            map.values = newValues;
                        }
                        int moved = map.size - insertAt;
                        if (moved != 0) {
                            int[] numbers = map.fieldNumbers;
                            int next = insertAt + 1;
                            System.arraycopy(numbers, insertAt, numbers, next, moved);
                            FieldValue[] current = map.values;
                            System.arraycopy(current, insertAt, current, next, map.size - insertAt);
                        }
                        map.fieldNumbers[insertAt] = number;
                        map.values[insertAt] = field;
                        map.size++;
                    }
                }
            }
            // Repeated occurrences of one number accumulate in arrival order.
            field.unknownFields.add(newUnknown);
        }
        return this;
    }
}
