/*
 * Looks up a tag in TLV data supplied as hex. The constructor decodes the hex through the
 * validator kept in error; null input leaves data null, and find then returns null.
 */
package app.tlv;

import app.hex.HexValidator;

public class TlvParser {
    public byte[] data = null;

    public HexValidator error;

    public TlvParser(final String tlvHex) {
        error = new HexValidator();
        if (tlvHex != null)
            data = error.validateAndDecode(tlvHex);
    }

    /**
     * Scans from the start and returns the first record whose tag equals tagId. It returns null
     * when none matches or a 0x00 tag ends the scan. A leading 0xFF makes a two-byte tag, and the
     * length is one byte. Example: FF 01 00 gives find(0xFF01) an entry with a null value.
     * Truncated data throws TlvException.
     */
    public TlvEntry find(int tagId) throws TlvException {
        TlvEntry result = null;

        int p = 0;

        if ((this.data == null) || (this.data.length <= 0)) {
            return null;
        }

        while (p < this.data.length) {
            int tag = 0x00ff & this.data[p];
            if (tag == 0x00) {// quick exit
                break;
            }
            p++;

            if (tag == 0x00ff) { // double tag representation
                if (p >= this.data.length) {
                    throw new TlvException("Unable to parse TLV (tag part)");
                }
                tag = ((tag << 8) & 0x0000ff00) | (0x000000ff & this.data[p]);
                p++;
            }

            int len = 0;
            if (p >= this.data.length) {
                throw new TlvException("Unable to parse TLV (length part)");
            }
            len = 0x000000ff & this.data[p];
            p++;

            // TODO se la lunghezza è maggiore di 127 byte ?
            if ((p + len) > this.data.length) {
                throw new TlvException("Unable to parse TLV (length part)");
            }
            if (tag != tagId) {
                p += len;
                continue;
            }
            byte[] value = null;
            if (len > 0) {
                value = new byte[len];
                System.arraycopy(this.data, p, value, 0, len);
            }
            result = new TlvEntry(tag, value);
            break;
        } // while(..)

        return result;
    }
}
