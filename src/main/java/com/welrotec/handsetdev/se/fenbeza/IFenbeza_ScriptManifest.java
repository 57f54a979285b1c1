package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza_ScriptManifest
{

    /**
     * Set script name into manifest data
     * 
     * @param value
     */
    void setScriptName( String value);

    /**
     * Set script version into manifest data
     * 
     * @param value
     */
    void setScriptVersion( String value);

    /**
     * Set script description into manifest data
     * 
     * @param value
     */
    void setScriptDescription( String value);

    // Takes the update kind as an enum value, which getUpdateType below returns.
    void setUpdateType( FenbezaUpdateType fenbezaUpdateType);

    // The origin is passed as one object, so platform, patch version and customer identifiers stay
    // grouped with this manifest.
    void setSEOrigin( IFenbeza_SEOrigin seOrigin);

    /**
     * Set an audit script name associated to current script
     * 
     * @param value
     */
    void setAuditScriptName( String value);

    /**
     * Get the script name
     * 
     * @return script name
     */
    String getScriptName();

    /**
     * @return update type
     */
    FenbezaUpdateType getUpdateType();

    /**
     * @return SE Origin object
     */
    IFenbeza_SEOrigin getSEOrigin();

    /**
     * @return audit script name
     */
    String getAuditScriptName();

}
//CHECKSTYLE:ON Javadoc
