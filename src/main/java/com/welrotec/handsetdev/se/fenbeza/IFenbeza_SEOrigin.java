package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza_SEOrigin
{

    // Platform, patch version and customer identifiers are plain strings, each with a setter and a
    // getter.
    void setPlatformId( String value);

    void setPatchVersion( String value);

    void setCustomerId( String value);

    String getPlatformId();

    String getPatchVersion();

    String getCustomerId();

}
//CHECKSTYLE:ON Javadoc
