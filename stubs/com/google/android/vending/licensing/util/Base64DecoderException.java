// Stands in for Base64DecoderException of Google's licensing library (com.google.android.vending.licensing, served by no registry).
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
