package com.torvibex.container.layout;

import android.content.Context;
import android.content.Intent;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.WordsActivity;

/**
 * Intents that open the app.
 */
public class IntentFactory {

    /** The dictionary screen, looking up the word when one is given. */
    public static Intent createBaseIntent(Context context, String word) {
        final Intent intent = new Intent(context, WordsActivity.class);
        if (word != null) {
            intent.putExtra("launch_state_word", word);
        }
        return intent;
    }

    /** The app's start screen. */
    public static Intent createDefaultIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** The base intent opening the product, or the default intent without a product. */
    public static Intent createLaunchIntent(Product2 product, Intent base, Intent fallback) {
        return product == null ? fallback : base.putExtras(WordsActivity.createLaunchBundle(product, -1, null));
    }
}
