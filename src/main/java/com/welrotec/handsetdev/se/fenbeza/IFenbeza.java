package com.welrotec.handsetdev.se.fenbeza;

import java.util.List;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})

/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza
{
    /**
     * Init a new instance of fenbeza
     * 
     * @param header
     *            File header content
     * @throws FenbezaException
     */
    void init( IFenbeza_Header header) throws FenbezaException;

    /**
     * Get fenbeza header
     * 
     * @return fenbeza header
     */
    IFenbeza_Header getHeader();

    /**
     * Add a script manifest
     * 
     * @param scriptManifest
     * @throws FenbezaException
     */
    void addScriptManifest( IFenbeza_ScriptManifest scriptManifest) throws FenbezaException;

    /**
     * Get list of script manifest
     * 
     * @return list of script manifest
     */
    List<IFenbeza_ScriptManifest> getScriptManifestList();

    /**
     * Add a new script
     * 
     * @param script
     * @throws FenbezaException
     */
    void addScript( IFenbeza_Script script) throws FenbezaException;

    /**
     * Get list of scripts
     * 
     * @return list of scripts
     */
    List<IFenbeza_Script> getScriptList();

    /**
     * Add a new audit script
     * 
     * @param auditScript
     * @throws FenbezaException
     */
    void addAuditScript( IFenbeza_AuditScript auditScript) throws FenbezaException;

    /**
     * Get list of audit scripts
     * 
     * @return list of audit scripts
     */
    List<IFenbeza_AuditScript> getAuditScriptList();
}
//CHECKSTYLE:ON Javadoc
