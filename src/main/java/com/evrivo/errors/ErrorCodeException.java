package com.evrivo.errors;

/**
 * DictionaryException subtype that keeps an int code given at construction.
 */
public class ErrorCodeException extends DictionaryException {

    private final int code;
    
    public ErrorCodeException(final int code) {
        super();
        this.code = code;
    }
}
