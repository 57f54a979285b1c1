/*
 * Wraps a byte array as a TLV value; getLength reports 0 for a null value.
 */
package com.welrotec.handsetdev.hdlib.tlv;

public class TLV {
    public byte[] value = null;

    public TLV(int tagNumber, final byte[] value) {
        this.value = value;
    }

    public int getLength() {
        return value != null ? value.length : 0;
    }

    public byte[] getValue() {
        return value;
    }
}
