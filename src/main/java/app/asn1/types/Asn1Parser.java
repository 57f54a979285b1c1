/*
 * Turns one DER-encoded element into an Asn1Element by looking at its first tag byte. Constructed
 * context, application and private tags go to ConstructedValue, and other tags with a class bit
 * set go to TaggedValue. Universal tags are matched by number to a value class, which receives the
 * content bytes from BaseValue.readValue. Sequences and bit strings parse themselves, while sets
 * are split and parsed recursively here. Unknown tags, bad booleans, non-empty nulls and data
 * after a set all raise WrappedRuntimeException.
 */
package app.asn1.types;

import java.util.ArrayList;
import java.util.List;

import app.util.ByteUtils;

/**
 * ASN.1 Information Object parsing
 */
public final class Asn1Parser {

    /**
     * Parse a byte string of DER encoded ASN1 structure.
     *
     * @param in input byte string
     * @return An Asn1Element that has to be cast to its real type.
     */
    public static Asn1Element parse(ByteUtils in) {

        // Null input is rejected before any tag is read.
        if (in == null)
            throw new WrappedRuntimeException("Input may not be null");

        ByteUtils tagBytes = BaseValue.readTag(in);
        // The mask 0xe0 keeps the two class bits and the constructed bit, so 0xa1 gives 0xa0 and
        // 0x81 gives 0x80.
        int tagClass = tagBytes.byteAt(0) & 0xe0;

        // non-universal constructed tags, then any other non-universal tag
        if (tagClass == 0xa0 ||
                tagClass == 0x60 ||
                tagClass == 0xe0) {
            return ConstructedValue.parse(in);
        } else if ((tagBytes.byteAt(0) & 0x80) != 0 ||
                   (tagBytes.byteAt(0) & 0x40) != 0) {
            // Any remaining tag with a class bit set, such as 0x81 or 0x41, is primitive and is
            // parsed as a tagged value.
            return TaggedValue.parse(in);
        }


        // Only universal tags reach this switch.
        switch (tagBytes.toInt()) {
            case 0x01: {
                // Only the first content byte is examined, and DER allows just 0xff and 0x00.
                byte b = BaseValue.readValue(BooleanValue.TAG, in)[0].byteAt(0);
                if (b == (byte) 0xff)
                    return new BooleanValue(true);

                if (b == (byte) 0x00)
                    return new BooleanValue(false);

                throw new WrappedRuntimeException("Invalid boolean value");
            }

            case 0x02:
                // IntegerValue's constructor may prepend a byte to what is read here.
                return new IntegerValue(BaseValue.readValue(IntegerValue.TAG, in)[0]);

            case 0x03: {
                return BitStringValue.parse(in);
            }

            case 0x04: {
                ByteUtils[] by = BaseValue.readValue(OctetStringValue.TAG, in);
                return new OctetStringValue(by[0]);
            }

            case 0x05: {
                ByteUtils[] by = BaseValue.readValue(NullValue.TAG, in);
                // A null element must have zero-length content.
                if (!by[0].isEmpty())
                    throw new WrappedRuntimeException("Null with value");

                return NullValue.INSTANCE;
            }

            case 0x06: {
                ByteUtils [] by = BaseValue.readValue(OidValue.TAG, in);
                return new OidValue(by[0]);
            }

            // SequenceValue.parse reads the tag and length itself, so the whole input is passed
            // on.
            case 0x30: {
                return SequenceValue.parse(in);
            }

            case 0x12: {
                ByteUtils[] by = BaseValue.readValue(NumericStringValue.TAG, in);
                return new NumericStringValue(by[0]);
            }

            case 0x17: {
                ByteUtils[] by = BaseValue.readValue(UtcTimeValue.TAG, in);
                return new UtcTimeValue(by[0]);
            }

            case 0x13: {
                ByteUtils[] by = BaseValue.readValue(PrintableStringValue.TAG, in);
                return new PrintableStringValue(by[0]);
            }

            case 0x1b: {
                ByteUtils[] rets = BaseValue.readValue(GeneralStringValue.TAG, in);
                return new GeneralStringValue(rets[0]);
            }

            case 0x16: {
                ByteUtils[] by = BaseValue.readValue(Ia5StringValue.TAG, in);
                return new Ia5StringValue(by[0]);
            }

            case 0x18: {
                ByteUtils[] by = BaseValue.readValue(GeneralizedTimeValue.TAG, in);
                return new GeneralizedTimeValue(by[0]);
            }

            case 0x0a: {
                ByteUtils[] by = BaseValue.readValue(EnumeratedValue.TAG, in);
                return new EnumeratedValue(by[0]);
            }

            case 0x1e: {
                ByteUtils[] by = BaseValue.readValue(BmpStringValue.TAG, in);
                return new BmpStringValue(by[0]);
            }

            case 0x31: {
                ByteUtils[] dataAndRest = BaseValue.readValue(SetValue.TAG, in);
                // Anything after the set's own encoding makes this fail, so a set must be the last
                // thing in the input.
                if (!dataAndRest[1].isEmpty())
                    throw new WrappedRuntimeException("Unexpected Data at the end of the sequence");

                List<Asn1Element> ees = new ArrayList<>();
                // Reuses the array: [1] holds the content not yet split, and each splitFirst call
                // replaces the pair with [0] as the next child and [1] as what remains.
                dataAndRest[1] = dataAndRest[0];
                while (!dataAndRest[1].isEmpty()) {
                    dataAndRest = BaseValue.splitFirst(dataAndRest[1]);
                    // Children are parsed recursively, so nesting works at any depth. An empty set
                    // produces an empty list.
                    ees.add(parse(dataAndRest[0]));
                }

                return new SetValue(ees);
            }

            default:
                // Any universal tag not listed above ends here.
                throw new WrappedRuntimeException("Unknown tag '" + tagBytes + "' or unimplemented type");
        }
    }


}
