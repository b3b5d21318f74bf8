/*
 * Brand that treats product id "9113" as a special edition. That product gets voice and pen reader
 * search sources, the GRAMMATIK product type, and search turned off. Any other id defers each
 * answer to the base class. getProductType checks the product passed in; the other methods check
 * LaunchApplication's current product.
 */
package com.evrivo.branding;

import com.torvibex.dictionary.DictionaryStore;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WordsActivity;
import com.torvibex.container.catalog.Product2;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.input.handler.VoiceInputHandler;

import java.util.Collection;
import java.util.LinkedList;

public class SpecialEditionBranding extends BrandSpecs
{
    @Override
    public boolean isSpecialEdition()
    {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // Id "9113" is always special; any other product uses the base answer.
        return product.id.equals("9113") || super.isSpecialEdition();
    }

	@Override
	public Collection<? extends InputHandler> createSearchSources(
        WordsActivity activity, DictionaryManager2 manager, DictionaryStore dictionaryHolder)
    {
        Collection<? extends InputHandler> result;
        final Product2 product = LaunchApplication.getCurrentProduct();
        if (product.id.equals("9113"))
        {
            final LinkedList<InputHandler> list = new LinkedList<InputHandler>();
            result = list;
            // Voice input is added before the pen reader, so it comes first in the returned list.
            list.add(new VoiceInputHandler(activity, manager));
            list.add(new PenReaderInputHandler(dictionaryHolder, activity, manager));
        }
        else
        {
            result = super.createSearchSources(activity, manager, dictionaryHolder);
        }
        return result;
    }

    @Override
    public DictionaryManager2.ProductType getProductType(Product2 product)
    {

        return product.id.equals("9113")
                    ? DictionaryManager2.ProductType.GRAMMATIK
                    : super.getProductType(product);
    }

    @Override
    public boolean isSearchAllowed()
    {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // Search is allowed only when the id is not "9113" and the base class allows it.
        return !product.id.equals("9113") && super.isSearchAllowed();
    }
}
