/*
 * Parses a hex-encoded credential string into ECDSA certificate, message and hash pieces, then
 * packs them into a JSON image request. initiateSession walks the bytes as BER-TLV, storing the
 * transaction id, code M and UUID values it meets, and slices the hex text into the atkPblEcdsa,
 * certPnEcdsa, m1 and hm1 fields. getImageRequest reads those fields, so it must run after
 * initiateSession to send real data. Each hex field is turned back into bytes and Base64 encoded
 * before it is placed in the JSON.
 */
package com.valravel.device.cosupgrademanager;

import android.util.Log;

import com.valravel.device.cosupgrademanager.util.BerTlv;
import com.valravel.device.cosupgrademanager.util.Tools;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class COSUpgradeImageSession allow client to create image request and initialize parameters
 */

public class COSUpgradeImageSession implements ISession {

	String certIdsEcka = "";
	private String codeM = "";
	String idsAddress = "";
	/**
	 * atkPblEcdsa, certPnEcdsa, hm1 and m1 hold hex text cut from the credential by
	 * initiateSession, and stay empty until it runs.
	 */
	private String atkPblEcdsa = "";
	private String certPnEcdsa = "";
	private String hm1 = "";
	private String m1 = "";
	private String idTrans = "";
	private String uuid = "";
	/**
	 * Holds the last request built; getImageRequest returns it, so a JSONException leaves the
	 * previous value in place.
	 */
	private String jsonImageRequest =""; 

	/** The ICOSUpgradeManagerLog. */
	private ICOSUpgradeManagerLog _COSUpgradeManagerLog;

	/**
	 * Default Constructor.
	 *
	 * @param COSLog             the COS upgrade log to set
	 */
	public COSUpgradeImageSession(ICOSUpgradeManagerLog COSLog) {
		_COSUpgradeManagerLog = COSLog;

	}

	@Override
	public String getImageRequest(String ownerId, String pN, String imageType) {
		JSONObject jo = new JSONObject();
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "build Json message to get Sample Image");
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "atkPblEcdsa " + atkPblEcdsa);
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "certPnEcdsa " + certPnEcdsa);
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "hm1 " + hm1);
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "m1 " + m1);
		Base64.Encoder enc = Base64.getEncoder();
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO,
				"atkPblEcdsa -- " + enc.encodeToString(Tools.hexStringToByteArray(atkPblEcdsa)));
		try {
			// Each field is hex-decoded and then Base64 encoded, so a 64-character hex string
			// becomes 32 bytes and then 44 Base64 characters.
			jo.put("atkPblEcdsa", enc.encodeToString(Tools.hexStringToByteArray(atkPblEcdsa)));
			jo.put("certPnEcdsa", enc.encodeToString(Tools.hexStringToByteArray(certPnEcdsa)));
			jo.put("hm1", enc.encodeToString(Tools.hexStringToByteArray(hm1)));
			jo.put("m1", enc.encodeToString(Tools.hexStringToByteArray(m1)));
			jo.put("imageOwnerId", ownerId);
			jo.put("pn", pN);
			jo.put("imageType", imageType);
			jsonImageRequest= jo.toString();
			_COSUpgradeManagerLog.writeLogMessage(Log.INFO,"JSON message to get Sample Image : "+jsonImageRequest);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonImageRequest;
	}

	@Override
	public void initiateSession(String TRC_INITIAL_PARAM) {
		// The first 8 hex characters, which are 4 bytes, are dropped, and every later offset
		// counts from the remaining text.
		String pblSessionCredential = TRC_INITIAL_PARAM.substring(8);
		boolean atkPblEcdsaDone = false;
		boolean certPnEcdsaDone = false;
		// nextIndex counts bytes into the decoded array, while index counts hex characters into
		// pblSessionCredential.
		int nextIndex = 0;
		int index = 0;
		_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "pblSessionCredential " + pblSessionCredential);
		while (nextIndex < pblSessionCredential.length() && (!atkPblEcdsaDone)) {
			// The whole hex string is decoded again on each pass, and one TLV is read starting at
			// byte nextIndex.
			BerTlv temp = BerTlv.decode(Tools.hexStringToByteArray(pblSessionCredential), nextIndex);
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getTag() = " + Integer.toHexString(temp.getTag()));
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValueIndex() = " + temp.getValueIndex());
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValueLength() = " + temp.getValueLength());
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValue() = " + Tools.byteToString(temp.getValue()));
			// By default the walk jumps past the whole value to the next sibling TLV.
			nextIndex = temp.getValueIndex() + temp.getValueLength();
			// 7F49 and 7F21 are treated as containers: the walk steps into their value so that the
			// nested TLVs are read one by one.
			if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("7F49")) {
				nextIndex = temp.getValueIndex();
			} else if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("7F21")) {
				nextIndex = temp.getValueIndex();
			} else if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("93")) {
				// Tags 93, 44 and 94 are leaf values kept as strings from Tools.byteToString; a
				// repeated tag overwrites the earlier value.
				idTrans = Tools.byteToString(temp.getValue());
				_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "Transaction Id : " + idTrans);
			} else if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("44")) {
				codeM = Tools.byteToString(temp.getValue());
				_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "code M : " + codeM);
			} else if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("94")) {
				uuid = Tools.byteToString(temp.getValue());
				_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "UUIDL : " + uuid);
			}
			// The first 5F37 ends the first certificate, and its end byte offset doubled gives a
			// hex offset. For example, a value at byte 100 with length 64 gives index 328, so
			// atkPblEcdsa is the hex text from 0 to 328.
			if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("5F37")) {
				index = (temp.getValueIndex() + temp.getValueLength()) * 2;
				atkPblEcdsa = pblSessionCredential.substring(0, index);
				atkPblEcdsaDone = true;
				_COSUpgradeManagerLog.writeLogMessage(Log.INFO, "atkPblEcdsa " + atkPblEcdsa);

			}
		}
		// The second walk resumes where the first stopped, compares doubled byte offsets against
		// the hex length, and stops at the next 5F37.
		while (nextIndex * 2 < pblSessionCredential.length() && certPnEcdsaDone == false) {
			BerTlv temp = BerTlv.decode(Tools.hexStringToByteArray(pblSessionCredential), nextIndex);
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getTag() = " + Integer.toHexString(temp.getTag()));
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValueIndex() = " + temp.getValueIndex());
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValueLength() = " + temp.getValueLength());
			_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "\ttemp.getValue() = " + Tools.byteToString(temp.getValue()));
			nextIndex = temp.getValueIndex() + temp.getValueLength();
			if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("7F49")) {
				nextIndex = temp.getValueIndex();
			} else if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("7F21")) {
				nextIndex = temp.getValueIndex();
			}
			if (Integer.toHexString(temp.getTag()).equalsIgnoreCase("5F37")) {
				// certPnEcdsa spans the hex text from the end of the first 5F37 to the end of this
				// one, and index then moves to the new end.
				certPnEcdsa = pblSessionCredential.substring(index, (temp.getValueIndex() + temp.getValueLength()) * 2);
				index = (temp.getValueIndex() + temp.getValueLength()) * 2;
				certPnEcdsaDone = true;
				_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "certPnEcdsa " + certPnEcdsa);
				_COSUpgradeManagerLog.writeLogMessage(Log.DEBUG, "certPnEcdsaDone true");
			}
		}
		// The text after the second certificate is split: the last 32 hex characters, which are 16
		// bytes, become hm1, and the text between index and that point becomes m1. If fewer than
		// 32 characters remain after index, substring throws.
		m1 = pblSessionCredential.substring(index, pblSessionCredential.length() - 32);
		hm1 = pblSessionCredential.substring(pblSessionCredential.length() - 32);

	}

}
