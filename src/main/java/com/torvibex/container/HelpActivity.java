package com.torvibex.container;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;

/**
 * The user guide: the page of the help address in the catalogue settings.
 */
public class HelpActivity extends ActionBarActivity {

    /** The address of the page. */
    protected String getUrl() {
        return AppSettings.getInstance().getHelpUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final WebView page = new WebView(this);
        setContentView(page);
        final String url = getUrl();
        if (!TextUtils.isEmpty(url)) {
            page.loadUrl(url);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
