package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Interface used to log data.
 * 
 */

public interface IFenbezaLogger
{
    /**
     * 
     * Log data
     * 
     * 
     * @param logLevel trace level
     * @param logData data to be logged
     */
    void write( int logLevel, String logData);
}

//CHECKSTYLE:ON Javadoc
