/*
 * Decodes a query response into an OsuInfo record and formats it for display. parse starts at
 * offset 7 and walks tag-length-value entries up to the trailing two status-word bytes, filling
 * the matching public field for each known tag. It returns null on an overrun, an oversized array
 * value or an unknown tag. toString chains StringHelper calls to build one line per field.
 */
package app.osu.finder;

import app.text.StringHelper;
import common.util.ByteUtils;

/**
 * Class to store OSU information 
 */
public class OsuInfo 
{
	public static final byte[] EMPTY_DATA = {};

	public byte versionNumber;
	public short sequenceNumber;
	public short referenceSequence;
	public short finalSequence;
	public short previousSequence;
	public short flags;
	public byte deviceType;
	/**
	 * Fixed capacity for tag 0x86; parse copies only the received length, so a shorter value
	 * leaves the remaining bytes zero.
	 */
	public byte[] serialNumber  = new byte[24];
	public byte[] extraData1    = new byte[32];
	public byte[] extraData2    = new byte[32];
	public byte reserved;
	public short state;
	public short retryCounter;
	public byte[] extraData3    = new byte[32];
	/**
	 * Keeps 0 when the response carries no 0x8E tag.
	 */
	public short retryCounterPatch = 0;
	
	/**
	 * Method to create UAiQuery result 
	 */
	public static OsuInfo parse(byte[] responseData)
	{
		short index  = 0;
		short offset = 0;

		/* Check the received  response data to UAI query */
		for (index = 3; index < (short) ((EMPTY_DATA).length); index++)
		{
			if (EMPTY_DATA[index] != responseData[index])
			{
				return null;
			}

		}

		/* Point offset to the next byte after TAG and TAG LENGTH */
		offset = 7;
		
		// Fields whose tags are absent keep their default or initial values, zero for the numeric
		// ones.
		OsuInfo info = new OsuInfo();

		/* Values end before the trailing status word */
		int end = responseData.length - 2;

		/* Read value by value from byte array */
		while (offset < end)
		{
			byte tag    = responseData[offset++];
			// Masking makes the length unsigned, 0 to 255; without it a length byte of 0x90 would
			// become -112.
			int length  = responseData[offset++] & 0xFF;

			// Rejects a value running into the status word; for a 20-byte response, end is 18, so
			// length 1 at offset 18 gives 19 > 18 and parse returns null.
			if (offset + length > end)
			{
				return null;
			}

			switch (tag)
			{
				case (byte) 0x80: /* Version Number */
					info.versionNumber = responseData[offset];
					break;
					
				case (byte) 0x81: /* Sequence Number */
		            // Big-endian pair: bytes 0x12 0x80 give 0x1200 + 0x80 = 0x1280; masking the
		            // low byte stops 0x80 from adding -128 and yielding 0x1180.
		            info.sequenceNumber = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x82: /* Reference Sequence */
					info.referenceSequence = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x83: /* Final Sequence */
					info.finalSequence = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x84: /* Previous Sequence */
					info.previousSequence = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x87: /* Device Type */
					info.deviceType = (byte) responseData[offset];
					break;
					
				case (byte) 0x86: /* Serial Number */
					// A value longer than the 24-byte array would overflow the copy, so the whole
					// parse fails instead.
					if (length > info.serialNumber.length)
					{
						return null;
					}
					System.arraycopy(responseData, offset, info.serialNumber, 0, length);
					break;
					
				case (byte) 0x85: /* Flags */
					info.flags = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x8A: /* Reserved */
					info.reserved = (byte) responseData[offset];
					break;
					
				case (byte) 0x88: /* Extra Data 1 */
					if (length > info.extraData1.length)
					{
						return null;
					}
					System.arraycopy(responseData, offset, info.extraData1, 0, length);
					break;
					
				case (byte) 0x89: /* Extra Data 2 */
					if (length > info.extraData2.length)
					{
						return null;
					}
					System.arraycopy(responseData, offset, info.extraData2, 0, length);
					break;
					
				case (byte) 0x8B: /* State */
					info.state = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;	
					
				case (byte) 0x8D: /* Retry Counter */
					info.retryCounter = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x8C: /* Extra Data 3 */
					if (length > info.extraData3.length)
					{
						return null;
					}
					System.arraycopy(responseData, offset, info.extraData3, 0, length);
					break;
					
				case (byte) 0x8E: /* Retry Counter Patch */
					info.retryCounterPatch = (short) (( responseData[offset] << 8) + (responseData[offset + 1] & 0xFF));
					break;
					
				case (byte) 0x90: /* Certificate */
					// The value is not stored; the offset advance below passes over its bytes.
					byte val = responseData[offset];
					break;

				default:
					// Any tag not listed above aborts the whole parse with null, discarding fields
					// already decoded.
					return null;

			}

			// Moves past the value so the next loop step reads the following tag byte.
			offset += length;
		}
		
		return info;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = StringHelper.newBuilder("");

		// Each step hands the accumulated builder and one field to formatInto, then wraps the
		// result in a new builder for the next step.
		sb = StringHelper.newBuilder(StringHelper.formatInto("Version Number     : 0x%02X\n", new Object[]{Byte.valueOf(versionNumber)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("Sequence Number    : 0x%04X\n", new Object[]{Short.valueOf(sequenceNumber)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("Reference Sequence : 0x%04X\n", new Object[]{Short.valueOf(referenceSequence)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("Final Sequence     : 0x%04X\n", new Object[]{Short.valueOf(finalSequence)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("Previous Sequence  : 0x%04X\n", new Object[]{Short.valueOf(previousSequence)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("Device Type        : %d\n", new Object[]{Byte.valueOf(deviceType)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto(StringHelper.newBuilder("Serial Number      : ").append(ByteUtils.toHexString(serialNumber,0)).append("\n").toString(), new Object[0], sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("", new Object[]{Short.valueOf(flags)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("", new Object[]{Byte.valueOf(reserved)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("State              : 0x%04X\n", new Object[]{Short.valueOf(state)}, sb));
		sb = StringHelper.newBuilder(StringHelper.formatInto("RETRY COUNTER      : %d\n", new Object[]{Short.valueOf(retryCounter)}, sb));
		
		// The last field's formatted output is returned directly as the finished string.
		return StringHelper.formatInto("RETRY COUNTER Patch: %d\n", new Object[]{Short.valueOf(retryCounterPatch)}, sb);
		
	}
	
	
	
}
