/*
 * Loader variant used to count favourites rather than load them. loadWordItems returns one empty
 * WordItem for each comma-separated entry of text, without any dictionary lookup. MeasureCounter
 * is the matching callback: it counts each added word and folder, and most of its other methods
 * throw. It therefore works only where just the add calls, finishInit and getCount are used.
 */
package com.evrivo.branding.favourites;

import android.content.Context;

import com.evrivo.branding.BrandSpecs.HostCallbacks;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

public class MeasureLoader extends OldXmlFavouritesLoader {
	public MeasureLoader(HostCallbacks callbacks, Dictionary dic) {
		super(callbacks, dic);
	}

    @Override
	protected List<WordItem> loadWordItems() {
		// The list is selected even though no lookup follows here.
		dictionary.selectList(wordListIndices.get(speechPart));
		// "a,b,c" gives three items; an empty text or "a,," gives one, since split keeps a lone
		// empty string and drops trailing empty ones.
		String[] splitted = text.split(",");
		List<WordItem> result = new ArrayList<WordItem>();
		for (String aSplitted : splitted) {
			result.add(new WordItem());
		}
		return result;
	}

	public static class MeasureCounter implements HostCallbacks {

		private int count;

		@Override
		public void beginInit() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public void setTotalCount(int itemsCount) {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public boolean addFavouriteWord(WordItem wordItem, List<String> folder) {
			count++;
			return true;
		}

        @Override
        public boolean addFavouriteFolder(final String folderName, List<String> folder) {
            count++;
            return true;
        }

		@Override
		public void finishInit(boolean success) {
		}

		@Override
		public Context getContext() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		@Override
		public Dictionary getDictionary() {
			throw new UnsupportedOperationException("This class only for measure");
		}

		public int getCount() {
			return count;
		}
	}

}
