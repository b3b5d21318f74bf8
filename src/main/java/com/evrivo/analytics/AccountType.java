/*
 * Names three account kinds, each labelled with its own constant name; trackAccountEvent passes
 * that label on as a product event's category.
 */
package com.evrivo.analytics;

public enum AccountType {
    IVS, MZ, EAC;

    public String getLabel() {
        final String label;
        switch (this) {
            case IVS:
                label = "IVS";
                break;
            case MZ:
                label = "MZ";
                break;
            case EAC:
                label = "EAC";
                break;
            default:
                label = "ACCOUNT";
        }
        return label;
    }
}
