package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza_AuditScript
{

    /**
     * @param base64Decoding
     * @param content
     */
    void setAuditScriptContent( boolean base64Decoding, byte[] content);

    /**
     * @return script name
     */
    String getAuditScriptName();
    
    /**
     * @return script content
     */
    byte[] getAuditScriptContent();

}
//CHECKSTYLE:ON Javadoc
