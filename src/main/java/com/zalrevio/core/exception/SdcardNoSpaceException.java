/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.zalrevio.core.exception;

public class SdcardNoSpaceException extends Exception {

    public SdcardNoSpaceException(String message) {
        super(message);
    }
}
