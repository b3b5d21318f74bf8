/*
 * Checked exception with only a no-argument constructor; the other error types here extend it.
 */
package com.evrivo.errors;

public class DictionaryException extends Exception {

    public DictionaryException() {
        super();
    }
}
