/*
 * Carries HCP commands over an APDU media. Each command is cut into segments, each segment is
 * wrapped in an APDU and sent, and the answer is gathered by polling commands until the card marks
 * the last block. All instances share static command and response lists guarded by a static lock,
 * so _sendHCPCommand holds that lock across formatting and sending. The lifecycle and connection
 * methods forward directly to the wrapped ISEMediaAPDU.
 */
package com.valravel.device.cosupgrademanager;

import android.util.Log;

import com.valravel.device.cosupgrademanager.media.SEMediaException;

import java.util.ArrayList;
import java.util.Iterator;

public class COSUpgradeSEMediaHCPBindAPDU implements ISEMediaHCP {
    /**
     * MaxHCP Length supported
     */
    public static int _maxHcpLength = 255;

    /**
     * Static lists shared by all instances; they are only read or written while lock is held.
     */
    private static ArrayList<String> apduResponseList = new ArrayList<>();
    private static ArrayList<String> apduCommandList = new ArrayList<>();
    private static final Object lock = new Object();
    private ISEMediaAPDU _ApduMedia;
    private ICOSUpgradeManagerLog _APDUManagerLog;


    /**
     * Constructor for COSUpgradeSEMediaHCPBindAPDU class
     *
     * @param media
     * @param log
     */

    public COSUpgradeSEMediaHCPBindAPDU(ISEMediaAPDU media, ICOSUpgradeManagerLog log) {
        _ApduMedia = media;
        _APDUManagerLog = log;
    }

    /**
     * Fill apduCommandList with long HCP commands
     *
     * @param hcpCommand
     */

    private void _formatApduCommand(String hcpCommand) {
        String dataSegment;

        // clear APDU Command List for further usage
        apduCommandList.clear();

        // A command of at least _maxHcpLength bytes (510 hex characters at the default) is cut
        // into 254-byte chunks. A 600-character command yields one segment of "70" plus 508
        // characters, leaving 92 characters for the remainder.
        while (hcpCommand.length() >= (_maxHcpLength * 2)) {
            dataSegment = "70" + hcpCommand.substring(0, (_maxHcpLength - 1) * 2);
            apduCommandList.add(dataSegment);
            hcpCommand = hcpCommand.substring((_maxHcpLength - 1) * 2);
        }

        // An empty command adds nothing, so the get below is called with index -1 and throws
        // IndexOutOfBoundsException.
        if (hcpCommand.length() > 0) {
            apduCommandList.add("70" + hcpCommand);
        }

        Integer lastIndex = apduCommandList.size() - 1;

        // Every segment starts with 70, so replaceFirst changes only the marker of the last
        // segment to F0; a single-segment command gets F0 directly.
        dataSegment = apduCommandList.get(lastIndex).replaceFirst("70", "F0");

        apduCommandList.set(lastIndex, dataSegment);

        // Add all APDU wrapping


        for (int i = 0; i < apduCommandList.size(); i++) {


            String padding = "";
            dataSegment = apduCommandList.get(i);
            // The length byte is the segment's byte count in lowercase hex, padded with a zero
            // below 16. In the example above, 255 bytes become ff and the 47-byte remainder
            // becomes 2f, giving 80D40000ff70... and 80D400002fF0....
            if (((dataSegment.length()) / 2) < 16)
                padding = "0";
            dataSegment = "80D40000" + padding + Integer.toHexString(dataSegment.length() / 2) + dataSegment;


            apduCommandList.set(i, dataSegment);
        }
    }

    /**
     * Send the formatted HCP APDU command to OS
     * and get answer by sending polling apdu command
     *
     * @return
     * @throws SEMediaException
     */
    private String _sendApduCommand() throws SEMediaException {
        // Segments are sent in order and sending stops at the first response other than 9000. That
        // response is the one examined below; if every segment is accepted, the last segment's
        // response is examined.
        synchronized (lock) {
            String cmd;
            String apduResponse = "";

            String statusWord = "";
            String respData = "";

            apduResponseList.clear();

            for (Iterator<String> it = apduCommandList.iterator(); it.hasNext(); ) {
                cmd = it.next();

                _APDUManagerLog.writeLogMessage(Log.DEBUG, ">> C-APDU cmd " + cmd);
                apduResponse = _ApduMedia.transmitApdu(cmd).toUpperCase();
                _APDUManagerLog.writeLogMessage(Log.DEBUG, "apduResponse " + apduResponse);

                if (!apduResponse.equals("9000")) {
                    break;
                }
            }

            if (apduCommandList.size() > 1000) {
                _APDUManagerLog.writeLogMessage(Log.INFO, "Command Sending Completed");

            }
            apduCommandList.clear();


            apduResponseList.add(apduResponse);


            _APDUManagerLog.writeLogMessage(Log.DEBUG, "<< R-APDU " + apduResponse);

            // Responses of three characters or fewer are returned raw. Otherwise the last four
            // characters are the status word: one starting with 62 enters the polling loop, and
            // any other leaves the response as the sole list entry, which is returned whole.
            if (apduResponse.length() > 3) {

                statusWord = apduResponse.substring(apduResponse.length() - 4);
                System.out.println("statusWord " + statusWord);

                if (statusWord.startsWith("62")) {


                    //********New App GetStatus*************
                    if (apduResponse.length() == 4) {
                        apduResponseList.clear();
                    }


                    Boolean last = Boolean.FALSE;
                    do {

                        //Get Status APDU Command

                        cmd = "80B40000" + (statusWord.substring(2));
                        apduResponse = _ApduMedia.transmitApdu(cmd).toUpperCase();
                        if (apduResponse.length() > 4) //APDU data part
                        {
                            // Drops the first byte, which carries the marker checked below, and
                            // the trailing status word.
                            respData = apduResponse.substring(2, apduResponse.length() - 4);
                        } else {
                            _APDUManagerLog.writeLogMessage(Log.DEBUG, "no data");
                            respData = "";
                        }
                        statusWord = apduResponse.substring((apduResponse).length() - 4);   //SW


                        _APDUManagerLog.writeLogMessage(Log.DEBUG, "<< R-APDU [data]: " + respData + " [SW ]: " + statusWord);
                        apduResponseList.add(respData);


                        if (apduResponse.startsWith("f0") || apduResponse.startsWith("F0")) {
                            last = Boolean.TRUE;
                        }

                        // A 9000 status without an F0 marker means the final block has not
                        // arrived. The status is forced to 6200, so after a 100 ms pause the loop
                        // polls again with 80B4000000.
                        if (statusWord.equals("9000")) {    //data available, but no more data : last
                            if (!last) {        //apdu cmd not sent --> use polling
                                _APDUManagerLog.writeLogMessage(Log.INFO, "polling retry");
                                statusWord = "6200";
                                try {
                                    Thread.sleep(100);


                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    // Restores the interrupt flag and aborts with SEMediaException
                                    // instead of polling on.
                                    Thread.currentThread().interrupt();
                                    throw new SEMediaException("Interrupted while polling for the HCP response");
                                }
                            }

                        } else {
                            // A status starting with 6C is rewritten to 62 with the same second
                            // byte, so the poll is reissued with that byte; any other status ends
                            // the loop.
                            if (statusWord.startsWith("6C")) {
                                statusWord = "62" + statusWord.substring(2);
                            }
                        }
                    } while (statusWord.startsWith("62"));

                }
                // The collected blocks are joined into one HCP answer, and the shared list is
                // emptied for the next call.
                respData = "";
                if (apduResponseList.size() > 1000) {
                    _APDUManagerLog.writeLogMessage(Log.INFO, "Card Response reception Completed");
                }

                for (String resp : apduResponseList) {
                    respData = respData + resp;
                }

                if (respData.length() > 1000) {

                    _APDUManagerLog.writeLogMessage(Log.INFO, "Card Response Preparation");
                }
                apduResponseList.clear();

                return respData;
            }

            return apduResponse;
        }
    }

    public void setLog(ICOSUpgradeManagerLog log){
        _APDUManagerLog = log;
    }

    /**
     * Send HCP Command
     * @return Response
     */
    public String _sendHCPCommand(String HCPCommand) throws SEMediaException {
        // Holding lock across both steps stops another thread from replacing the shared command
        // list between formatting and sending; Java monitors are reentrant, so the nested block in
        // _sendApduCommand does not wait.
        synchronized (lock) {
            _formatApduCommand(HCPCommand);
            return _sendApduCommand();
        }
    }

    /**
     * The manager calls this to select the TRC applet on the wrapped APDU media before HCP
     * traffic.
     */
    public void openConnection(String AID) throws SEMediaException {
        _ApduMedia.openConnection(AID);
    }

    public void closeConnection() throws SEMediaException {
        _ApduMedia.closeConnection();
    }

    @Override
    public String sendAndReceive(String HCPCommand) throws SEMediaException {
        return this._sendHCPCommand(HCPCommand);
    }

    @Override
    public void initialize() throws SEMediaException {
        _ApduMedia.initialize();
    }

    @Override
    public boolean isInitialized() {
        return _ApduMedia.isInitialized();
    }

    @Override
    public void destroy() throws SEMediaException {
        _ApduMedia.destroy();
    }

    @Override
    public void startSEMedia() throws SEMediaException {
        _ApduMedia.startSEMedia();
    }

    @Override
    public void stopSEMedia() throws SEMediaException {
        _ApduMedia.stopSEMedia();
    }
}
