/*
 * Holds the ordered scripts decoded from an outer ASN.1 SEQUENCE, with each element parsed by
 * UpdateScript.parse and scripts with unmapped phases dropped. Scripts are looked up by 1-based
 * position, described one per indented line, and re-encoded through UpdateScriptList and
 * SequenceValue on each getValue or getTag call.
 */
package app.asn1.constrain;

import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.ConstructedValue;
import app.asn1.types.SequenceValue;

import java.util.LinkedList;
import java.util.List;

public class UpdateScripts implements Asn1Element {

    public final List<UpdateScript> scripts;

    public UpdateScripts(List<UpdateScript> scripts) {
        super();
        this.scripts = new LinkedList<UpdateScript>(scripts);
    }

    public static UpdateScripts parse(Asn1Element a) {
        HexUtils.requireNonNull(a);
        ConstructedValue sequence = (SequenceValue) a;

        List<UpdateScript> scripts = new LinkedList<UpdateScript>();
        for(Asn1Element s : sequence.elements) {
            UpdateScript us = UpdateScript.parse(s);
            if (null != us) {
                scripts.add(us);
            }
        }

        return new UpdateScripts(scripts);
    }

    /**
     * Position counts only the kept scripts, not their index field: code 1 gives the first parsed
     * script, and 0 or a value above the count throws IndexOutOfBoundsException.
     */
    public UpdateScript getScript(int code) {
        // Script codes start at 1
        return this.scripts.get(code - 1);
    }

    @Override
    public ByteUtils getValue() {
        SequenceValue s = new SequenceValue(new UpdateScriptList(this));
        return s.value;
    }

    @Override
    public ByteUtils getTag() {
        SequenceValue s = new SequenceValue(new UpdateScriptList(this));
        return s.getTag();
    }

    @Override
    public String toString() {
        return describe(0);
    }

    @Override
    public String describe(int indent) {
        StringBuilder sb = new StringBuilder();
        String s = TextUtil.repeat(' ', indent);
        sb.append(s).append("UpdateScripts\n");
        for(UpdateScript us: this.scripts) {
            sb.append(us.describe(indent + 2)).append("\n");
        }
        sb.append(s).append("End of UpdateScripts");

        return sb.toString();
    }

    @Override
    public Asn1Element copy() {
        return new UpdateScripts(scripts);
    }

    @Override
    public Object clone() {
        return new UpdateScripts(scripts);
    }

    // Getters
    public static List getScripts(UpdateScripts o) {
        return o.scripts;
    }

    public UpdateScripts duplicate() {
        return new UpdateScripts(scripts);
    }
}
