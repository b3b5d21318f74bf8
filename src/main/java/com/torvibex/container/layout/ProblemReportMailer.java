package com.torvibex.container.layout;

import android.app.Activity;

import com.torvibex.container.Utils;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * The "report a problem" mail: about the open product when there is one.
 */
public class ProblemReportMailer {

    /** A product is open, so the report tells which. */
    public static boolean shouldAttachProduct(Activity activity) {
        return LaunchApplication.getCurrentProduct() != null;
    }

    public static String buildReport(Activity activity, Product2 product) {
        return (product == null ? "" : "Product: " + product.getTitle(" ") + " (" + product.id + ")\n")
                + MailHelper.getBody(activity);
    }

    public static boolean isTestMode(Activity activity) {
        return Utils.isTestModeOn();
    }

    public static void sendReport(Activity activity, String to, String text, boolean testMode) {
        final Product2 product = shouldAttachProduct(activity) ? LaunchApplication.getCurrentProduct() : null;
        MailHelper.sendMail(activity, to, (testMode ? "[test] " : "") + MailHelper.getSubject(activity, product), text);
    }
}
