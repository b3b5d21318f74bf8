package com.evrivo.analytics;

/**
 * Steps of the purchase funnel, with the Google Analytics product action and checkout step of
 * each.
 */
public enum CommerceAction {
    SHOW_DESCRIPTION("detail", 0),
    DEMO("detail", 0),
    PROMO("detail", 0),
    GO_TO_BUY("checkout", 1);

    public final String productAction;
    public final int checkoutStep;

    CommerceAction(String productAction, int checkoutStep) {
        this.productAction = productAction;
        this.checkoutStep = checkoutStep;
    }
}
