/*
 * Immutable byte string that every element uses for its tag, its content and its encoding. The
 * methods that change bytes return a new instance; the array in bytes is never written after
 * construction. toString gives the upper-case hex form.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class Asn1Bytes implements Cloneable {
    public static final Asn1Bytes EMPTY = new Asn1Bytes(new byte[0]);
    public static final Asn1Bytes DEFAULT = EMPTY;

    public final byte[] bytes;

    public Asn1Bytes(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Asn1Bytes wrap(byte[] bytes) {
        return new Asn1Bytes(bytes);
    }

    public static Asn1Bytes fromByteArray(byte[] bytes) {
        return new Asn1Bytes(bytes);
    }

    public static Asn1Bytes fromByte(byte b) {
        return new Asn1Bytes(new byte[] {b});
    }

    public static Asn1Bytes ofByte(byte b) {
        return fromByte(b);
    }

    public static Asn1Bytes zeroByte() {
        return fromByte((byte) 0);
    }

    /**
     * Big-endian bytes of the value with leading zero bytes dropped, at least one byte: 0x31 gives
     * 31 and 0x1234 gives 12 34, while a negative value keeps all four bytes.
     */
    public static Asn1Bytes fromInt(int value) {
        int skip = 0;
        while (skip < 3 && (value >>> (24 - 8 * skip)) == 0) {
            skip++;
        }
        byte[] out = new byte[4 - skip];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (value >>> (8 * (out.length - 1 - i)));
        }
        return new Asn1Bytes(out);
    }

    public static Asn1Bytes ofInt(int value) {
        return fromInt(value);
    }

    public static Asn1Bytes fromBigInteger(BigInteger value) {
        return new Asn1Bytes(value.toByteArray());
    }

    public static Asn1Bytes fromHex(String hex) {
        return new Asn1Bytes(HexUtil2.fromHex(hex));
    }

    public static Asn1Bytes fromHexString(String hex) {
        return fromHex(hex);
    }

    public static Asn1Bytes readFile(File file) throws IOException {
        return new Asn1Bytes(Files.readAllBytes(file.toPath()));
    }

    public static Asn1Bytes fromFile(File file) throws IOException {
        return readFile(file);
    }

    public static String toHex(byte[] bytes) {
        return HexUtil2.toHex(bytes);
    }

    public static String toHexString(byte[] bytes) {
        return HexUtil2.toHex(bytes);
    }

    public int length() {
        return this.bytes.length;
    }

    public boolean isEmpty() {
        return this.bytes.length == 0;
    }

    public byte byteAt(int index) {
        return this.bytes[index];
    }

    public byte[] toByteArray() {
        return this.bytes.clone();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public Asn1Bytes concat(Asn1Bytes other) {
        byte[] out = Arrays.copyOf(this.bytes, this.bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, out, this.bytes.length, other.bytes.length);
        return new Asn1Bytes(out);
    }

    public Asn1Bytes append(Asn1Bytes other) {
        return concat(other);
    }

    public Asn1Bytes prepend(Asn1Bytes other) {
        return other.concat(this);
    }

    public Asn1Bytes slice(int from, int to) {
        return new Asn1Bytes(Arrays.copyOfRange(this.bytes, from, to));
    }

    public Asn1Bytes sliceFrom(int from) {
        return slice(from, this.bytes.length);
    }

    /** The bytes read as an unsigned big-endian number; only the last four bytes count. */
    public int intValue() {
        int value = 0;
        for (byte b : this.bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public BigInteger toBigInteger() {
        return new BigInteger(this.bytes);
    }

    /** The bytes read as ISO-8859-1 text, one char per byte. */
    public String asString() {
        return new String(this.bytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    public Asn1Bytes clone() {
        return new Asn1Bytes(this.bytes);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Asn1Bytes && Arrays.equals(this.bytes, ((Asn1Bytes) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public String toString() {
        return HexUtil2.toHex(this.bytes);
    }
}
