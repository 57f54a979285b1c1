/*
 * Holds an ECDSA signature as its two integers r and s. parse reads them from the first two
 * IntegerValue elements of a SequenceValue. getValue and getTag rebuild the SEQUENCE through
 * SignatureSequence on each call, so decoding and encoding use the same r-then-s order.
 */
package app.apdu;

import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.ConstructedValue;
import app.asn1.types.IntegerValue;
import app.asn1.types.SequenceValue;

import java.math.BigInteger;

public class EcdsaSignature implements Asn1Element {
    public final BigInteger rValue;
    public final BigInteger sValue;
    public static byte defaultLength = 16;

    /**
     * Elements beyond the first two are ignored; fewer than two, or an element that is not an
     * integer, throws.
     */
    public static EcdsaSignature parse(Asn1Element a) {
        HexUtils.requireNonNull(a);
        ConstructedValue sequence = (SequenceValue) a;
        IntegerValue r = (IntegerValue) sequence.elements.get(0);
        IntegerValue s = (IntegerValue) sequence.elements.get(1);

        BigInteger i = r.value.toBigInteger();

        BigInteger j = s.value.toBigInteger();

        return new EcdsaSignature(i, j);
    }

    public EcdsaSignature(BigInteger r, BigInteger s) {
        this.rValue = r;
        this.sValue = s;
    }

    @Override
    public ByteUtils getValue() {
        SequenceValue s = new SequenceValue(new SignatureSequence(this));
        return s.value;
    }

    @Override
    public ByteUtils getTag() {
        SequenceValue s = new SequenceValue(new SignatureSequence(this));
        return s.getTag();
    }

    @Override
    public String toString() {
        return describe(0);
    }

    @Override
    public String describe(int indent) {
        StringBuilder sb = new StringBuilder();
        String s = TextUtil.repeat(' ', indent);
        sb.append(s).append("EcdsaSigValue [r: ").append(rValue).append(", s: ").append(sValue).append("]\n");
        return sb.toString();
    }

    @Override
    public Asn1Element copy() {
        return new EcdsaSignature(rValue, sValue);
    }

    @Override
    public Object clone() {
        return new EcdsaSignature(rValue, sValue);
    }

    // getters
    public static BigInteger getR(EcdsaSignature o) {
        return o.rValue;
    }

    public static BigInteger getS(EcdsaSignature o) {
        return o.sValue;
    }
}
