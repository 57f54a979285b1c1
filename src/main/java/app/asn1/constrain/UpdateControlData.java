/*
 * Holds a list of EncodedUpdateControlRecord and presents it both as an ASN.1 sequence of octet
 * strings and as a text table with size totals. getValue and getTag build the sequence again on
 * each call through UpdateControlRecordList. describe scans every record for column widths, then
 * prints a header, a dash rule and one formatRow line per record. It then sums the encoded record
 * sizes, once overall and once per RSN. copy, clone and duplicate each make a new list that holds
 * the same record objects.
 */
package app.asn1.constrain;

import app.apdu.CommandException;
import app.apdu.HexUtils;
import app.asn1.ByteUtils;
import app.asn1.TextUtil;
import app.asn1.types.Asn1Element;
import app.asn1.types.Asn1Sequence;
import app.text.StringHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateControlData implements Asn1Element {
	/**
	 * Each copy gets its own LinkedList, but the records themselves are shared between copies.
	 */
	public final List<EncodedUpdateControlRecord> records;

	@Override
	public Asn1Element copy() {
		return new UpdateControlData(records);
	}

	@Override
	public ByteUtils getValue() {
		return new Asn1Sequence(new UpdateControlRecordList(this)).value;
	}

	@Override
	public Object clone() {
		return new UpdateControlData(this.records);
	}

	@Override
	public ByteUtils getTag() {
		return new Asn1Sequence(new UpdateControlRecordList(this)).getTag();
	}

	@Override
	public String describe(int indent) {
		StringBuilder builder = new StringBuilder();
		int gosMax = 0;
		int rsnMax = 0;
		int csnMax = 0;
		int fsnMax = 0;
		int indexMax = 0;
		int hashMax = 0;

		// The first pass finds the widest entry for each column: the most ids, the largest script
		// index and the longest hash string.
		for (UpdateControlRecord ucr : records) {
			gosMax = ucr.osIds.size() > gosMax ? ucr.osIds.size() : gosMax;
			rsnMax = ucr.rsns.size() > rsnMax ? ucr.rsns.size() : rsnMax;
			csnMax = ucr.csns.size() > csnMax ? ucr.csns.size() : csnMax;
			fsnMax = ucr.fsns.size() > fsnMax ? ucr.fsns.size() : fsnMax;
			indexMax = ucr.scriptIndex > indexMax ? ucr.scriptIndex : indexMax;
			hashMax = ucr.hash.toString().length() > hashMax ? ucr.hash.toString().length() : hashMax;
		}

		// formatList output for n ids is 6n+2 characters when n is above 1 and 6 when n is 1, so
		// two ids ("[ 0001, 0002 ]") need 14.
		gosMax = gosMax * 6 + ((gosMax > 1) ? 2 : 0);
		rsnMax = rsnMax * 6 + ((rsnMax > 1) ? 2 : 0);
		csnMax = csnMax * 6 + ((csnMax > 1) ? 2 : 0);
		fsnMax = fsnMax * 6 + ((fsnMax > 1) ? 2 : 0);
		// The width is the digit count of the largest index, but never below 12 so "SCRIPT INDEX"
		// fits.
		indexMax = Math.max(Integer.toString(indexMax).length(), 12);
		// The width is never below 4 so "HASH" fits.
		hashMax = Math.max(hashMax, 4);

		int padding = indent;
		int innerPadding = padding + 2;
		// The five " | " separators take 3 characters each. totalLength is the full row width,
		// used for the dash rule.
		int segmentLengths = 3 * 5;
		int totalLength = segmentLengths + gosMax + rsnMax + csnMax + fsnMax + indexMax + hashMax;
		builder.append(TextUtil.repeat(' ', padding)).append("UpdateControlData (values in hex)").append("\n");
		builder.append(TextUtil.repeat(' ', innerPadding));
		builder.append(HexUtils.padCenter("OS ID", gosMax, " ")).append(" | ");
		builder.append(HexUtils.padCenter("RSN", rsnMax, " ")).append(" | ");
		builder.append(HexUtils.padCenter("CSN", csnMax, " ")).append(" | ");
		builder.append(HexUtils.padCenter("FSN", fsnMax, " ")).append(" | ");
		builder.append(HexUtils.padCenter("SCRIPT INDEX", indexMax, " ")).append(" | ");
		builder.append(HexUtils.padCenter("HASH", hashMax, " "));
		builder.append("\n");
		builder.append(TextUtil.repeat(' ', innerPadding));
		builder.append(TextUtil.repeat('-', totalLength));
		Iterator<EncodedUpdateControlRecord> iterator = records.iterator();
		while (iterator.hasNext()) {
			EncodedUpdateControlRecord ucr = iterator.next();
			builder.append("\n");
			builder.append(ucr.formatRow(innerPadding, gosMax, rsnMax, csnMax, fsnMax, indexMax, hashMax));
		}
		// Each distinct RSN maps to the summed encoded size of every record that lists it. An RSN
		// in records of 40 and 52 bytes gets 92.
		Map<String, Integer> updateLength = new HashMap<>();
		Set<Integer> rsns = new HashSet<>();

		for (UpdateControlRecord ucr : records) {
			rsns.addAll(ucr.rsns);
		}

		for (Integer i : rsns) {
			int sum = 0;

			for (UpdateControlRecord ucr : records) {
				if (ucr.rsns.contains(i)) {
					EncodedUpdateControlRecord eucr = (EncodedUpdateControlRecord) ucr;
					// Uses the full tag-encoded length of the record, header included, not only
					// its value.
					sum += eucr.getTag().bytes.length;
				}
			}

			updateLength.put(StringHelper.newBuilder("0x").append(HexUtils.toHexPadded(i, 4)).toString(), sum);
		}
		List<String> largestUpdateRsns = new LinkedList<>();
		int largestUpdateSize = 0;
		// Iteration follows HashMap order, so the order of tied RSNs is not fixed. With no records
		// the size stays 0 and the list stays empty.
		for (String rsnString : updateLength.keySet()) {
			int size = updateLength.get(rsnString);
			// Equal sums are added to the list, and a larger sum starts a new list.
			if (size >= largestUpdateSize) {
				if (size > largestUpdateSize) {
					largestUpdateRsns = new LinkedList<>();
					largestUpdateSize = size;
				}

				largestUpdateRsns.add(rsnString);
			}
		}

		builder.append("\n");
		builder.append(TextUtil.repeat(' ', innerPadding)).append("Total update control data size is ");
		int totalLen = 0;
		// Each record is counted once here, even when it lists several RSNs.
		for (EncodedUpdateControlRecord record : records) {
			totalLen = totalLen + record.getTag().bytes.length;
		}

		builder.append(totalLen).append(" bytes. Worst case size is ").append(largestUpdateSize).append(" bytes for RSN(s) ").append(largestUpdateRsns).append(".").append("\n");
		builder.append(TextUtil.repeat(' ', padding)).append("End of UpdateControlData");

		return builder.toString();
	}

	public UpdateControlData(List<EncodedUpdateControlRecord> records) {
		this.records = new LinkedList<>(records);
	}

	/**
	 * Returns the live list, not a copy; copyRecords is the copying form.
	 */
	public static List recordsOf(UpdateControlData ucd) {
		return ucd.records;
	}

	public List<EncodedUpdateControlRecord> copyRecords() {
		return new LinkedList<>(records);
	}

	public UpdateControlData duplicate() {
		return new UpdateControlData(records);
	}

	@Override
	public String toString() {
		return this.describe(0);
	}

	/**
	 * Every child must be an octet string or parse throws CommandException; an empty sequence
	 * gives no records.
	 */
	public static UpdateControlData parse(Asn1Element element) throws CommandException {
		HexUtils.requireNonNull(element);
		if (!(element instanceof Asn1Sequence))
			throw new CommandException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", element.getClass()));

		List<Asn1Element> elements = ((Asn1Sequence) element).elements;
		List<EncodedUpdateControlRecord> records = new LinkedList<>();

		for (Asn1Element element2 : elements) {
			EncodedUpdateControlRecord record = EncodedUpdateControlRecord.parse(element2);
			records.add(record);
		}

		return new UpdateControlData(records);
	}
}
