/*
 * Loader variant that maps one favourites entry to dictionary words. With a numeration, it looks
 * up a single word by sort key and numeration. Otherwise it looks up each comma-separated value of
 * text paired with the sort key, following reference entries to the word they point to.
 */
package com.evrivo.branding.favourites;

import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs.HostCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class WordListLoader extends OldXmlFavouritesLoader {
	public WordListLoader(HostCallbacks callbacks, Dictionary dic) {
		super(callbacks, dic);
	}

    @Override
	protected List<WordItem> loadWordItems() throws SAXException {
		dictionary.selectList(wordListIndices.get(speechPart));
		String[] splitted = text.split(",");
		List<WordItem> result = new ArrayList<WordItem>(splitted.length);
		for (String wordval : splitted) {
			wordval = wordval.trim();
			// The numeration branch runs for the first value only and then breaks, so at most one
			// item results.
			if (!TextUtils.isEmpty(numeration)) {
				// Field indices 0 and 21 are matched against the sort key and the numeration;
				// wordval is not used in this branch.
				final int index = dictionary.getWordByVariants(new int[]{0, 21}, new String[]{sortKey, numeration}, true);
				if (index >= 0) {
					final WordItem wordItem = dictionary.lookupWordItem(null, index, false, false);
					if (wordItem != null && wordItem.getIndex() != -1) {
						result.add(wordItem);
					}
				}
				break;
			} else {
				final int index = dictionary.findWordByPair(sortKey, wordval, true);
				if (index >= 0) {
					final WordItem wordItem = dictionary.lookupWordItem(null, index, false, false);
					// A found index whose item cannot be loaded throws here, unlike the numeration
					// branch, which simply skips it.
					if (wordItem == null || wordItem.getIndex() == -1) {
						throw parseError();
					}
					// A reference is replaced by the word it points to; a reference that cannot be
					// resolved is skipped without an error.
					if (!wordItem.isReference()) {
						result.add(wordItem);
					} else {
						final WordItem realWordItem = dictionary.getReferencedWord(wordItem);
						if (realWordItem != null && realWordItem.getIndex() != -1) {
							result.add(realWordItem);
						}
					}
				}
			}
		}
		return result;
	}

}
