/*
 * Reads data objects from a secure element through an ISEMedia connection. Each read method runs
 * the same steps: it opens a connection that selects an AID and checks the selection status, then
 * sends one APDU, takes the trailing status word and parses the body before it as TLV to pull out
 * one tag. All three read methods share the _seMedia connection, and closeEndOfExec decides
 * whether that connection is closed at the end. Logging goes to an optional ICOSLog. SE and TLV
 * exceptions are logged rather than thrown, so a failed read returns null.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

import android.util.Log;

import com.welrotec.handsetdev.hdlib.convertor.StringConvertor;
import com.welrotec.handsetdev.hdlib.tlv.InvalidTLVException;
import com.welrotec.handsetdev.hdlib.tlv.TLV;
import com.welrotec.handsetdev.hdlib.tlv.TLVParser;
import com.welrotec.handsetdev.se.core.semedia.ISEMedia;
import com.welrotec.handsetdev.se.core.semedia.SEMediaException;

import java.util.Locale;

/**
 * AbstractTalvaToManagerSEContext to define the basics of the SE Context.
 */
abstract class AbstractTalvaToManagerSEContext implements ICOSSEContext {

    /**
     * Every connection, APDU exchange and close goes through this media. When it is null,
     * openConnectionWithSE and transmitApduToSE throw SEMediaException, which the read methods
     * catch, so each read then returns null.
     */
    protected ISEMedia _seMedia;
    /**
     * Optional log sink; when it is null, writeLogMessage discards every message.
     */
    protected ICOSLog _COSLog;

    /**
     * Constructor.
     *
     * @param seMedia Instance of ISEMedia class (implementation of ISEMedia interface needs to be implemented by the
     *                application)
     * @param cosLog Instance of ICOSLog class (implementation of ICOSLog interface needs to be implemented by the
     *               application)
     */
    public AbstractTalvaToManagerSEContext(ISEMedia seMedia, ICOSLog cosLog) {
        _seMedia = seMedia;
        _COSLog = cosLog;
    }

    /**
     * Reads the COS Version.(FD TAG)
     */
    public String readCOSVersion(String aid, String apdu_readCOSVersion_data, boolean closeEndOfExec) {
        // Stays null unless the status word is 9000 and the FD value is exactly four bytes, or the
        // status word is 6A88; every other branch only logs a warning.
        String cosVersion = null;
        String sw;

        writeDebugLogMessage("AbstractTalvaToManagerSEContext::readCOSVersion()");
        try {
            writeDebugLogMessage("openConnectionWithSE() ...");
            // The raw select response is judged by isSelectAIDSuccess, which looks only at its SW1
            // byte.
            String response = openConnectionWithSE(aid);
            writeDebugLogMessage("  openConnectionWithSE(" + aid + ") => " + response);

            if (isSelectAIDSuccess(response)) {
                writeDebugLogMessage("AID selected successfully");

                // Read content of FD TAG
                writeDebugLogMessage("transmitApduToSE(" + apdu_readCOSVersion_data + ") ...");
                response = transmitApduToSE(apdu_readCOSVersion_data);
                writeDebugLogMessage("  transmitApduToSE() => " + response);

                // The status word is the last four characters of the response string, so a
                // response ending in 6A88 gives sw = 6A88. A response of exactly four characters
                // has a status word but no body, which the check below reports.
                if (response.length() >= 4) {
                    sw = response.substring(response.length() - 4);
                    writeDebugLogMessage("SW=" + sw);

                    if (sw.compareToIgnoreCase("9000") == 0) {
                        if (response.length() > 4) {
                            // Only the body before the status word goes to the TLV parser. A
                            // malformed body throws InvalidTLVException, which the catch below
                            // logs, leaving cosVersion null.
                            TLVParser tlvp = new TLVParser(response.substring(0, response.length() - 4));

                            TLV tlv = tlvp.getTLV(0xFD);
                            if (tlv != null) {
                                // A value of any length other than four bytes is rejected and
                                // leaves cosVersion null.
                                if (tlv.getLength() == 4) {
                                    writeDebugLogMessage("Valid F4 tag detected => extracting version information ...");
                                    byte[] data = tlv.getValue();

                                    String rawVersion = StringConvertor.bytesToStringWithoutSpace(data);
                                    // Only the first four characters of the converted value are
                                    // kept as the version.
                                    cosVersion = rawVersion.substring(0, 4);
                                    writeDebugLogMessage("COS Version : " + cosVersion);
                                }
                                else {
                                    writeWarningLogMessage("Invalid data size for FD Tag");
                                }
                            }
                            else {
                                writeWarningLogMessage("FD Tag not found on APDU response");
                            }
                        }
                        else {
                            writeWarningLogMessage("No data present on APDU response");
                        }
                    }
                    else if (sw.compareToIgnoreCase("6A88") == 0) {
                        // Status 6A88 is reported as version 0000 rather than null, so this case
                        // still returns a value.
                        writeWarningLogMessage("FD Tag not defined (SW=6A.88) => Using '0000' as COS Version ");
                        cosVersion = "0000";
                    }
                    else {
                        writeWarningLogMessage("Incorrect APDU Response (SW not equal to 90.00)");
                    }
                }
                else {
                    writeWarningLogMessage("APDU Response does not contains SW");
                }
            }
            else {
                writeWarningLogMessage("Unable to select AID");
            }
        }
        catch (InvalidTLVException itlve) {
            writeWarningLogMessage("InvalidTLVException :=> " + itlve.getMessage());
            itlve.printStackTrace();
        }
        catch (SEMediaException semediae) {
            writeWarningLogMessage("SEMediaException :=> " + semediae.getMessage());
            semediae.printStackTrace();
        }
        finally {
            try {
                if ( closeEndOfExec ) {
                    if (null != _seMedia && _seMedia.isConnected()) {
                        _seMedia.closeConnection();
                    }
                }
            }
            catch (SEMediaException semediae) {
                writeWarningLogMessage("SEMediaException when closing Connection :=> " + semediae.getMessage());
                semediae.printStackTrace();
            }
        }

        writeDebugLogMessage("GTOCOSUpdate::readCOSVersion() : cosVersion=" + cosVersion);
        return cosVersion;
    }

    /**
     * Reads the COS Platform Id.(FE TAG)
     */
    public String readCOSPlatformId(String aid, String apdu_readPlatformId_data, boolean closeEndOfExec) {
        // Follows the same select, send, status-word and TLV steps as readCOSVersion. It accepts
        // an FE value of any non-zero length, returns the whole converted value and has no 6A88
        // fallback.
        String cosPlatformId = null;
        String sw;

        writeDebugLogMessage("AbstractTalvaToManagerSEContext::readCOSPlatformId()");
        try {
            writeDebugLogMessage("openConnectionWithSE() ...");
            String response = openConnectionWithSE(aid);
            writeDebugLogMessage("  openConnectionWithSE(" + aid + ") => " + response);

            if (isSelectAIDSuccess(response)) {
                writeDebugLogMessage("AID selected successfully");

                // Read content of FE TAG
                writeDebugLogMessage("transmitApduToSE(" + apdu_readPlatformId_data + ") ...");
                response = transmitApduToSE(apdu_readPlatformId_data);
                writeDebugLogMessage("  transmitApduToSE() => " + response);

                // A null response is checked here and ends in the missing-SW warning instead of
                // reaching substring.
                if ((response != null) && (response.length() >= 4)) {
                    sw = response.substring(response.length() - 4);
                    writeDebugLogMessage("SW=" + sw);

                    if (sw.equalsIgnoreCase("9000")) {
                        if (response.length() > 4) {
                            TLVParser tlvp = new TLVParser(response.substring(0, response.length() - 4));

                            TLV tlv = tlvp.getTLV(0xFE);
                            if (tlv != null) {
                                if (tlv.getLength() > 0) {
                                    writeDebugLogMessage("Valid FE tag detected => extracting data ...");
                                    byte[] data = tlv.getValue();

                                    cosPlatformId = StringConvertor.bytesToStringWithoutSpace(data);
                                    writeDebugLogMessage("COS Platform Id : " + cosPlatformId);
                                }
                                else {
                                    writeWarningLogMessage("Invalid data size for FE Tag");
                                }
                            }
                            else {
                                writeWarningLogMessage("FE Tag not found on APDU response");
                            }
                        }
                        else {
                            writeWarningLogMessage("No data present on APDU response");
                        }
                    }
                    else {
                        writeWarningLogMessage("SW is not equal to 90.00");
                    }
                }
                else {
                    writeWarningLogMessage("APDU Response does not contains SW");
                }
            }
            else {
                writeWarningLogMessage("Unable to select AID");
            }

        }
        catch (InvalidTLVException itlve) {
            writeWarningLogMessage("InvalidTLVException :=> " + itlve.getMessage());
            itlve.printStackTrace();
        }
        catch (SEMediaException semediae) {
            writeWarningLogMessage("SEMediaException :=> " + semediae.getMessage());
            semediae.printStackTrace();
        }
        finally {
            try {
                if ( closeEndOfExec ) {
                    if (null != _seMedia && _seMedia.isConnected()) {
                        _seMedia.closeConnection();
                    }
                }
            }
            catch (SEMediaException semediae) {
                writeWarningLogMessage("SEMediaException when closing Connection :=> " + semediae.getMessage());
                semediae.printStackTrace();
            }
        }

        writeDebugLogMessage("AbstractTalvaToManagerSEContext::readCOSPlatformId() : cosPlatformId=" + cosPlatformId);
        return cosPlatformId;
    }

    /**
     * Reads the expected TAG content.
     * @param aid - AID used to send specific APDU
     * @param apdu_readCOSValue_data - APDU to read the requested TAG
     * @param tag - Tag that the method will retrieve the value
     * @param closeEndOfExec - boolean to close connection at the end of method
     */
    public byte[] readTagValue(String aid, String apdu_readCOSValue_data, int tag, boolean closeEndOfExec) {
        // Holds the raw bytes of the requested tag. It stays null unless the status word is 9000
        // and the tag is present with a non-zero length.
        byte[] readTagValue = null;
        String sw;

        writeDebugLogMessage("AbstractTalvaToManagerSEContext::readTagValue()");
        try {
            writeDebugLogMessage("openConnectionWithSE() ...");
            String response = openConnectionWithSE(aid);
            writeDebugLogMessage("  openConnectionWithSE(" + aid + ") => " + response);

            if (isSelectAIDSuccess(response)) {
                writeDebugLogMessage("AID selected successfully");

                // Read content of the requested TAG
                writeDebugLogMessage("transmitApduToSE(" + apdu_readCOSValue_data + ") ...");
                response = transmitApduToSE(apdu_readCOSValue_data);
                writeDebugLogMessage("  transmitApduToSE() => " + response);

                if (response.length() >= 4) {
                    sw = response.substring(response.length() - 4);
                    writeDebugLogMessage("SW=" + sw);

                    if (sw.compareToIgnoreCase("9000") == 0) {
                        if (response.length() > 4) {
                            TLVParser tlvp = new TLVParser(response.substring(0, response.length() - 4));

                            // The tag number comes from the caller, so this one method serves any
                            // tag the APDU returns. A missing tag and an empty one both produce
                            // the same warning and a null result.
                            TLV cosTLV = tlvp.getTLV(tag);
                            if (cosTLV != null && cosTLV.getLength() > 0) {
                                writeDebugLogMessage("tag detected => extracting raw data ...");
                                readTagValue = cosTLV.getValue();

                                if (readTagValue != null) {
                                    writeDebugLogMessage(
                                            "Tag value : " + StringConvertor.bytesToStringWithoutSpace(readTagValue));
                                }
                            }
                            else {
                                writeWarningLogMessage("Invalid data size");
                            }
                        }
                        else {
                            writeWarningLogMessage("No data present on APDU response");
                        }

                    }
                    else {
                        writeWarningLogMessage("Incorrect APDU Response (SW not equal to 90.00)");
                    }
                }
                else {
                    writeWarningLogMessage("APDU Response does not contains SW");
                }
            }
            else {
                writeWarningLogMessage("Unable to select AID");
            }
        }
        catch (InvalidTLVException itlve) {
            writeWarningLogMessage("InvalidTLVException :=> " + itlve.getMessage());
            itlve.printStackTrace();
        }
        catch (SEMediaException semediae) {
            writeWarningLogMessage("SEMediaException :=> " + semediae.getMessage());
            semediae.printStackTrace();
        }
        finally {
            try {
                if ( closeEndOfExec ) {
                    if (null != _seMedia && _seMedia.isConnected()) {
                        _seMedia.closeConnection();
                    }
                }
            }
            catch (SEMediaException semediae) {
                writeWarningLogMessage("SEMediaException when closing Connection :=> " + semediae.getMessage());
                semediae.printStackTrace();
            }
        }

        // The value is converted for the log only when present; otherwise the log shows N/A.
        writeDebugLogMessage("GTOCOSUpdate::readTagValue() : readTagValue=" +
                (readTagValue != null ? StringConvertor.bytesToStringWithoutSpace(readTagValue) : "N/A"));
        return readTagValue;
    }


    /**
     * Returns the media's select response without checking it. Every read method passes that
     * response to isSelectAIDSuccess before sending its APDU.
     */
    public String openConnectionWithSE(String aid) throws SEMediaException {
        writeDebugLogMessage("AbstractTalvaToManagerSEContext::openConnectionWithSE()");
        writeDebugLogMessage(String.format(">>> Opening connection with '%s' AID ", aid));
        String response;
        if ( _seMedia != null ) {
            response = _seMedia.openConnection(aid);
        }
        else {
            // A missing media is raised as the checked SEMediaException, so the read methods'
            // existing catch turns it into a null result.
            throw new SEMediaException("seMedia is null");
        }

        writeDebugLogMessage(String.format(">>> Connection response : %s", response));
        return response;
    }

    /**
     * Sends one command APDU string and returns the media's response string unchecked. The read
     * methods then expect that string to end in a four-character status word.
     */
    public String transmitApduToSE(String apduC) throws SEMediaException {
        writeDebugLogMessage("AbstractTalvaToManagerSEContext::transmitApduToSE()");
        writeDebugLogMessage(String.format(Locale.ENGLISH, ">>> APDU-C : %s", apduC));
        String apduR;

        if ( _seMedia != null ) {
            apduR = _seMedia.transmitApdu(apduC);
        }
        else {
            throw new SEMediaException("seMedia is null");
        }

        writeDebugLogMessage(String.format(Locale.ENGLISH, ">>> APDU-R : %s", apduR));
        return apduR;
    }

    /**
     * Method to write a log message with a warning level and send it to the ICOSLog.
     *
     * @param message Log message to write
     */
    protected void writeWarningLogMessage(String message) {
        writeLogMessage(Log.WARN, message);
    }

    /**
     * Method to write a log message with a Debug level and send it to the ICOSLog.
     *
     * @param message Log message to write
     */
    protected void writeDebugLogMessage(String message) {
        writeLogMessage(Log.DEBUG, message);
    }

    /**
     * Method to write a log message with a defined logLevel and send it to the ICOSLog.
     *
     * @param logLevel Log Level desired
     * @param message Log message to write
     */
    protected void writeLogMessage(int logLevel, String message) {
        // The level passed through to the ICOSLog is an Android log priority, Log.WARN or
        // Log.DEBUG, from the two helpers above.
        if (_COSLog != null) {
            _COSLog.writeLogMessage(logLevel, message);
        }
    }

	/**
     * Method to check if the AID selection succeeded.
     *
	 * @param response APDU Response
	 *
	 * @return True if the AID selection succeeded, False otherwise
	 */
	protected boolean isSelectAIDSuccess(String response) {
        // SW1 is the two characters before the last two, and only 90, 91 or 61 count as a
        // successful selection. For example, a response ending in 9000 or 6110 returns true, 6A82
        // returns false, and null or fewer than four characters returns false.
        boolean retCode = false;
        if (response != null && response.length() >= 4) {
            // The braces that follow this line only open a nested block; they add no extra
            // condition.
            String sw1 = response.substring(response.length() - 4, response.length() - 2); {
                if (sw1.equalsIgnoreCase("90") || sw1.equalsIgnoreCase("91") || sw1.equalsIgnoreCase("61")) {
                    retCode = true;
                }
            }
        }

        return retCode;
    }
}
