/*
 * Activity that hosts a login page in a WebView. On create it finishes with result 1 when offline;
 * otherwise it subscribes to a login URL cached on the controller and loads that URL once it
 * arrives, keeping the WebView disabled until the first page finishes. The web client intercepts
 * navigation: a non-empty jwt query parameter starts controller.login, and the activity then
 * finishes with result 0 or an error-derived code. Two fixed paths open outside the WebView
 * through a Custom Tabs intent. Subscriptions are collected in loadDisposable and released in
 * onDestroy.
 */
package com.galmefen.user_core_manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.widget.ContentLoadingProgressBar;

import d.b.k.l_2;

import app.core.res.LayoutIds;
import app.core.res.ViewIds;
import app.core.usercore.DefaultUserCoreController;
import app.core.usercore.UserCoreController;
import app.core.usercore.UserCoreErrors;
import app.core.usercore.UserCoreManagerHolder;
import app.core.utils.network.NetworkUtils;

import f.a.s;
import f.a.y.e.d.u;

import java.util.Arrays;
import java.util.List;

public class UserCoreActivityAcesBilingual extends l_2 {

    /**
     * Looked up under the DEFAULT_CONTROLLER key when the activity is constructed. onCreate casts
     * it to DefaultUserCoreController, so that key must map to that type.
     */
    public UserCoreController controller = UserCoreManagerHolder.getManager().getController("DEFAULT_CONTROLLER");

    public ContentLoadingProgressBar progressBar;
    public WebView webView;
    /**
     * Collects the URL and login subscriptions. It becomes null after onDestroy, which handleUrl
     * checks before adding a login subscription.
     */
    public f.a.v.b loadDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_user_core_aces);
        d.b.k.a actionBar = h0();
        if (actionBar != null) {
            actionBar.y("");
            actionBar.p(true);
        }

        if (!NetworkUtils.isOnline(this)) {
            // Returns right after finishing, so the views are never looked up and stay null; the
            // loading helpers check for that.
            finishWithResult(this, 1);
            return;
        }

        progressBar = findViewById(ViewIds.progress_bar);

        webView = findViewById(ViewIds.user_core_aces_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new UserCoreWebViewClient());
        // Cache and all cookies are cleared before the page loads, so it does not start from an
        // earlier session's stored state.
        webView.clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);

        loadDisposable = new f.a.v.b();

        // The page URL is built once and kept in the controller
        DefaultUserCoreController defaultController = (DefaultUserCoreController) controller;
        // Only the first activity to run builds the URL source, from configObservable and
        // createLoginUrl. Later instances reuse the one stored on the controller, and it captures
        // the application context rather than this activity.
        if (defaultController.loginUrlSingle == null) {
            Context appContext = getApplicationContext();
            f.a.l_2 urlObservable = defaultController.configObservable.s(f.a.a0.a.c)
                    .o(config -> defaultController.createLoginUrl(appContext, config));
            defaultController.loginUrlSingle = new u<>(urlObservable, null);
        }
        s<String> urlSingle = defaultController.loginUrlSingle.f(f.a.u.a.a.b());

        // a finishes with result 4 and re-enables the view; d takes the delivered value as the URL
        // string and loads it.
        f.a.z.b disposable = new f.a.z.b() {
            @Override
            public void a(Throwable e) {
                finishWithResult(UserCoreActivityAcesBilingual.this, 4);
                hideLoading();
            }

            @Override
            public void d(Object o) {
                webView.loadUrl((String) o);
            }
        };

        urlSingle.h(disposable);
        loadDisposable.c(disposable);
        // Runs after subscribing. It stays in effect until hideLoading runs: on the first finished
        // page, on failure, on login completion, or in onDestroy.
        showLoading();
    }

    private void showLoading() {
        if (webView != null) {
            webView.setEnabled(false);
        }
        if (progressBar != null) {
            progressBar.post(() -> progressBar.d());
        }
    }

    public final void hideLoading() {
        if (webView != null) {
            webView.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.post(() -> progressBar.a());
        }
    }

    public final void finishWithError(Throwable e) {
        // A ResultException carrying resultCode 2 finishes with 2; any other throwable finishes
        // with 4.
        int result = e instanceof UserCoreErrors.ResultException ? ((UserCoreErrors.ResultException) e).resultCode : 4;
        finishWithResult(this, result);
        hideLoading();
    }

    public final void finishCancelled() {
        finishWithResult(this, 0);
        hideLoading();
    }

    /**
     * setResult comes before finish so the code is set before the activity closes.
     */
    public static void finishWithResult(UserCoreActivityAcesBilingual activity, int result) {
        activity.setResult(result);
        activity.finish();
    }

    @Override
    public boolean p0() {
        onBackPressed();
        return true;
    }

    public static void onPageLoaded(UserCoreActivityAcesBilingual activity) {
        activity.hideLoading();
    }

    public class UserCoreWebViewClient extends WebViewClient {

        /**
         * Only the first onPageFinished hides the loading state. Pages reached later through links
         * in the WebView do not trigger it again.
         */
        public boolean firstLoad = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Uri uri = Uri.parse(url);
            return handleUrl(webView.getContext(), uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(webView.getContext(), uri);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (firstLoad) {
                UserCoreActivityAcesBilingual.onPageLoaded(UserCoreActivityAcesBilingual.this);
            }

            firstLoad = false;
        }

        /**
         * Returning true keeps the WebView from loading the URL itself; false lets it load
         * normally.
         */
        public final boolean handleUrl(Context context, Uri uri) {
            boolean handled = false;
            final String jwtParameter = uri.getQueryParameter("jwt");

            // For a URL whose query is jwt=abc, the URL is consumed and login runs with abc.
            // showLoading then disables the page until finishCancelled (result 0) or
            // finishWithError runs.
            if (!TextUtils.isEmpty(jwtParameter)) {
                handled = true;

                if (loadDisposable != null) {
                    loadDisposable.c(controller.login(jwtParameter)
                            .e(() -> finishCancelled(), throwable -> finishWithError(throwable)));
                }
                showLoading();

            } else {
                String path = uri.getPath();
                List<String> pathsToOpenInCustomTab = Arrays.asList(new String[]{
                        "/reset-password"
                        , "/support"});

                // The path must match exactly, so a trailing slash or a deeper path such as
                // /support/faq stays in the WebView.
                handled = pathsToOpenInCustomTab.contains(path);
                if (handled) {
                    // Opens the page in a Custom Tab
                    Intent customTabIntent = new Intent(Intent.ACTION_VIEW);
                    customTabIntent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
                    if (!customTabIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
                        Bundle sessionExtras = new Bundle();
                        // A null session binder is stored under the session key.
                        sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null);
                        customTabIntent.putExtras(sessionExtras);
                    }
                    customTabIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                    customTabIntent.putExtras(new Bundle());
                    customTabIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                    customTabIntent.setData(uri);
                    d.i.f.a.j(context, customTabIntent, null);
                }
            }
            return handled;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideLoading();
        // The field is nulled after release, so a jwt navigation arriving afterwards skips the
        // login subscription in handleUrl.
        if (loadDisposable != null) {
            loadDisposable.f();
            loadDisposable = null;
        }
    }
}
