package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to access system call
 * 
 */
public interface IFenbezaSystemCall
{

    /**
     * Base 64 decoding : create an byte array from a base64 string
     * 
     * @param base64Data base64 encoded data
     * @return decoded value
     */
    byte[] base64Decode( String base64Data);
}

//CHECKSTYLE:ON Javadoc
