package com.google.euiccpixel.exception;

/**
 * Exception class to save error message when OPL sideload failed.
 */
public class OplSideloadException extends Exception {
    private String errorMessage;

    public OplSideloadException(String message) {
        // No message reaches the superclass, so getMessage() is null. Read the text through
        // getErrorMessage().
        super();
        errorMessage = message;
    }

    public String getErrorMessage() {
        // Null is mapped to "" so callers never see null.
        if (errorMessage == null) {
            return "";
        }
        return errorMessage;
    }
}
