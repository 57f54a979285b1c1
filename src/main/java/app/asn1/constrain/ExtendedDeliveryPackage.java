/*
 * Wraps an ExtendedDeliveryPackageData with an optional signature or private key. It is encoded as an
 * ASN.1 SEQUENCE of the package followed by an OCTET STRING signature when one is set. It can be
 * loaded from a file through Asn1Parser and fromElement, or built directly, and toSequence drives
 * getValue and getTag. privateKey is kept on the object but never written into the encoding.
 * toFixedLength sizes a BigInteger to twice EcdsaSignature.defaultLength bytes, padding short
 * values with leading zeros.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.CryptoException;
import app.apdu.EcdsaSignature;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Parser;
import app.asn1.types.Asn1Sequence;
import app.asn1.types.Asn1TaggedContainer;
import app.asn1.types.OctetStringValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A delivery package together with an optional private key or signature.
 */
public class ExtendedDeliveryPackage implements Asn1Element {
    public ByteUtils privateKey;
    public final ExtendedDeliveryPackageData deliveryPackage;
    public ByteUtils signature;

    public ExtendedDeliveryPackage(File asn1file) throws CryptoException, IOException {
        if (!asn1file.exists()) {
            // The existence check runs before reading, so a missing path fails with the absolute
            // path in the message.
            throw new FileNotFoundException(asn1file.getAbsolutePath() + "- File does not exist");
        }
        try {
            // fromElement never sets privateKey, so a package read from a file carries at most a
            // signature.
            ExtendedDeliveryPackage tmp = ExtendedDeliveryPackage.fromElement(Asn1Parser.parse(ByteUtils.fromFile(asn1file.getCanonicalFile(), true)));
            deliveryPackage = tmp.deliveryPackage;
            ByteUtils aPrivateKey = tmp.privateKey;
            ByteUtils aSignature = tmp.signature;

            if (aPrivateKey != null) {
                this.privateKey = aPrivateKey.clone();
            } else if (aSignature != null) {
                this.signature = aSignature.clone();
            }
        } catch (CommandException e) {
            // Parse errors from fromElement surface as a CryptoException wrapping the
            // CommandException.
            throw new CryptoException("Error while reading extended delivery package", e);
        }
    }

    public ExtendedDeliveryPackage(ExtendedDeliveryPackageData deliveryPackage) {
        HexUtils.requireNonNull(deliveryPackage);
        // This constructor sets neither privateKey nor signature.
        this.deliveryPackage = deliveryPackage.clone();
    }

    /*
     * At most one of privateKey and signature may be defined
     */
    public ExtendedDeliveryPackage(ExtendedDeliveryPackageData deliveryPackage, ByteUtils privateKey, ByteUtils signature) throws CommandException {
        HexUtils.requireNonNull(deliveryPackage);
        // Passing neither is allowed and leaves both null.
        if (privateKey != null && signature != null) {
            throw new CommandException("Exactly one of privateKey and signature has to be defined!");
        }
        this.deliveryPackage = deliveryPackage.clone();
        if (privateKey != null) {
            this.privateKey = privateKey.clone();
        } else if (signature != null) {
            this.signature = signature.clone();
        }
    }

    public static ExtendedDeliveryPackage fromElement(Asn1Element element) throws CommandException {
        HexUtils.requireNonNull(element);
        Asn1TaggedContainer container = (Asn1Sequence) element;
        Asn1Element deliveryPackageElement = container.elements.get(0);
        ExtendedDeliveryPackageData deliveryPackage = ExtendedDeliveryPackageData.parse(deliveryPackageElement);
        ByteUtils signature = null;

        // Only a two-element sequence carries a signature. One element, or three or more, is read
        // as unsigned.
        if (container.elements.size() == 2) {
            Asn1Element signatureElement = container.elements.get(1);
            signature = signatureElement.getValue();
            return new ExtendedDeliveryPackage(deliveryPackage, null, signature);
        } else {
            return new ExtendedDeliveryPackage(deliveryPackage);
        }
    }

    public final ByteUtils toFixedLength(BigInteger signature) {
        ByteUtils ret = ByteUtils.fromBigInteger(signature);
        // Let L be twice EcdsaSignature.defaultLength. Values longer than L pass the excess byte
        // count to suffix.
        if (ret.bytes.length > EcdsaSignature.defaultLength * 2) {
            ret = ret.suffix(ret.bytes.length - EcdsaSignature.defaultLength * 2);
        } else if (ret.bytes.length < EcdsaSignature.defaultLength * 2) {
            // pad with leading zeros
            byte[] reversed = new byte[EcdsaSignature.defaultLength * 2 - (ret.bytes.length % (EcdsaSignature.defaultLength * 2)) + ret.bytes.length];
            // With n bytes and n below L, n % L is n, so the new length is L - n + n = L. For
            // example, with L of 64 and a 63-byte value, the value is copied to the end and one
            // zero byte goes in front.
            System.arraycopy(ret.bytes, 0, reversed, reversed.length - ret.bytes.length, ret.bytes.length);
            Arrays.fill(reversed, 0, reversed.length - ret.bytes.length, (byte) 0);

            ret = new ByteUtils(reversed);
        }
        return ret;
    }

    public final Asn1Sequence toSequence() {
        List<Asn1Element> elements = new LinkedList<>();
        elements.add(deliveryPackage);
        // The signature goes in only when set. privateKey never appears in the sequence.
        if (signature != null) {
            elements.add(new OctetStringValue(signature));
        }
        return new Asn1Sequence(elements);
    }

    @Override
    public Asn1Element clone() {
        ExtendedDeliveryPackage ret = null;

        try {
            // The constructor throws only when both key and signature are set, and in that case
            // clone returns null.
            ret = new ExtendedDeliveryPackage(this.deliveryPackage, this.privateKey, this.signature);
        } catch (CommandException ignored) {
        }

        return ret;
    }

    @Override
    public ByteUtils getValue() {
        return toSequence().value;
    }

    @Override
    public ByteUtils getTag() {
        return toSequence().getTag();
    }

    @Override
    public String describe(int indentWidth) {
        String indent = TextUtil.indent(' ', indentWidth);
        return indent + "ExtendedDeliveryPackage \n" +
                deliveryPackage.describe(indentWidth + 2) + "\n" +
                indent + "  Signature [" + signature + "]\n" +
                indent + "End of ExtendedDeliveryPackage";
    }

    @Override
    public String toString() {
        return this.describe(0);
    }
}
