/*
 * Pairs CustomerControlImageData with a signature and encodes them as an ASN.1 SEQUENCE of the
 * data followed by an OCTET STRING signature, which can be left out. getTag returns that encoding,
 * with its second byte overwritten when keyIndex is set. toApduLines splits it into APDU command
 * strings, and equals compares it. fromElement reads back only the data and the signature, so
 * keyIndex, omitSignature, privateKey and compact keep their defaults after parsing.
 */
package app.asn1.constrain;

import app.apdu.ApduChunker;
import app.apdu.CommandException;
import app.apdu.CryptoException;
import app.apdu.HexUtils;
import app.apdu.ScriptException;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Asn1TaggedContainer;
import app.asn1.types.OctetStringValue;

import java.util.LinkedList;
import java.util.List;

/**
 * A Data object that contains meta information for a certain JcopControlImage.
 */
public class CustomerControlImage implements Asn1Element, DataElement {
    public final CustomerControlImageData imageData;
    public ByteUtils signature;
    public ByteUtils privateKey;
    public boolean omitSignature;
    public Integer keyIndex;
    public boolean compact;

    public CustomerControlImage(CustomerControlImageData imageData, ByteUtils privateKey, ByteUtils signature) throws CommandException {
        this.omitSignature = Boolean.FALSE;
        this.keyIndex = null;
        this.compact = Boolean.FALSE;
        HexUtils.requireNonNull(imageData);
        // The test is true only when exactly one argument is non-null. Passing both, or neither,
        // throws.
        if (! ((privateKey == null) ^ (signature == null))) { // XOR
            throw new CommandException("Exactly one of privateKey and signedHash has to be defined!");
        }
        // Stored values are copies, so later changes to the caller's objects don't affect this
        // image.
        this.imageData = imageData.clone();
        this.privateKey = (privateKey != null) ? privateKey.clone() : null;
        this.signature = (signature != null) ? signature.clone() : null;
    }

    public CustomerControlImage(CustomerControlImageData imageData, ByteUtils privateKey, ByteUtils signature, boolean omitSignature, Integer keyIndex, boolean compact) {
        this.omitSignature = Boolean.FALSE;
        this.keyIndex = null;
        this.compact = Boolean.FALSE;
        this.imageData = imageData.clone();
        if (privateKey != null) {
            this.privateKey = privateKey.clone();
        }
        if (signature != null) {
            this.signature = signature.clone();
        }
        this.omitSignature = omitSignature;
        this.keyIndex = keyIndex;
        this.compact = compact;
    }

    public static CustomerControlImage fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        Asn1TaggedContainer container = (Asn1Sequence) element;
        Asn1Element imageDataElement = container.elements.get(0);
        CustomerControlImageData imageData = CustomerControlImageData.fromElement(imageDataElement);
        Asn1Element signatureElement = container.elements.get(1);
        // Element 1 is read through getValue, and any elements after it are ignored.
        ByteUtils signature = signatureElement.getValue();

        return new CustomerControlImage(imageData, null, signature);
    }

    public List<String> toApduLines() throws CryptoException {
        try {
            // The whole encoding, including any key-index change, is split into APDU lines. A
            // ScriptException from the split becomes a CryptoException with the same message.
            List<String> apdus = ApduChunker.split(getTag().toBytes(), ApduChunker.outputSyntax.APDU, (byte) 0xAA);
            return apdus;
        } catch (ScriptException e) {
            throw new CryptoException(e.getMessage(), e);
        }
    }

    @Override
    public ByteUtils getValue() {
        return toSequence().value;
    }

    @Override
    public ByteUtils getTag() {
        ByteUtils bytes = toSequence().getTag();
        // the key index, if set, replaces the byte at position 1
        if (keyIndex != null) {
            // byteValue keeps only the low eight bits, so a keyIndex of 258 writes 0x02.
            bytes = bytes.replaceAt(1, ByteUtils.fromByte(keyIndex.byteValue()));
        }
        return bytes;
    }

    @Override
    public String describe(int indentWidth) {
        String indent = TextUtil.indent(' ', indentWidth);
        return indent + "CustomerControlImage\n" +
                imageData.describe(indentWidth + 2) + "\n" +
                indent + "  Signature [" + signature + "]\n" +
                indent + "End of CustomerControlImage";
    }

    public final Asn1Sequence toSequence() {
        List<Asn1Element> elements = new LinkedList<>();
        elements.add(imageData);
        // With omitSignature set, the sequence holds only the image data and the signature field
        // is never read.
        if (!omitSignature) {
            elements.add(new OctetStringValue(signature));
        }
        return new Asn1Sequence(elements);
    }

    @Override
    public CustomerControlImage clone() {
        // This goes through the six-argument constructor, which skips the exactly-one check and
        // clones each non-null key or signature.
        return new CustomerControlImage(imageData, privateKey, signature, omitSignature, keyIndex, compact);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CustomerControlImage)) {
            return false;
        }
        CustomerControlImage otherCustomerControlImage = (CustomerControlImage) other;
        // Equality ignores privateKey and compact, since neither reaches the encoding. The data,
        // signature, omitSignature and keyIndex all do.
        return getTag().equals(otherCustomerControlImage.getTag());
    }

    @Override
    public int hashCode() {
        return getTag().hashCode();
    }

    @Override
    public String toString() {
        return describe(0);
    }
}
