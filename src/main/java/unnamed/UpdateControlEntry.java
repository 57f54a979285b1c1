/*
 * Holds one update control entry: lists of OS IDs, RSNs, CSNs and FSNs, a script index and a hash,
 * and renders them as table rows. The constructor copies the lists and clones the hash, so later
 * changes to the arguments do not reach the entry. List elements are expected to be Integer,
 * because formatList casts each one.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public class UpdateControlEntry {

	public final List<?> osIds;
	public final List<?> rsns;
	public final List<?> csns;
	public final List<?> fsns;
	public final Integer scriptIndex;
	public final Asn1Bytes hash;
	
	/**
	 * A single value prints without inner spaces, as "[v]". Several values print as "[ v1, v2 ]",
	 * and an empty list gives "[  ]". A null element prints as nothing between its commas.
	 */
	private static String formatList(List<?> list) {
		StringBuilder sb = new StringBuilder(list.size() == 1 ? "[" : "[ ");
		for(int i = 0; i < list.size(); i++) {
			Integer value = (Integer)list.get(i);
			sb.append((i > 0 ? ", " : ""));
			if (value != null) {
				sb.append(HexUtil2.toHex4(value));
			}
		}
		sb.append(list.size() == 1 ? "]" : " ]");
		return sb.toString();
	}
	
	/**
	 * UpdateControlData passes column widths computed over all entries, so rows line up under its
	 * header.
	 */
	public final String formatRow
	(
			int indent, 
			int maxOSIdsLengthBytes, 
			int maxRSNLength, 
			int maxCSNLength, 
			int maxFSNLength, 
			int maxScriptId,
			int longestHash
	)
	{
		return Strings.repeat(' ', indent) + 
				HexUtil2.leftPad(formatList(osIds), maxOSIdsLengthBytes) + " | " + 
				HexUtil2.leftPad(formatList(rsns), maxRSNLength) + " | " + 
				HexUtil2.leftPad(formatList(csns), maxCSNLength) + " | " +
				HexUtil2.leftPad(formatList(fsns), maxFSNLength) + " | " + 
				HexUtil2.leftPad(Integer.toString(scriptIndex),  maxScriptId) + " | " + 
				HexUtil2.leftPad(hash.toString(), longestHash)
		;
	}
	
	public final String formatHeader(int indent) 
	{
		// Allows 6 characters per list value, the same per-value estimate UpdateControlData uses.
		// The hash header is as wide as the hash string.
		String osIdHdr = HexUtil2.center("OS ID", 6*osIds.size());
		String rsnHdr = HexUtil2.center("RSN", 6*rsns.size());
		String csnHdr = HexUtil2.center("CSN", 6*csns.size());
		String fsnHdr = HexUtil2.center("FSN", 6*fsns.size());
		// The script index column is never narrower than "SCRIPT INDEX", which is 12 characters.
		int runScIdColLen = Integer.toString(scriptIndex).length(); if (runScIdColLen < "SCRIPT INDEX".length()) { runScIdColLen = "SCRIPT INDEX".length(); }
		String runScIdHdr = HexUtil2.center("SCRIPT INDEX", runScIdColLen);
		String hashHdr = HexUtil2.center ("HASH", hash.toString().length());
		
		return Strings.repeat(' ', indent) +
				String.format("%s | %s | %s | %s | %s | %s\n", osIdHdr, rsnHdr, csnHdr, fsnHdr, runScIdHdr, hashHdr) +
				formatRow(indent, 0, 0, 0, 0, 0, 0);
	}
	
	public final String toString() {
		return formatHeader(0);
	}
	
	public UpdateControlEntry
	(
			List<?> osIds, 
			List<?> rsnNos, 
			List<?> csnNos, 
			List<?> fsnNos, 
			Integer scriptIndex, 
			Asn1Bytes hash
	)
	{
		int flag = HexUtil2.ZERO;
		this.osIds = new LinkedList<Object>(osIds);
		this.rsns = new LinkedList<Object>(rsnNos);
		this.csns = new LinkedList<Object>(csnNos);
		this.fsns = new LinkedList<Object>(fsnNos);
		
		this.scriptIndex = scriptIndex;
		this.hash = hash.clone();
	}
}
