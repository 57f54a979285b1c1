package app.tlv;

public class TlvEntry {
    public byte[] value = null;

    public TlvEntry(int tagNumber, final byte[] value) {
        this.value = value;
    }

    /**
     * A zero-length entry is built with a null value and reports length 0.
     */
    public int getLength() {
        return value != null ? value.length : 0;
    }
}
