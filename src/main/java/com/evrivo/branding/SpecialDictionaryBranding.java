/*
 * Brand that changes word lookup only for product id "11866" and otherwise keeps base lookup. It
 * reports no word as available, turns flashcards off and marks itself not visible.
 */
package com.evrivo.branding;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;

public class SpecialDictionaryBranding extends BrandSpecs
{
    @Override
    public int findWordIndex(Dictionary activeDict, String strSearched)
    {
        final boolean peregrin = clearCachedNotes();
        if(peregrin)
        {
            // Three engine lookups are tried in order: by text with flag true, then by headword
            // variant, then by text with flag false. The first non-negative index is returned.
            int index = activeDict.getEngine().findWordByText(strSearched, true);
            if(index < 0)
                index = activeDict.getEngine().findWordByHeadwordVariant(strSearched);

            if(index < 0)
                index = activeDict.getEngine().findWordByText(strSearched, false);

            if(index >= 0)
                return index;
        }

        // Reached when the product does not match or all three lookups returned a negative index.
        return super.findWordIndex(activeDict, strSearched);
    }

    @Override
    public boolean isWordAvailable(DictionaryManager2 manager, WordItem phrase)
    {
        return false;
    }

    private boolean clearCachedNotes()
    {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // Compares only the current product's id with "11866".
        return "11866".equals(product.id);
    }

    @Override
    public boolean isFlashcardsEnabled()
    {
        return false;
    }

    @Override
    public boolean isVisible()
    {
        return false;
    }

}
