/*
 * Gives page scripts in a WebView a small bridge, named "_shdd_js_engine", for opening a store
 * page, composing mail or launching another app. set enables JavaScript and installs one bridge
 * bound to the activity. WebView calls bridge methods off the main thread, so each method posts
 * its work to the activity's main looper through post.
 */
package com.evrivo.translation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.MailHelper;

public class ShddJSEngine {

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public static void set(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ShddJSEngine(activity), "_shdd_js_engine");
    }

    private final Activity activity;

    private ShddJSEngine(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new Handler on the main looper is created for each call, so the work is queued rather than
     * run inline.
     */
    private void post(Runnable r) {
        new Handler(activity.getMainLooper()).post(r);
    }

    @JavascriptInterface
    public void goMarket()
    {
        // Opens the store entry for the hosting app's own package.
        openStore(activity.getPackageName());
    }

    @JavascriptInterface
    public void mailTo(final String to, final String text)
    {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    // "<br>" tags are removed from the text before mailing. If no activity can
                    // handle the mail, the ActivityNotFoundException is swallowed and the call
                    // does nothing.
                    MailHelper.sendMail(activity, to, MailHelper.getSubject(activity, null), text.replaceAll("<br>", ""));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }

    @JavascriptInterface
    public void openApp(final String packageName)
    {
        post(new Runnable() {
            @Override
            public void run() {
                // A null launch intent, for example when the package is not installed, sends the
                // user to its store page instead. FLAG_ACTIVITY_NEW_TASK starts the app in its own
                // task.
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(launchIntent);
                } else
                    DeviceUtils.openMarket(activity, packageName);
            }
        });
    }

    /**
     * Shared by goMarket; the store page is opened on the main thread.
     */
    @JavascriptInterface
    private void openStore(final String packageName)
    {
        post(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.openMarket(activity, packageName);
            }
        });
    }
}
