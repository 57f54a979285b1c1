package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access multi-script data
 * 
 */
public interface IFenbeza_Header
{

    /**
     * Set the file format information into header
     * 
     * @param format
     */
    void setFormat( FenbezaFileFormat format);

    /**
     * Set the file description in header
     * 
     * @param description
     */
    void setDescription( String description);

    /**
     * Set the file version in header
     * 
     * @param version
     */
    void setVersion( String version);

}
//CHECKSTYLE:ON Javadoc
