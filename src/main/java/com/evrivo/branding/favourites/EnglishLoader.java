/*
 * XML favourites loader for English entries. Each word node carries a text, a sort key and, if
 * present, a numeration, and is matched to a dictionary word through those fields.
 * loadFromDictionary sets the language tag to "engl" before the parent handles the node. loadItems
 * selects the word list for the node's language, looks the word up and attaches any extras read
 * from the node. addNode builds the tree of EnglishRequest nodes from the depth of the parse
 * stack.
 */
package com.evrivo.branding.favourites;

import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs.HostCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class EnglishLoader extends XmlFavouritesLoader {

	public EnglishLoader(HostCallbacks callbacks, Dictionary dic) {
		super(callbacks, dic);
	}

	@Override
	protected List<WordItem> loadItems(FavouriteNode node) throws SAXException {
		// Capacity 1, since at most one word is added.
		List<WordItem> result = new ArrayList<WordItem>(1);
		dictionary.selectList(wordListIndices.get(node.values.get(languageTag)));
		// Field indices 0 and 2 are matched against the text and the sort key; when a numeration
		// is present, index 11 is matched against it as well.
		int[] indices = new int[]{0, 2};
		String[] wordBaseAndSortKey = new String[]{node.values.get(textTag), node.values.get(sortKeyTag)};
		if (!TextUtils.isEmpty(node.values.get(numerationTag))) {
			indices = new int[]{0, 2, 11};
			wordBaseAndSortKey = new String[]{node.values.get(textTag), node.values.get(sortKeyTag), node.values.get(numerationTag)};
		}
		final int index = dictionary.getWordByVariants(indices, wordBaseAndSortKey, true);
		// A negative index means no match and gives an empty list, not an error; a match whose
		// item cannot be loaded throws parseError.
		if (index >= 0) {
			final WordItem wordItem = dictionary.lookupWordItem(null, index, false, false);
			if (wordItem == null){
				throw parseError();
			} else {
				final FavouriteExtras extras = readExtras(node);
				if (extras != null) {
					wordItem.setExtras(extras.toJson().toString());
				}
				result.add(wordItem);
			}
		}
		return result;
	}

	@Override
    protected void addNode() {
        int s = stack.size();
		// Depth 2 starts a new root; deeper elements become children in the current node's last
		// child list; depths below 2 add no node.
		if (s == 2) {
            EnglishRequest node = new EnglishRequest(null);
            roots.add(node);
            setCurrent(node);
        } else if (s > 2) {
            EnglishRequest node = new EnglishRequest(getCurrent());
            getCurrent().lastChildList().add(node);
            setCurrent(node);
        }
    }

	@Override
    protected List<WordItem> loadFromDictionary(FavouriteNode node) throws Exception {
		// Overwrites any language value from the XML, so the word list is always taken from the
		// entry keyed by "engl".
		node.values.put(languageTag, "engl");
		return super.loadFromDictionary(node);
	}

	protected class EnglishRequest extends FavouriteNode {
        EnglishRequest(FavouriteNode parent) {
            super(parent);
        }

        @Override
        public boolean isWordEntry() {
			// Only nodes that have both a text and a sort key count as word entries.
			return values.containsKey(textTag) && values.containsKey(sortKeyTag);
		}
    }

}
