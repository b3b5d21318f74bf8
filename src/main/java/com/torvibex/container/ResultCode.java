package com.torvibex.container;

/**
 * Outcome of a purchase, restore or serial check.
 */
public enum ResultCode {
    SUCCESS,
    ERROR,
    CANCELED
}
