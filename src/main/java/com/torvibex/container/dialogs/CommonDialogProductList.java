/*
 * Turns an array of products into the rows of a character-sequence list dialog, one row per
 * product, in array order.
 */
package com.torvibex.container.dialogs;

import android.text.Html;

import com.torvibex.container.catalog.Product2;

import java.util.ArrayList;
import java.util.List;

/**
 * Common dialog listing products by name.
 */
public class CommonDialogProductList extends CommonDialogCharSequenceList {

    public static class ProductListArgs extends ListArgs {

        public ProductListArgs setProducts(Product2[] products) {
            final List<CharSequence> names = new ArrayList<>();
            for (Product2 product : products) {
                // The name is built with "<br/>" and parsed by Html.fromHtml, so any such markup
                // shows as a line break in the row instead of as a raw tag.
                names.add(Html.fromHtml(product.formatName("<br/>", true)));
            }
            setItems(names);
            return this;
        }
    }
}
