/*
 * Builds a small HTML page with the open dictionary's name, description and the app and dictionary
 * versions, and shows it in a WebView that fills the screen. getAboutHtml is static, so other
 * screens can reuse it with any context and dictionary.
 */
package com.torvibex.dictionary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torvibex.ActionBarActivity;
import com.evrivo.core.Dictionary;

/**
 * About page of the open dictionary.
 */
public class AboutActivity extends ActionBarActivity {

    /** Name, description and versions (app / dictionary) of the dictionary as HTML. */
    public static String getAboutHtml(Context context, Dictionary dictionary) {
        // Each value passes through htmlEncode, so characters like < or & in names show as text
        // instead of breaking the markup.
        return "<html><body><h2>" + TextUtils.htmlEncode(dictionary.getBrandName(context)) + "</h2>"
                + "<p>" + TextUtils.htmlEncode(dictionary.getDescription()) + "</p>"
                + "<p>" + TextUtils.htmlEncode(LaunchApplication.getVersionName()) + " / "
                + TextUtils.htmlEncode(dictionary.buildVersion()) + "</p></body></html>";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView web = new WebView(this);
        setContentView(web);
        // The page is loaded as a string with its own base URL and is declared utf-8 HTML; there
        // is no history URL.
        web.loadDataWithBaseURL("shdd:/translation",
                getAboutHtml(this, LaunchApplication.getInstance().getReadySession(this).getCurrentDictionary()),
                "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
