/*
 * Word-forms variant of the article screen: it uses its own layout and builds the content from the
 * "as" and "item" extras. A null result, as in MORPHO mode with no morphology list, finishes the
 * screen in the parent's onCreate.
 */
package com.torvibex.dictionary;

import android.os.Bundle;

import com.oup.elt.dicts.bilingual.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

/**
 * Shows the word forms of an item or a linked article (extras "as" = MorphoMode, "item").
 */
public class TranslationMorphoActivity extends TranslationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the brand setup sees the layout already set, or a
        // finishing screen.
        BrandSpecs.getInstance().setupMorphoActivity(this);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.translation_morpho_activity;
    }

    @Override
    protected Bundle createContent() {
        return TranslationMorphoFragment.createContent(LaunchApplication.getInstance().getOrCreateSession(),
                (TranslationMorphoFragment.MorphoMode) getIntent().getSerializableExtra("as"),
                (WordItem) getIntent().getSerializableExtra("item"));
    }
}
