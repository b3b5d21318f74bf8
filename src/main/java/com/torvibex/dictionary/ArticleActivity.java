package com.torvibex.dictionary;

import android.os.Bundle;

import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.List;

/**
 * Article screen for one entry of a special list (extras "list_type", "idx", "flags"), such as
 * the additional-information articles of the drawer.
 */
public class ArticleActivity extends TranslationActivity {

    @Override
    protected Bundle createContent() {
        DictionaryManager2 session = LaunchApplication.getInstance().getOrCreateSession();
        JNIEngine.eWordListType type = JNIEngine.eWordListType.valueOf(getIntent().getStringExtra("list_type"));
        List<Integer> lists = session.getDictionaries().getList(type);
        if (lists == null || lists.isEmpty()) {
            return null;
        }
        WordItem item = new WordItem().withListId(lists.get(0)).withPosition(getIntent().getIntExtra("idx", 0));
        return TranslationFragment.createWordBundle(item, getIntent().getBundleExtra("flags"));
    }
}
