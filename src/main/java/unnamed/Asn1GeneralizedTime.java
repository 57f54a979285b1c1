/*
 * Holds a GeneralizedTime element (tag 24) and parses its text once, at construction, into a Date
 * that the header formats back out with the same pattern.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Asn1GeneralizedTime extends Asn1TimeBase {
    public static final Asn1Bytes GENERALIZED_TIME_TAG = Asn1Bytes.fromInt(24);
    private Date time;

    public Asn1GeneralizedTime(Asn1Bytes value) {
        super(GENERALIZED_TIME_TAG, value);

        try {
            // The pattern matches Z as a literal character, so the text is read in the JVM default
            // time zone. parse(String) accepts a valid prefix and ignores any trailing text, and a
            // ParseException is rethrown as an Asn1Exception.
            this.time = (new SimpleDateFormat("yyyyMMddHHmmss'Z'")).parse(value.asString());
        } catch (ParseException e) {
            throw new Asn1Exception(e, null);
        }
    }

    public final Object clone() {
        return this.duplicate();
    }

    public final Asn1Node copy() {
        return this.duplicate();
    }

    public final String formatHeader(int indent) {
        return Strings.repeat(' ', indent) + "GENERALIZED TIME (len=" + this.value.length() + ") [" + (new SimpleDateFormat("yyyyMMddHHmmss'Z'")).format(this.time) + "]";
    }

    public final Asn1GeneralizedTime duplicate() {
        return new Asn1GeneralizedTime(this.value);
    }
}
