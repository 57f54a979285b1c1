/*
 * Holds the four id lists, a script index and a hash for one update control record, and lays them
 * out as a row of a text table. formatRow renders each list with formatList as bracketed
 * four-digit hex values and right-aligns each cell, through padLeft, to a width set by the caller,
 * with " | " between cells. describe and toString size a header from this one record and then call
 * formatRow with every width at zero. UpdateControlData.describe calls formatRow directly with
 * widths shared by all its records.
 */
package app.asn1.constrain;

import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.text.StringHelper;

import java.util.LinkedList;
import java.util.List;

public class UpdateControlRecord {
	/**
	 * The constructor replaces these with its own LinkedList copies; the fields stay public and
	 * can be reassigned.
	 */
	public List<Integer> osIds;
	public List<Integer> rsns;
	public List<Integer> csns;
	public List<Integer> fsns;
	public Integer scriptIndex;
	public ByteUtils hash;

	public String describe(int indent) {
		// Allows six characters per id (four hex digits plus ", "), so three ids give a width of
		// 18.
		int osIdLength = osIds.size() * 6;
		int rsnLength = rsns.size() * 6;
		int csnLength = csns.size() * 6;
		int fsnLength = fsns.size() * 6;
		// The script index column is never narrower than 12, the length of "SCRIPT INDEX".
		int scriptIndexLength = Integer.toString(scriptIndex).length();
		int hashLength = hash.toString().length();
		String headerFormat = "%s | %s | %s | %s | %s | %s\n";
		String header = String.format(headerFormat,
				HexUtils.padCenter("OS ID", osIdLength, " "),
				HexUtils.padCenter("RSN", rsnLength, " "),
				HexUtils.padCenter("CSN", csnLength, " "),
				HexUtils.padCenter("FSN", fsnLength, " "),
				HexUtils.padCenter("SCRIPT INDEX", scriptIndexLength < 12 ? 12 : scriptIndexLength, " "),
				HexUtils.padCenter("HASH", hashLength, " "));

		// The row after the header is formatted with all widths at zero.
		return StringHelper.newBuilder(TextUtil.repeat(' ', indent))
				.append(header)
				.append(formatRow(indent, 0, 0, 0, 0, 0, 0))
				.toString();
	}

	@Override
	public String toString() {
		int osIdLength = osIds.size() * 6;
		int rsnLength = rsns.size() * 6;
		int csnLength = csns.size() * 6;
		int fsnLength = fsns.size() * 6;
		int scriptIndexLength = Integer.toString(scriptIndex).length();
		int hashLength = hash.toString().length();
		String headerFormat = "%s | %s | %s | %s | %s | %s\n";
		String header = String.format(headerFormat,
				HexUtils.padCenter("OS ID", osIdLength, " "),
				HexUtils.padCenter("RSN", rsnLength, " "),
				HexUtils.padCenter("CSN", csnLength, " "),
				HexUtils.padCenter("FSN", fsnLength, " "),
				HexUtils.padCenter("SCRIPT INDEX", scriptIndexLength < 12 ? 12 : scriptIndexLength, " "),
				HexUtils.padCenter("HASH", hashLength, " "));

		return StringHelper.newBuilder(TextUtil.repeat(' ', 0))
				.append(header)
				.append(formatRow(0, 0, 0, 0, 0, 0, 0))
				.toString();
	}

	/**
	 * Each width is a minimum for its cell. The indent spaces come before the first cell, and no
	 * line break is added.
	 */
	public String formatRow(int indent, int osIdLength, int rsnLength, int csnLength, int fsnLength, int scriptIndexLength, int hashLength) {
		return StringHelper.newBuilder(TextUtil.repeat(' ', indent))
				.append(HexUtils.padLeft(formatList(osIds), osIdLength))
				.append(" | ")
				.append(HexUtils.padLeft(formatList(rsns), rsnLength))
				.append(" | ")
				.append(HexUtils.padLeft(formatList(csns), csnLength))
				.append(" | ")
				.append(HexUtils.padLeft(formatList(fsns), fsnLength))
				.append(" | ")
				.append(HexUtils.padLeft(Integer.toString(scriptIndex), scriptIndexLength))
				.append(" | ")
				.append(HexUtils.padLeft(hash.toString(), hashLength))
				.toString();
	}

	/**
	 * All six arguments must be non-null. The lists are copied and the hash cloned, so later
	 * changes by the caller do not reach this record.
	 */
	public UpdateControlRecord(List<Integer> osIds, List<Integer> rsns, List<Integer> csns, List<Integer> fsns, Integer scriptIndex, ByteUtils hash) {
		HexUtils.requireNonNull(osIds);
		HexUtils.requireNonNull(rsns);
		HexUtils.requireNonNull(csns);
		HexUtils.requireNonNull(fsns);
		HexUtils.requireNonNull(scriptIndex);
		HexUtils.requireNonNull(hash);
		this.osIds = new LinkedList<>(osIds);
		this.rsns = new LinkedList<>(rsns);
		this.csns = new LinkedList<>(csns);
		this.fsns = new LinkedList<>(fsns);
		this.scriptIndex = scriptIndex;
		this.hash = hash.clone();
	}

	/**
	 * A null list gives an empty string; an empty list gives "[  ]".
	 */
	public static String formatList(List<Integer> ids) {
		if (ids == null) return "";
		// A single id has no inner spaces, as in "[0012]". Any other count is written with spaces,
		// as in "[ 0001, 0002 ]".
		StringBuilder stringBuilder = new StringBuilder(ids.size() == 1 ? "[" : "[ ");

		for (int i = 0; i < ids.size(); i++) {
			Integer id = ids.get(i);
			if (i > 0) stringBuilder.append(", ");
			// A null entry leaves an empty slot between its separators.
			if (id != null) stringBuilder.append(HexUtils.toHexPadded(id, 4));
		}

		stringBuilder.append(ids.size() == 1 ? "]" : " ]");
		return stringBuilder.toString();
	}
}
