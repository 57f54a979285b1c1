/*
 * In-memory model of a parsed fenbeza file: a header plus separate lists of script manifests,
 * scripts and audit scripts, filled through the add methods. init must run first, since it creates
 * the lists; before that, every list getter returns null and the add methods fail.
 */
package com.welrotec.handsetdev.se.fenbeza;

import java.util.ArrayList;
import java.util.List;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})

/**
 * Root element used to store fenbeza data
 * 
 */
public class Fenbeza implements IFenbeza
{
    private IFenbezaLogger _fenbezaLogger = null;
    private IFenbeza_Header _header = null;
    // Null until init; a second init swaps in new empty lists and drops everything added before.
    private List<IFenbeza_Script> _scriptList = null;
    private List<IFenbeza_ScriptManifest> _scriptManifestList = null;
    private List<IFenbeza_AuditScript> _auditScriptList = null;

    public Fenbeza( final IFenbezaLogger fenbezaLogger)
    {
        _fenbezaLogger = fenbezaLogger;
    }

    @Override
    public void init( final IFenbeza_Header header)
    {
        _header = header;
        _scriptList = new ArrayList<IFenbeza_Script>();
        _scriptManifestList = new ArrayList<IFenbeza_ScriptManifest>();
        _auditScriptList = new ArrayList<IFenbeza_AuditScript>();
    }

    @Override
    public IFenbeza_Header getHeader()
    {
        return _header;
    }

    @Override
    public void addScriptManifest( final IFenbeza_ScriptManifest scriptManifest) throws FenbezaException
    {
        // Rejects calls made before init, and null manifests, with a FenbezaException, so this
        // method never stores null.
        if( _scriptManifestList == null)
        {
            throw new FenbezaException( "List of manifest script component not initialized");
        }
        else if( scriptManifest == null)
        {
            throw new FenbezaException( "scriptManifest is null");
        }
        else
        {
            this._scriptManifestList.add( scriptManifest);
        }
    }

    @Override
    public List<IFenbeza_ScriptManifest> getScriptManifestList()
    {
        // Returns the live list, not a copy, so changes made by the caller show up here.
        return _scriptManifestList;
    }

    @Override
    public void addScript( final IFenbeza_Script script) throws FenbezaException
    {
        if( _scriptList == null)
        {
            throw new FenbezaException( "List of script component not initialized");
        }
        else if( script == null)
        {
            throw new FenbezaException( "Script to add not exist");
        }
        else
        {
            this._scriptList.add( script);
        }
    }

    @Override
    public List<IFenbeza_Script> getScriptList()
    {
        return _scriptList;
    }

    @Override
    public void addAuditScript( final IFenbeza_AuditScript auditScript) throws FenbezaException
    {
        // Unlike the other adders, this does no checks: before init it throws a
        // NullPointerException, and a null audit script is stored as is.
        this._auditScriptList.add( auditScript);
    }

    @Override
    public List<IFenbeza_AuditScript> getAuditScriptList()
    {
        return _auditScriptList;
    }
}
//CHECKSTYLE:ON Javadoc
