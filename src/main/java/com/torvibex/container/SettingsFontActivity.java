/*
 * Hosts the font size fragment with an Up button. When the word list text size or the article font
 * size changes, it broadcasts a fixed key so that screens showing that text can redraw.
 */
package com.torvibex.container;

import android.os.Bundle;
import android.view.MenuItem;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.BroadcastHelper;

/**
 * The font sizes of the word list and the articles.
 */
public class SettingsFontActivity extends ActionBarActivity {

    public static void onListTextSizeChanged() {
        BroadcastHelper.sendAction("settings_list_text_size");
    }

    public static void onFontSizeChanged() {
        BroadcastHelper.sendAction("settings_article_font_size");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the fragment, so it is added only on first
        // creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFontFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
