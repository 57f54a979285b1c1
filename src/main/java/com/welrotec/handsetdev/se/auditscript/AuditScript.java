package com.welrotec.handsetdev.se.auditscript;

import com.welrotec.handsetdev.se.core.ILogPatcher;

import java.util.List;

/**
 * AuditScript is a component dedicated to :
 * - store content of an Audit script,
 * - store informations and list of commands of an Audit script in order to be executed by an IAuditScriptExecutor
 */
public class AuditScript implements IAuditScript {
    private ILogPatcher _logPatcher = null;

    // File infos
    private String _auditScriptDescription = null;
    /* Note : by default, a script has no format */
    private AuditScriptFileFormat _auditScriptFileFormat = AuditScriptFileFormat.UNKNOWN_FORMAT;
    /**
     * Stays null until set; the executor treats a null list as a script with no commands and
     * reports failure.
     */
    private List<IAuditScriptCommand> _auditScriptCommandList = null;

    /* ----------------------------------------------------------- */
    /* -- ATTRIBUTES SETTERS ----------------------------------- */
    /* ----------------------------------------------------------- */

    public void setLogPatcher(ILogPatcher logPatcher) {
        this._logPatcher = logPatcher;
    }

    /**
     * Set Audit script format version
     *
     * @param format Version of Audit script format to apply
     */
    public void setAuditScriptFileFormat(AuditScriptFileFormat format) {
        this._auditScriptFileFormat = format;
    }

    /**
     * Set Audit script description
     *
     * @param auditScriptDescription Audit script description
     */
    public void setAuditScriptDescription(String auditScriptDescription) {
        this._auditScriptDescription = auditScriptDescription;
    }


    /**
     * Set Audit script command list
     *
     * @param auditScriptCommandList Audit script command list
     */
    public void setAuditScriptCommandList(List<IAuditScriptCommand> auditScriptCommandList) {
        // The caller's list is kept by reference, not copied, so later changes to it change what
        // is executed.
        this._auditScriptCommandList = auditScriptCommandList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IAuditScriptCommand> getAuditScriptCommandList() {
        // Returns the stored list itself, in execution order.
        return this._auditScriptCommandList;
    }
}
