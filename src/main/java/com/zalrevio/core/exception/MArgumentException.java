/*
 * Checked exception for bad plugin arguments; MCordovaPlugin reports its message as an error.
 */
package com.zalrevio.core.exception;

public class MArgumentException extends Exception {

    public MArgumentException(String message) {
        super(message);
    }
}
