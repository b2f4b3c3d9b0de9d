/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.zalrevio.core.exception;

public class NoSdcardException extends Exception {

    public NoSdcardException(String message) {
        super(message);
    }
}
