/*
 * Represents an ASN.1 element with tag 0x18 and parses its text into a Date when constructed. The
 * constructor reads the bytes through asString with the pattern yyyyMMddHHmmss followed by a
 * literal Z and stores the result in date. dump formats date back with the same pattern. Text that
 * does not parse makes construction fail with a WrappedRuntimeException, and copy and clone parse
 * the stored bytes again.
 */
package app.asn1.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.util.ByteUtils;
import app.util.TextUtil;

public final class GeneralizedTimeValue extends AbstractTimeValue {
    /**
     * Set by the constructor and read by dump.
     */
    public Date date;

    public static final ByteUtils TAG = ByteUtils.fromInt(0x18);

    /**
     * Returns a printable representation of this element.
     * @param level number of prefix spaces
     */

    @Override
	public String dump(int level) {
        StringBuilder ret = new StringBuilder(TextUtil.repeat(' ', level));

        ret.append("GENERALIZED TIME (len="+value.bytes.length+") [");
        // The Z is a quoted literal, not a zone field. Parsing and formatting both use UTC,
        // so the printed text matches the parsed text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ret.append(sdf.format(date));
        ret.append("]");

        return ret.toString();
    }

    public GeneralizedTimeValue(ByteUtils value) {
        super(TAG, value);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. parse(String) also ignores any text after the matched pattern.
            date = sdf.parse(value.asString());
        } catch (ParseException e) {
            throw new WrappedRuntimeException("Date parse error", e);
        }
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Asn1Element copy() {
        return new GeneralizedTimeValue(value);
    }

    /**
     * Return a copy of this element
     * @return copy of this element
     */
    @Override
	public Object clone() {
        return new GeneralizedTimeValue(value);
    }

}
