package com.torvibex.container.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

/**
 * Mails to the publisher: subject with the app (and product), device information as body.
 */
public class MailHelper {

    /** "<app> <version>", with " - <product>" when a product is given. */
    public static String getSubject(Context context, Product2 product) {
        final String app = context.getApplicationInfo().loadLabel(context.getPackageManager()) + " "
                + LaunchApplication.getVersionName();
        return product == null ? app : app + " - " + product.getTitle(" ");
    }

    /** Device information for support. */
    public static String getBody(Context context) {
        return "\n\n----\n" + "App: " + context.getPackageName() + " " + LaunchApplication.getVersionName() + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
    }

    /** Opens the mail app with the mail; throws ActivityNotFoundException without one. */
    public static void sendMail(Context context, String to, String subject, String body) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
