package com.torvibex.dictionary;

import android.os.Bundle;
import android.text.TextUtils;

import com.evrivo.core.WordItem;
import com.torvibex.container.Utils;

/**
 * Entry for other apps: looks up the text of extra "value" in the current dictionary and shows
 * its article. Result 10 = article shown, 14 = no article found.
 */
public class StartTranslateActivity extends TranslationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LaunchApplication.enableOdApi();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Bundle createContent() {
        String text = getIntent().getStringExtra("value");
        WordItem item = TextUtils.isEmpty(text) ? null
                : LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary().openWord(text, -1, true);
        setResult(item != null ? 10 : 14);
        return item != null ? Utils.createItemBundle(item) : null;
    }
}
