/*
 * Checked exception thrown by the public calls when their preconditions fail; the message says
 * what to fix.
 */
package com.cyrovik.sdk.out.exception;

public class EsException extends Exception {
    public EsException(String message) {
        super(message);
    }
}
