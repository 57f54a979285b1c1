package com.welrotec.handsetdev.se.auditscript;

/**
 * AuditScript <Open> command
 */
public class AuditScriptCommandOpen implements IAuditScriptCommandOpen {
    // Command attributes
    private String _aid = null;
    /**
     * Compared against the response of opening the AID; may hold the wildcards {n}, * and ?, and a
     * null value makes the Open step return false.
     */
    private String _expectedResponse = null;

    /**
     * Set AID to execute
     *
     * @param aid AID value
     */
    public void setAID(String aid) {
        this._aid = aid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAID() {
        return _aid;
    }

    /**
     * Set expected response which could be received when executing AID
     *
     * @param expectedResponse Expected response value
     */
    public void setExpectedResponse(String expectedResponse) {
        this._expectedResponse = expectedResponse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExpectedResponse() {
        return _expectedResponse;
    }
}
