package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza_Script
{

    /**
     * @param scriptName
     */
    void initScript( String scriptName);

    /**
     * @param base64Decoding
     * @param content
     */
    void setScriptContent( boolean base64Decoding, byte[] content);

    // Read-side counterparts of initScript and setScriptContent, used once a script has been
    // filled in.
    String getScriptName();
    
    byte[] getScriptContent();

}
//CHECKSTYLE:ON Javadoc
