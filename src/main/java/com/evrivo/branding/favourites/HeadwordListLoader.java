/*
 * Variant of the plist favourites loader for files whose word entries carry Text and SpeechPart
 * plus an optional Numeration, with no Sortkey. Parsing, tree building and emitting stay in the
 * parent. Only node creation and the dictionary lookup are replaced, and node creation is replaced
 * so that nodes use the narrower word-entry test.
 */
package com.evrivo.branding.favourites;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class HeadwordListLoader extends XmlFavouritesLoader {
	public HeadwordListLoader(BrandSpecs.HostCallbacks callback,
							 Dictionary dictionary) {
		super(callback, dictionary);
	}

	@Override
	protected List<WordItem> loadItems(FavouriteNode node) throws SAXException {
		List<WordItem> items = new ArrayList<WordItem>(1);
		dictionary.selectList(wordListIndices.get(node.values.get(languageTag)));

		// Matches on variant slots 0 and 3, widened to slots 0, 3 and 11 when a Numeration value
		// exists. A negative index means no match and yields an empty list. Unlike the parent,
		// this lookup attaches no extras.
		int[] searchParams = new int[]{0, 3};
		String[] searchArgs = new String[]{
			node.values.get(textTag),
			node.values.get(speechPartTag)};

		if (node.values.get(numerationTag) != null) {
			searchParams = new int[]{0, 3, 11};
			searchArgs = new String[]{
				node.values.get(textTag),
				node.values.get(speechPartTag),
				node.values.get(numerationTag)};
		}
		int wordIndex = dictionary.getWordByVariants(searchParams, searchArgs, true);
		// not an error - word could not be found, just skip it
		if (wordIndex >= 0) {
			WordItem wordItem = dictionary.lookupWordItem(null, wordIndex, false, false);
			if (wordItem == null) {
				throw parseError();
			}
			items.add(wordItem);
		}
		return items;
	}

	@Override
	protected void addNode() {
		// The depth rule is the same as the parent's: a stack size of 2 means plist > array >
		// dict, which is a root.
		int level = stack.size();
		if (level == 2) {
			HeadwordNode node = new HeadwordNode(null);
			roots.add(node);
			setCurrent(node);
		} else if (level > 2) {
			HeadwordNode node = new HeadwordNode(getCurrent());
			getCurrent().lastChildList().add(node);
			setCurrent(node);
		}
	}

	protected class HeadwordNode extends FavouriteNode {
		HeadwordNode(FavouriteNode parent) {
			super(parent);
		}

		@Override
		public boolean isWordEntry() {
			return values.containsKey(textTag) && values.containsKey(speechPartTag);
		}
	}
}
