package com.evrivo.core;

/**
 * Display state of a word list adapter.
 */
public enum ViewState {
    Undefined
}
