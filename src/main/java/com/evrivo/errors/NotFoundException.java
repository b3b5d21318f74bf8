package com.evrivo.errors;

/**
 * DictionaryException subtype with no added state or message.
 */
public class NotFoundException extends DictionaryException {

    public NotFoundException() {
        super();
    }
}
