/*
 * Presents an EcdsaSignature as a two-element list holding r then s as IntegerValues, the order
 * EcdsaSignature.parse reads back, so SequenceValue can encode it.
 */
package app.apdu;

import app.asn1.ByteUtils;
import app.asn1.types.Asn1Element;
import app.asn1.types.IntegerValue;

import java.util.LinkedList;

public class SignatureSequence extends LinkedList<Asn1Element> {
    public final EcdsaSignature signature;

    public SignatureSequence(EcdsaSignature signature) {
        super();
        this.signature = signature;
        super.add(0, new IntegerValue(ByteUtils.fromBigInteger(EcdsaSignature.getR(this.signature))));
        super.add(1, new IntegerValue(ByteUtils.fromBigInteger(EcdsaSignature.getS(this.signature))));
    }
}
