/*
 * Holds the list of update control entries and encodes them as a SEQUENCE through
 * ControlEntryList. formatHeader makes one pass to size the table columns and a second to print
 * the rows. It then sums encoded entry sizes per RSN to report the total and the largest per-RSN
 * size. Rows and sizes cast each entry to EncodedUpdateControlEntry, so a plain UpdateControlEntry
 * in the list throws ClassCastException there.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpdateControlData implements Asn1Node {

	public final List<UpdateControlEntry> entries;
	
	/**
	 * A fresh list is built from the current entries on every call.
	 */
	private final Asn1Sequence toSequence() {
		return new Asn1Sequence(new ControlEntryList(this));
	}
	
	@Override
	public final UpdateControlData clone() {
		// Copies the list but shares the entry objects themselves.
		return new UpdateControlData(entries);
	}

	@Override
	public final Asn1Bytes getEncoding() {
		return toSequence().getEncoding();
	}

	@Override
	public final Asn1Bytes getTag() {
		return toSequence().value;
	}
	
	@Override
	public final Asn1Node copy() {
		return clone();
	}
		
	@Override
	public final String formatHeader(int indent) {
		List<UpdateControlEntry> list = this.entries;

		// The first pass records the widest list sizes, the largest script index and the longest
		// hash string.
		int maxLingthOSId = 0, maxRSN = 0, maxCSN = 0, maxFSN = 0, maxIndexerId = 0, longestHashLength = 0;		
		for(UpdateControlEntry e : list) {
			List<?> osIds = e.osIds, rsnNos = e.rsns, csnNos = e.csns, fsnNos = e.fsns;
			Integer pi = e.scriptIndex;
			Asn1Bytes hash = e.hash;
			if (osIds.size() > maxLingthOSId) maxLingthOSId = osIds.size();
			if (rsnNos.size() > maxRSN) maxRSN = rsnNos.size();
			if (csnNos.size() > maxCSN) maxCSN = csnNos.size();
			if (fsnNos.size() > maxFSN) maxFSN = fsnNos.size();
			// Unboxing throws NullPointerException on a null script index.
			if (pi > maxIndexerId) { maxIndexerId = pi; }
			if (hash.toString().length() > longestHashLength) { longestHashLength = hash.toString().length(); }
		}
			
		// Allows 6 characters per value, plus 2 for the spaces inside the brackets when a list has
		// several values. For example, 3 values give 3*6+2 = 20 characters.
		maxLingthOSId = maxLingthOSId * 6 + (maxLingthOSId > 1 ? 2 : 0);
		maxRSN = maxRSN * 6 + (maxRSN > 1 ? 2 : 0);
		maxCSN = maxCSN * 6 + (maxCSN > 1 ? 2 : 0);
		maxFSN = maxFSN * 6 + (maxFSN > 1 ? 2 : 0);
		// The column is as wide as the largest index's digits, and at least 12 characters.
		int maxScriptIndex = Math.max(("" + maxIndexerId).length(), "SCRIPT INDEX".length());
		int maxHashLength = Math.max(longestHashLength, "HASH".length());
		
		int totalRowWidth = maxLingthOSId + maxRSN + maxCSN + maxFSN + maxScriptIndex + maxHashLength;
		
		StringBuilder builder = new StringBuilder();
		String pre = Strings.repeat(' ', indent), pre2 = Strings.repeat(' ', indent + 2);
		
		builder.append(pre);
		builder.append("UpdateControlData (values in hex)\n");
		builder.append(pre2).append(HexUtil2.center("OS ID", maxLingthOSId));
		builder.append(" | ").append(HexUtil2.center("RSN", maxRSN));
		builder.append(" | ").append(HexUtil2.center("CSN", maxCSN));
		builder.append(" | ").append(HexUtil2.center("FSN", maxFSN));
		builder.append(" | ").append(HexUtil2.center("SCRIPT INDEX", maxScriptIndex));
		builder.append(" | ").append(HexUtil2.center("HASH", maxHashLength));
		builder.append("\n").append(pre2);
		// five " | " separators of three characters each
		builder.append(Strings.repeat('-', totalRowWidth + 15));
		for(Object entry : this.entries) {
			builder.append("\n").append(((EncodedUpdateControlEntry)entry).formatRow(indent + 2, maxLingthOSId, maxRSN, maxCSN, maxFSN, maxScriptIndex, maxHashLength));
		}
		
		// For each distinct RSN, sums the full encoded length of every entry that lists it. For
		// example, entries of 10 bytes (RSN 1) and 12 bytes (RSNs 1 and 2) give RSN 1 = 22 and RSN
		// 2 = 12.
		Map<String, Integer> rsnNoBytes = new HashMap<String, Integer>();
		
		Set<Object> merger = new HashSet<Object>();
		for(UpdateControlEntry e : entries) {
			merger.addAll(e.rsns);
		}
		
		for(Object rsnNo : merger) {
			int sum = 0;
			for(UpdateControlEntry e : entries) {
				if (e.rsns.contains(rsnNo)) {
					sum += ((EncodedUpdateControlEntry)e).getEncoding().length();
				}
			}
			rsnNoBytes.put("0x" + HexUtil2.toHex4((Integer)rsnNo), sum);
		}

		Set<String> keys = rsnNoBytes.keySet();
		List<String> usfRSNs = new LinkedList<String>();
		int currentMaxSize = 0;
		// Keeps every RSN tied for the largest sum; a strictly larger sum restarts the list. Ties
		// are listed in HashMap order, and with no entries the result is 0 bytes and an empty
		// list.
		for(String key : keys) {
			int length = rsnNoBytes.get(key).intValue();
			if (length >= currentMaxSize) {
				if (length > currentMaxSize) {
					usfRSNs = new LinkedList<String>();
					currentMaxSize = length;
				}
				usfRSNs.add(key);
			}
		}
		builder.append("\n").append(pre2).append("Total update control data size is ");
		int currentSum = 0;
		// The total counts each entry's full encoding, headers included, once.
		for(UpdateControlEntry e : entries) {
			currentSum += ((EncodedUpdateControlEntry)e).getEncoding().length();
		}
		builder.append(currentSum).append(" bytes. Worst case size is ");
		builder.append(currentMaxSize).append(" bytes for RSN(s) ").append(usfRSNs).append(".");
		builder.append("\n").append(pre).append("End of UpdateControlData");
		return builder.toString();
	}
	
	/**
	 * Returns a new list, but the entries in it are shared with this object.
	 */
	public final List<UpdateControlEntry> copyEntries() { return new LinkedList<UpdateControlEntry>(entries); }
	
	public final String toString() {
		return formatHeader(0);
	}
	
	public UpdateControlData(List<UpdateControlEntry> controlData)
	{
	this.entries = new LinkedList<UpdateControlEntry>(controlData);
	}
	
}
