package com.welrotec.handsetdev.se.auditscript;

/**
 * AuditScript <Transmit> command
 */
public class AuditScriptCommandTransmit implements IAuditScriptCommandTransmit {
    // Command attributes
    private String _apduToSend;
    /**
     * Compared against the APDU response; may hold the wildcards {n}, * and ?, and a null value
     * makes the Transmit step return false.
     */
    private String _expectedApduResponse;

    /**
     * Set APDU to send
     *
     * @param apduToSend APDU to send
     */
    public void setApduToSend(String apduToSend) {
        this._apduToSend = apduToSend;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApduToSend() {
        return _apduToSend;
    }

    /**
     * Set APDU expected response after sending APDU command
     *
     * @param expectedApduResponse APDU expected response
     */
    public void setExpectedApduResponse(String expectedApduResponse) {
        this._expectedApduResponse = expectedApduResponse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExpectedApduResponse() {
        return _expectedApduResponse;
    }
}
