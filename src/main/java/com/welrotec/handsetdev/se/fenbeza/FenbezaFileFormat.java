package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc

@SuppressWarnings({"PMD.CommentRequired"})
/**
 * enumeration format of multi-script file
 * 
 */
public enum FenbezaFileFormat {
    // After UNKNOWN_FORMAT, constants are declared in ascending version order.
    UNKNOWN_FORMAT,
    FORMAT_1_0,
    FORMAT_1_1,
    FORMAT_1_2,
    FORMAT_2_0;
}

//CHECKSTYLE:ON Javadoc
