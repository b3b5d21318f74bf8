/*
 * Renders the HTML body of a NewsItem in a WebView and sends any link the user taps to an external
 * viewer. loadNewsItem blanks the WebView, clears its cache, wraps the body in a minimal html page
 * with an optional font style and loads it. onResume wipes the content whenever the news and ads
 * agreement has not been given. The brand's default theme colours the backgrounds of both views.
 */
package com.torvibex.container;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.news.model.NewsItem;

public class NewsContentFragment extends Fragment {

    private WebView webView;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.mnews_content_view,  null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView) view.findViewById(R.id.content_news_webview);
        applyStyle();
    }

    private void resetWebView() {
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        // An empty page is loaded under the same base URL that real content uses, so the view
        // stays blank until loadNewsItem runs.
        webView.loadDataWithBaseURL("fake://", "", "text/html", "UTF-8", null);
        webView.setWebViewClient(new LinkWebViewClient());
    }

    class LinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            LaunchApplication.getInstance().getDictionaryEngine().trackActionEvent("OPEN_NEWS_LINK", "NEWS", url);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyStyle();
    }

    private void applyStyle() {
        final ThemeSelector themeSelector = BrandSpecs.getInstance().getDefaultTheme();
        // A null theme leaves the default backgrounds. This also runs again from onStart().
        if(themeSelector != null) {
            themeSelector
                    .applyBackground(false, contentView)
                    .applyBackground(false, webView)
            ;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the agreement, the item on screen is wiped each time the fragment resumes.
        if(!SettingsActivity.isNewsAdsAgreed()) resetWebView();
    }

    /** Loads html into a webview */
    void loadNewsItem(NewsItem newsItem) {
        // Reset previous data
        webView.loadUrl("about:blank");
        webView.clearCache(true);
        // Load html data
        String data = "<html><style>/*font*/</style><body>"+newsItem.getBody()+"</body></html>";
        if(FontProvider.hasStyle(FontProvider.StyleTarget.NEWS_BODY)) {
            data = data.replace("/*font*/",
                    FontProvider.getStyleText(FontProvider.StyleTarget.NEWS_BODY)+FontProvider.getStyleValue(FontProvider.StyleTarget.NEWS_BODY));
        }
        webView.loadDataWithBaseURL("fake://", data, "text/html", "UTF-8", null);
        // The link client is set again after each load, so taps on links in this body go through
        // LinkWebViewClient.
        webView.setWebViewClient(new LinkWebViewClient());
    }
}
