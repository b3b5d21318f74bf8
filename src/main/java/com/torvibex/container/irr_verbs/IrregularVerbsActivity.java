/*
 * A screen with no content view of its own that, after the base setup, only titles itself with the
 * irregular-verbs entry's title.
 */
package com.torvibex.container.irr_verbs;

import android.os.Bundle;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.navigation.ProductType;

/**
 * The irregular verbs screen (drawer entry IRREGULAR_VERBS).
 */
public class IrregularVerbsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ProductType.IRREGULAR_VERBS.getTitle());
    }
}
