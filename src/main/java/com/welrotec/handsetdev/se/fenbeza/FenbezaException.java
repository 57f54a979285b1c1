/*
 * Checked exception raised by the fenbeza model and XML helpers for invalid input or state; the
 * second constructor keeps the underlying exception as the cause.
 */
package com.welrotec.handsetdev.se.fenbeza;

//CHECKSTYLE:OFF Javadoc
@SuppressWarnings({"PMD.CommentRequired"})
/**
 * Exception for multi-script process.
 * 
 */
public class FenbezaException extends Exception
{
    public FenbezaException( final String message)
    {
        super( message);
    }

    public FenbezaException( final String message, final Exception exception)
    {
        super( message, exception);
    }
}
//CHECKSTYLE:ON Javadoc
