package com.welrotec.handsetdev.hdlib.tlv;

import com.welrotec.handsetdev.hdlib.convertor.DatatypeConverter;

/**
 * Basic TLV parser
 */
public class TLVParser {
    private byte[] _tlvByteArray = null;
    private DatatypeConverter _datatypeConverter = new DatatypeConverter();

    /**
     * TLV parser constructor
     * @param tlv A TLV value (in hexa string format)
     */
    public TLVParser(String tlv) {
        // A null input leaves the buffer null, so getTLV returns null; an odd-length or non-hex
        // string throws IllegalArgumentException here.
        if (tlv != null) {
            _tlvByteArray = DatatypeConverter.parseHexBinary(tlv);
        }
    }

    /**
     * Extract TLV from source
     * @param tag Value between 0x0000-0xFFFF
     * @return A valid TLV if exists
     * @return A null if TLV not found or unavailable (for an empty string as input)
     * @throws InvalidTLVException Cannot parse extracted TLV
     */
    public TLV getTLV(int tag) throws InvalidTLVException {
        TLV tlv = null;
        /* TLV buffer not empty => Extract TLV */
        if (_tlvByteArray != null && _tlvByteArray.length > 0) {
            /* Browse TL by TL until found or error detection */
            int index = 0;
            while (index < _tlvByteArray.length) {
                /* Read TLV tag */
                int currentTLVTag = _tlvByteArray[index] & 0xFF;
                // A zero tag byte ends the scan, so tags after it are never reached and the result
                // is null.
                if (currentTLVTag == 0) {
                    break;
                } else {
                    index++;
                }
                // Tag byte 0xFF introduces a two-byte tag: 0xFF followed by 0x20 gives tag 0xFF20.
                if (currentTLVTag == 0xFF) {
                    if (index >= _tlvByteArray.length) {
                        throw new InvalidTLVException("Unable to parse TLV (tag part)");
                    }
                    /* Generate TL tag value */
                    currentTLVTag = (0xFF << 8) & (currentTLVTag << 8) | _tlvByteArray[index] & 0xFF;
                    index++;
                }

                /* Missing length */
                if (index >= _tlvByteArray.length) {
                    throw new InvalidTLVException("Unable to parse TLV (length part)");
                }

                /* Read TLV data length */
                int currentTLVLength = 0xFF & _tlvByteArray[index];
                // The length is one unsigned byte, so a single value holds at most 255 bytes.
                index++;

                /* Check data buffer length */
                if ((index + currentTLVLength) > _tlvByteArray.length) {
                    throw new InvalidTLVException("Unable to parse TLV (length part)");
                }

                /* Found tag => Extract TLV data */
                if (tag == currentTLVTag) {
                    byte[] currentTLVData = null;
                    /* Extract TLV data */
                    if (currentTLVLength > 0) {
                        currentTLVData = new byte[currentTLVLength];
                        System.arraycopy(_tlvByteArray, index, currentTLVData, 0, currentTLVLength);
                    }

                    /* Create TLV */
                    tlv = new TLV(currentTLVTag, currentTLVData);
                    break;

                } else { /* Not found => Skip TLV */
                    // Skip the value to land on the next tag byte.
                    index += currentTLVLength;
                }
            }
        }
        return tlv;
    }
}
