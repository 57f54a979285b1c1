/*
 * Checked exception that carries only a message, with no cause.
 */
package com.welrotec.handsetdev.hdlib.tlv;

public class InvalidTLVException extends Exception {
    public InvalidTLVException(String message) {
        super(message);
    }
}
