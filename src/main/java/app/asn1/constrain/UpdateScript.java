/*
 * Models one update script decoded from an ASN.1 SEQUENCE: a phase, a label, an index and an
 * ordered list of APDUs kept as uppercase hex strings. parse turns decoded ASN.1 into an instance
 * and returns null for phases it does not map, which the caller drops. The instance then finds
 * specific commands by position and gives a one-line summary. Encoding back to ASN.1 goes through
 * a SequenceValue built fresh on every getValue or getTag call.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.apdu.ScriptPhase;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.AbstractStringValue;
import app.asn1.types.Asn1Element;
import app.asn1.types.ConstructedValue;
import app.asn1.types.IntegerValue;
import app.asn1.types.SequenceValue;
import app.text.StringHelper;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class UpdateScript implements Asn1Element {
    public final ScriptPhase phase;
    /**
     * Not final, unlike phase and label, so the position can be reassigned after construction.
     */
    public int index;
    public final String label;
    /**
     * Public and mutable; the constructor copies the caller's list, but getApdus hands out this
     * live list.
     */
    public List<String> apdus;

    /**
     * Expects a SequenceValue whose elements are, in order, the phase integer, a string label, an
     * integer index and a sequence of APDU elements; another element type fails with
     * ClassCastException and a shorter sequence with an index error.
     */
    public static UpdateScript parse(Asn1Element asn) {
        HexUtils.requireNonNull(asn);
        ConstructedValue sequence = (SequenceValue) asn;

        // The phase is read first, so when a phase is not mapped the other elements are never
        // inspected.
        Asn1Element phaseElement = sequence.elements.get(0);
        ScriptPhase phase;
        switch (phaseElement.getValue().toInt()) {
            case 0:
                phase = ScriptPhase.PREFLIGHT;
                break;
            case 1:
                phase = ScriptPhase.IMAGE;
                break;
            case 2:
                phase = ScriptPhase.POSTFLIGHT;
                break;
            default:
                phase = ScriptPhase.IGNORE;
        }
        // Phase codes outside 0 to 2 yield null rather than an exception, and UpdateScripts.parse
        // skips such nulls.
        if (phase.equals(ScriptPhase.IGNORE)) {
            return null;
        }
        AbstractStringValue labelValue = (AbstractStringValue) sequence.elements.get(1);
        String l = labelValue.getStringValue();
        
        IntegerValue i = (IntegerValue) sequence.elements.get(2);
        int index = i.value.toInt();

        List<String> apduHex = new LinkedList<String>();
        SequenceValue apduList = (SequenceValue) sequence.elements.get(3);
        for(Asn1Element el : apduList.elements) {
            // Each APDU's raw bytes become uppercase hex, e.g. bytes 80 EA 02 00 become
            // "80EA0200", which is the form the prefixes in findCommandIndex are written in.
            String apdu = HexUtils.toHexBytes(el.getValue().toBytes());
            apduHex.add(apdu);
        }

        return new UpdateScript(phase, l, index, apduHex);
    }

    public UpdateScript(ScriptPhase phase, String label, int index, List<String> apdus) {
        super();
        this.phase = phase;
        this.index = index;
        this.label = label;
        this.apdus = new LinkedList<String>(apdus);
    }

    /**
     * Returns the position of the first APDU whose hex starts with the prefix for the given
     * command code, or -1 when none matches, and throws CommandException for codes other than 1
     * and 2. For example, with APDUs ["00A40400", "80EA0201"] and command 1 the result is 1.
     * Matching is a case-sensitive startsWith, so lowercase hex passed to the constructor never
     * matches.
     */
    public int findCommandIndex(int command) throws CommandException {
        // Look for command code in apdu
        String matcher = "";
        if (1 == command) {
            matcher = "80EA02";
        } else if (2 == command) {
            matcher = "80EA03";
        } else {
            throw new CommandException("Unsupported command type");
        }

        int apduIndex = 0;
        int foundIndex = -1;
        for(String apdu: apdus) {
            if (apdu.startsWith(matcher)) {
                foundIndex = apduIndex;
                break;
            }
            apduIndex += 1;
        }

        return foundIndex;
    }

    @Override
    public ByteUtils getValue() {
        SequenceValue s = new SequenceValue(new ControlSequence(this));
        return s.value;
    }

    @Override
    public ByteUtils getTag() {
        SequenceValue s = new SequenceValue(new ControlSequence(this));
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
        String suffix = "";

        Set<ScriptPhase> imagePhases = new HashSet<ScriptPhase>();
        imagePhases.add(ScriptPhase.IMAGE);
        Set<String> imageCommands = new HashSet<String>();
        imageCommands.add("D601");
        Set<ScriptPhase> signedPhases = new HashSet<ScriptPhase>();
        signedPhases.add(ScriptPhase.PREFLIGHT);
        signedPhases.add(ScriptPhase.POSTFLIGHT);
        Set<String> signedCommands = new HashSet<String>();
        signedCommands.add("AAC0");
        signedCommands.add("AAC1");

        // Finds the first APDU whose hex characters 2 to 5, its second and third bytes, match the
        // command set for this phase. Every APDU examined must hold at least six hex characters or
        // substring throws. Only that first match is hashed with SHA-256 and shown in the suffix,
        // and with no match the suffix stays empty.
        for(String apdu: apdus) {
            if (imagePhases.contains(this.phase) && imageCommands.contains(apdu.substring(2,6).toUpperCase()) ||
                signedPhases.contains(this.phase) && signedCommands.contains(apdu.substring(2,6).toUpperCase())) {
                byte[] firstApduBytes = ByteUtils.fromHex(apdu).toBytes();
                byte[] firstApduHash = HexUtils.sha256(firstApduBytes);
                ByteUtils firstApduHexHash = ByteUtils.fromHex(HexUtils.toHexBytes(firstApduHash));
                suffix = StringHelper.newBuilder(" (calculated hash of 1st signed APDU: ").append(firstApduHexHash).append(")").toString();
                break;
            }
        }

        sb.append(s).append("UpdateScript [").append(this.index).append(", ").append(this.phase).append(", ").append(this.label).append(", ").append(this.apdus.size()).append(" APDUs / ");
        int len = 0;

        // Byte count is half the hex length, e.g. "80EA0200" adds 4; integer division drops a
        // trailing odd character.
        for(String apdu: apdus) {
            len += apdu.length() / 2;
        }
        sb.append(len).append(" bytes").append("]").append(suffix);

        return sb.toString();
    }

    @Override
    public Asn1Element copy() {
        return new UpdateScript(phase, label, index, apdus);
    }

    @Override
    public Object clone() {
        return new UpdateScript(phase, label, index, apdus);
    }

    // getters
    public static ScriptPhase getPhase(UpdateScript o) {
        return o.phase;
    }

    public static String getLabel(UpdateScript o) {
        return o.label;
    }

    public static int getIndex(UpdateScript o) {
        return o.index;
    }

    /**
     * Returns the live list, so changes made through it alter this script's APDUs and its summary.
     */
    public static List getApdus(UpdateScript o) {
        return o.apdus;
    }
}
