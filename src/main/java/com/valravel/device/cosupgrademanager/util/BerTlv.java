package com.valravel.device.cosupgrademanager.util;

import java.util.Arrays;

/**
 * One BER-TLV element read from a byte array: multi-byte tags (first byte xF, then bytes with
 * bit 8 set) and short or long form lengths (81 xx, 82 xx xx, 83 xx xx xx).
 */
public class BerTlv {

	private final int _tag;
	private final int _valueIndex;
	private final int _valueLength;
	private final byte[] _value;

	private BerTlv(int tag, int valueIndex, int valueLength, byte[] value) {
		_tag = tag;
		_valueIndex = valueIndex;
		_valueLength = valueLength;
		_value = value;
	}

	/** Decode the element that starts at index in data.
	 * @param data the encoded bytes
	 * @param index offset of the tag
	 * @return the element, its value index being an offset into data
	 */
	public static BerTlv decode(byte[] data, int index) {
		int i = index;
		int tag = data[i++] & 0xFF;
		if ((tag & 0x1F) == 0x1F) {
			int b;
			do {
				b = data[i++] & 0xFF;
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		int length = data[i++] & 0xFF;
		if (length > 0x80) {
			int count = length & 0x7F;
			length = 0;
			for (int n = 0; n < count; n++) {
				length = (length << 8) | (data[i++] & 0xFF);
			}
		}
		return new BerTlv(tag, i, length, Arrays.copyOfRange(data, i, i + length));
	}

	public int getTag() {
		return _tag;
	}

	public int getValueIndex() {
		return _valueIndex;
	}

	public int getValueLength() {
		return _valueLength;
	}

	public byte[] getValue() {
		return _value;
	}
}
