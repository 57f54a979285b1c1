/*
 * Splits a script byte array into a sequence of APDU strings, each carrying at most 640 data
 * bytes. split drives a single ApduChunker instance, overwriting its chunk index, more-follows
 * flag, length and data for each segment and formatting it at once. Afterwards the instance holds
 * only the last chunk. Output is either plain hex APDUs or JCSH /send lines with an expected
 * status word.
 */
package app.apdu;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ApduChunker {
    public byte classByte;
    public byte instructionByte;
    public byte chunkIndex;
    public byte moreFollows;
    public String lengthHex;
    public byte[] data;
    public byte trailerHigh;
    public byte trailerLow;

    public enum outputSyntax {
        APDU,
        JCSH
    }

    public static List<String> split(byte[] script, outputSyntax out, byte instruction) throws ScriptException {
        HexUtils.requireNonNull(script);
        Integer chunkLimit = 640;
        HexUtils.requireNonNull(script);
        if (null == chunkLimit) {
            chunkLimit = 640;
        }

        ApduChunker chunker;
        // Only two instruction values are accepted, both with class byte A1. Any other value
        // throws ScriptException before a chunk is built.
        if (instruction == -86) {
            chunker = new ApduChunker((byte) -95, (byte) -86);
        } else if (instruction == -69) {
            chunker = new ApduChunker((byte) -95, (byte) -69);
        } else {
            throw new ScriptException("Only applies to UAI CCI and JCI");
        }
        List<String> previews = new LinkedList<String>();
        byte chunk = 0;
        int start = 0;
        int length = chunkLimit;
        int more = 1;
        while (more == 1) { 
            // The last chunk is whichever segment reaches or passes the end. A 1500-byte script
            // gives 640, 640 and 220 bytes with more-follows 1, 1, 0, while exactly 1280 bytes
            // gives two chunks with the second marked last. An empty script yields one chunk with
            // length 00 and no data.
            if (start + length >= script.length) {
                length = script.length - start;
                more = 0;
            }
            // The chunk index is a byte, so after 256 chunks it wraps back to 00.
            byte nextChunk = (byte) (chunk + 1);
            chunker.chunkIndex = chunk;
            chunker.moreFollows = (byte) more;
            int end = start + length;
            byte[] segment = Arrays.copyOfRange(script, start, end);

            HexUtils.requireNonNull(segment);

            // Formulate the length, this depends on size
            String lengthHex = Integer.toHexString(segment.length);
            byte[] chunkLengthBytes;
            // Segments up to 255 bytes get a one-byte length; longer ones get three bytes, e.g.
            // 640 is 0x280, whose BigInteger bytes 02 80 are right-aligned into 00 02 80.
            if (lengthHex.length() <= 2) {
                chunkLengthBytes = new byte[1];
                chunkLengthBytes[0] = HexUtils.parseHexInt(lengthHex).byteValue();
            } else {
                // Longer lengths are right-aligned in three bytes
                chunkLengthBytes = new byte[3];
                BigInteger chunkLengthInt = BigInteger.valueOf(HexUtils.parseHexInt(lengthHex).intValue());
                byte[] chunkLength = chunkLengthInt.toByteArray();
                System.arraycopy(chunkLength, 0, chunkLengthBytes, chunkLengthBytes.length - chunkLength.length, chunkLength.length);
            }

            String formattedLength = HexUtils.toHexBytes(chunkLengthBytes);
            chunker.lengthHex = formattedLength;
            chunker.data = segment;
            // -112 and 0 format as 90 00, the status word that only JCSH output appends.
            chunker.trailerHigh = (byte) (-112);
            chunker.trailerLow = (byte) 0;
            String formatted = chunker.format(out);
            // Add to list for return
            previews.add(formatted);

            // loop control
            chunk = nextChunk;
            start = end;
        }
        return previews;
    }

    public ApduChunker(byte classByte, byte instructionByte) {
        super();
        this.classByte = classByte;
        this.instructionByte = instructionByte;
    }

    public String format(outputSyntax out) {
        StringBuilder sb = new StringBuilder();

        String c = HexUtils.toHexByte(classByte);
        String i = HexUtils.toHexByte(instructionByte);
        String chunk = HexUtils.toHexByte(chunkIndex);
        String more = HexUtils.toHexByte(moreFollows);
        String d = HexUtils.toHexBytes(data);

        // JCSH output is wrapped as a /send command with the expected status word
        if (out == outputSyntax.JCSH) {
            sb.append("/send ");
        }

        sb.append(c).append(i).append(chunk).append(more).append(lengthHex).append(d);
        if (out == outputSyntax.JCSH) {
            sb.append(" ").append(HexUtils.toHexByte(trailerHigh)).append(HexUtils.toHexByte(trailerLow));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return format(outputSyntax.JCSH);
    }
}
