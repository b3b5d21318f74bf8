/*
 * Brand settings for products where the source or target language appears in JNIEngine.languages.
 * Such products get a second style index and a table update once per language code, which is
 * tracked by a flag in the given SharedPreferences. Word text carries an encoded variant when the
 * item has one. The brand has no default theme, shows the search field and is offline only.
 */
package com.evrivo.branding;

import android.content.SharedPreferences;

import com.torvibex.container.ThemeSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.core.db.WordListStore;
import com.evrivo.wrappers.engine.JNIEngine;

public class EastTableBranding extends BrandSpecs
{
    @Override
    public int[] getStyleIndices()
    {
        // Both languages of the current product are checked, so one match is enough to return {0,
        // 1}; otherwise only index 0 is returned.
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (JNIEngine.languages.contains(LanguageSettings.fromCode(product.fromLang)) ||
            JNIEngine.languages.contains(LanguageSettings.fromCode(product.toLang)))
        {
            return new int[]{ 0, 1 };
        }

        return new int[] { 0 };
    }

    @Override
	public String getWordText(WordItem item)
    {
		// An item with a variant becomes its word and variant joined by WordListStore.joinEncoded;
		// an item without one is its plain word.
		return item.hasVariant() ?
				WordListStore.joinEncoded(new String[] { item.getWord(), item.getVariant()}) : item.getWord();
    }


    @Override
    public boolean shouldUpdateTable(SharedPreferences p, Product2 dictionary, String currentLanguageCode)
    {
        if(JNIEngine.languages.contains(LanguageSettings.fromCode(dictionary.fromLang)) ||
                JNIEngine.languages.contains(LanguageSettings.fromCode(dictionary.toLang)))
        {
            //tables are updated only once per language code
            final String prefKey = "TABLE_EAST_ALREADY_UPDATED_PREFIX_" + currentLanguageCode;
            // Only the key's presence is tested. The first call for a code stores the flag and
            // returns true, and later calls return false. apply() updates the in-memory
            // preferences at once, so a repeated call sees the key.
            if(p.contains(prefKey))
                return false;
            else
                p.edit().putBoolean(prefKey, true).apply();
            return true;
        }

        // Products with neither language in the set write no flag and defer to the base rule.
        return super.shouldUpdateTable(p, dictionary, currentLanguageCode);
    }

	public boolean usesEastTables() {
		return true;
	}

	@Override
	public ThemeSelector getDefaultTheme()
	{
		return null;
	}

	public boolean showsSearchField()
	{
		return true;
	}

	public boolean isOfflineOnly()
	{
		return true;
	}
}
