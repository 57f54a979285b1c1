/*
 * Holds one update script as an ordered list of hex APDU strings with a stage, a name and a
 * sequence number, and presents it as an Asn1Node. Encoding and tag come from a fresh Asn1Sequence
 * built over the script on every call, so nothing is cached. formatHeader summarises the script on
 * one line. For image or flight stages it also appends the SHA-256 of the first APDU whose
 * instruction bytes match that stage.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A single update script with its sequence number, stage, name and list of
 * hex-encoded APDUs.
 * 
 * @see UpdateScripts container
 * */
public final class UpdateScript implements Asn1Node {

	public final int sequence;
	public final Stage stage;
	public final String name;
	public final List apdus;

	public UpdateScript(Stage stage, String name, int sequence, List apdus) {
		this.stage = stage;
		this.sequence = sequence;
		this.name = name;
		// Copies the caller's list, so later changes to it do not reach this script; clone relies
		// on this to give each copy its own list.
		this.apdus = new LinkedList(apdus);
	}

	private final Asn1Sequence newView() {
		return new Asn1Sequence(new ScriptEntryList(this));
	}

	@Override
	public final UpdateScript clone() {
		return new UpdateScript(stage, name, sequence, apdus);
	}

	@Override
	public Asn1Bytes getEncoding() {
		return newView().getEncoding();
	}

	@Override
	public Asn1Bytes getTag() {
		return newView().tag;
	}

	@Override
	public Asn1Node copy() {
		return clone();
	}

	@Override
	public String formatHeader(int indent) {
		String indentStr = Strings.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		Set allHashesFrom = new HashSet();
		allHashesFrom.add(Stage.IMAGE);
		allHashesFrom.add(Stage.IMAGE_NO_RESET);

		Set d601 = new HashSet();
		d601.add("D601");

		Set postPreFlightRelevantStages = new HashSet();
		postPreFlightRelevantStages.add(Stage.PREFLIGHT);
		postPreFlightRelevantStages.add(Stage.POSTFLIGHT);

		Set aac = new HashSet();
		aac.add("AAC0");
		aac.add("AAC1");

		List apdus = this.apdus;

		// hash of the first APDU whose command bytes mark it as signed for this stage
		String tail = "";
crucialForDfu: for (final Iterator iterator = apdus.iterator(); iterator
				.hasNext();) {
			String script = (String) iterator.next();
			final Stage stage = this.stage;
			// Characters 2 to 6 are the second and third command bytes, so an APDU shorter than
			// three bytes throws StringIndexOutOfBoundsException. IMAGE and IMAGE_NO_RESET look
			// for D601, PREFLIGHT and POSTFLIGHT look for AAC0 or AAC1, and any other stage leaves
			// tail empty.
			if (allHashesFrom.contains(stage)) {
				if (d601.contains(script.substring(2, 6).toUpperCase())) {
					tail = " (calculated hash of 1st signed APDU: "
							+ Asn1Bytes.fromHexString(HexUtil2.sha256Hex(Asn1Bytes.fromHexString(script).toBytes())) + ")";
					break crucialForDfu;
				}
			}
			if (postPreFlightRelevantStages.contains(stage)) {
				if (aac.contains(script.substring(2, 6).toUpperCase())) {
					tail = " (calculated hash of 1st signed APDU: "
							+ Asn1Bytes.fromHexString(HexUtil2.sha256Hex(Asn1Bytes.fromHexString(script).toBytes())) + ")";
					break crucialForDfu;
				}
			}
		}

		int totalScriptLen = 0;
		for (final Iterator iterator = apdus.iterator(); iterator.hasNext();) {
			String script = (String) iterator.next();
			// Each byte is two hex characters: "00A4040000" has 10 characters and counts as 5
			// bytes.
			totalScriptLen += (script.length() >> 1);
		}
		return sb.append(indentStr).append("UpdateScript [")
				.append(this.sequence).append(", ").append(this.stage)
				.append(", ").append(this.name).append(", ")
				.append(apdus.size()).append(" APDUs / ")
				.append((totalScriptLen)).append(" bytes]").append(tail)
				.toString();
	}

	@Override
	public final String toString() {
		return formatHeader(0);
	}
}
