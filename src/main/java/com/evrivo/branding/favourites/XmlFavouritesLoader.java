/*
 * SAX handler for the plist favourites layout that first builds a tree of FavouriteNode objects
 * and contacts the host only after the whole document is parsed. startElement and endElement keep
 * a stack of open element names, validated against allowedChildren, and a current node. Each dict
 * creates a node, each array opens a child list under the preceding key, and each string stores
 * its text under the preceding key. endDocument counts folders and word entries, reports the
 * total, then walks every root, creating folders and adding the dictionary words found, with Label
 * and highlight pairs attached as FavouriteExtras JSON.
 */
package com.evrivo.branding.favourites;

import android.util.Log;
import android.util.Pair;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFavouritesLoader extends DefaultHandler {
	private final String plistTag;
	private final String arrayTag;
	private final String dictTag;
	private final String keyTag;
	private final String stringTag;

	private final String nameTag;
	final String languageTag;
	private final String elementsTag;
	final String sortKeyTag;
	final String textTag;
	final String speechPartTag;
	final String numerationTag;
	private final String phraseTag;
	private final String labelTag;
	private final String labelSizeTag;
	private final String highlightLabelsTag;
	private final String labelOpenTag;
	private final String labelCloseTag;

	/**
	 * One dict of the plist: its string values by key, and its arrays as child lists by key. A
	 * node is a folder when it has Name, Language and an Elements array, and a word entry when it
	 * has Sortkey, Text and SpeechPart. Other nodes, such as highlight label dicts, are neither
	 * and emit nothing.
	 */
	protected class FavouriteNode {
		final Map<String, String> values = new HashMap<String, String>();
		private final Map<String, List<FavouriteNode>> children = new HashMap<String, List<FavouriteNode>>();
		/**
		 * Records key insertion order so lastChildList can find the array just opened; children
		 * itself is a HashMap and is iterated in no fixed order.
		 */
		private final LinkedList<String> childOrder = new LinkedList<String>();
		final FavouriteNode parent;

		public FavouriteNode(FavouriteNode parent) {
			this.parent = parent;
		}

		/**
		 * A dict may hold one array per key; a second array under the same key throws
		 * IllegalStateException, not a SAXException.
		 */
		void addChildList(String currentKey, ArrayList<FavouriteNode> list) {
			if (children.put(currentKey, list) != null) {
				throw new IllegalStateException("Duplicates keys for Dict");
			}
			childOrder.add(currentKey);
		}

		/**
		 * A folder is added under the path of its ancestor folder names, and then its children are
		 * emitted with that path extended. A child failure other than CallbackException is
		 * printed, and the remaining children still run.
		 */
		void emitTo(LinkedList<String> path) throws Exception {
			if (isFolder()) {
				callback.addFavouriteFolder(values.get(nameTag), path);
				// A copy, so siblings do not see each other's names. Root folder "A" is added with
				// path [], and its contents get ["A"]; a nested folder "B" is added with ["A"],
				// and B's contents get ["A","B"].
				LinkedList<String> mayPath = new LinkedList<String>(path);
				mayPath.add(values.get(nameTag));
				for (String key : children.keySet()) {
					for (FavouriteNode child : children.get(key)) {
						try {
							child.emitTo(mayPath);
						} catch (BrandSpecs.HostCallbacks.CallbackException ce) {
							throw ce;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (isWordEntry()) {
				for (WordItem word : loadFromDictionary(this)) {
					callback.addFavouriteWord(word, path);
				}
			}
		}

		public boolean isWordEntry() {
			return values.containsKey(sortKeyTag) && values.containsKey(textTag) && values.containsKey(speechPartTag);
		}

		boolean isFolder() {
			return values.containsKey(nameTag) && values.containsKey(languageTag) && children.containsKey(elementsTag);
		}

		/**
		 * Returns (folders, word entries) for this subtree including the node itself, so a folder
		 * holding two words gives (1, 2).
		 */
		Pair<Integer, Integer> countEntries() {
			int folders = isFolder() ? 1 : 0;
			int articles = isWordEntry() ? 1 : 0;
			for (String key : children.keySet()) {
				for (FavouriteNode child : children.get(key)) {
					final Pair<Integer, Integer> childCount = child.countEntries();
					folders += childCount.first;
					articles += childCount.second;
				}
			}
			return new Pair<Integer, Integer>(folders, articles);
		}

		/**
		 * The list under the key that most recently got an array; getLast throws when this node
		 * has no child list yet.
		 */
		List<FavouriteNode> lastChildList() {
			return children.get(childOrder.getLast());
		}
	}

	private final BrandSpecs.HostCallbacks callback;
	final Dictionary dictionary;
	final List<String> stack;
	private final Map<String, Set<String>> allowedChildren;
	private String currentKey;
	/**
	 * Node of the innermost open dict; closing a dict moves this to its parent, so it is null
	 * again after a root closes.
	 */
	private FavouriteNode current;
	/**
	 * Created by the first array, the one under plist; dicts at depth 2 are added to it.
	 */
	List<FavouriteNode> roots;
	/**
	 * Text of the string being read; it is reset at each string start and stored under currentKey
	 * when the string ends.
	 */
	private String stringValue;
	final Map<String, Integer> wordListIndices;

	public XmlFavouritesLoader(BrandSpecs.HostCallbacks callback, Dictionary dictionary) {
		this.callback = callback;
		this.dictionary = dictionary;
		plistTag = "plist";
		arrayTag = "array";
		dictTag = "dict";
		keyTag = "key";
		stringTag = "string";

		nameTag = "Name";
		languageTag = "Language";
		elementsTag = "Elements";
		sortKeyTag = "Sortkey";
		textTag = "Text";
		speechPartTag = "SpeechPart";
		numerationTag = "Numeration";
		phraseTag = "phrase";
		labelTag = "Label";
		labelSizeTag = "LabelSize";
		highlightLabelsTag = "HighlightLabels";
		labelOpenTag = "LabelOpen";
		labelCloseTag = "LabelClose";

		stack = new ArrayList<String>(6);
		allowedChildren = new TreeMap<String, Set<String>>();
		allowedChildren.put("", new TreeSet<String>());
		allowedChildren.put(plistTag, new TreeSet<String>());
		allowedChildren.put(arrayTag, new TreeSet<String>());
		allowedChildren.put(dictTag, new TreeSet<String>());
		allowedChildren.put(keyTag, new TreeSet<String>());
		allowedChildren.put(stringTag, new TreeSet<String>());

		allowedChildren.get("").add(plistTag);
		allowedChildren.get(plistTag).add(arrayTag);
		allowedChildren.get(arrayTag).add(dictTag);
		allowedChildren.get(dictTag).add(keyTag);
		allowedChildren.get(dictTag).add(stringTag);
		allowedChildren.get(dictTag).add(arrayTag);

		currentKey = null;
		wordListIndices = new TreeMap<String, Integer>();
	}

	/**
	 * A later string under the same key in the same dict overwrites the earlier one.
	 */
	private void putValue(String key, String value) {
		getCurrent().values.put(key, value);
	}

	/**
	 * The first array becomes the root list. Every later array is attached to the current node
	 * under the key before it, so <key>Elements</key><array> fills children["Elements"].
	 */
	private void openArray() {
		if (roots == null) {
			roots = new ArrayList<FavouriteNode>();
		} else {
			getCurrent().addChildList(currentKey, new ArrayList<FavouriteNode>());
		}
	}


	/**
	 * Looks up one word by variant slots 0, 2 and 3 using Text, Sortkey and SpeechPart, in the
	 * list cached for the node's Language. A negative index yields an empty list. readExtras never
	 * returns null, so every word found gets extras JSON with version 0.
	 */
	List<WordItem> loadItems(FavouriteNode data) throws SAXException{
		List<WordItem> items = new ArrayList<WordItem>(1);
		dictionary.selectList(wordListIndices.get(data.values.get(languageTag)));
		int[] searchParams = new int[]{0, 2, 3};
		String[] searchArgs = new String[]{data.values.get(textTag), data.values.get(sortKeyTag), data.values.get(speechPartTag)};

		int wordIndex = dictionary.getWordByVariants(searchParams, searchArgs, true);
		// not an error - word could not be found, just skip it
		if (wordIndex >= 0) {
			WordItem wordItem = dictionary.lookupWordItem(null, wordIndex, false, false);
			if (wordItem == null) {
				throw parseError();
			}
			FavouriteExtras aExtras = readExtras(data);
			if (aExtras != null) {
				wordItem.setExtras(aExtras.toJson().toString());
			}
			items.add(wordItem);
		}
		return items;
	}

	/**
	 * Runs before the dict is pushed, so the stack size is the dict's depth: 2 means a root, and
	 * deeper dicts are appended to the current node's most recently opened array and become
	 * current.
	 */
	void addNode() {
		int level = stack.size();
		if (level == 2) {
			FavouriteNode node = new FavouriteNode(null);
			roots.add(node);
			setCurrent(node);
		} else if (level > 2) {
			FavouriteNode node = new FavouriteNode(getCurrent());
			getCurrent().lastChildList().add(node);
			setCurrent(node);
		}
	}

	SAXException parseError() {
		return new SAXException("favourites xml parse error");
	}

	void setCurrent(FavouriteNode node) {
		current = node;
	}

	FavouriteNode getCurrent() {
		return current;
	}

	/**
	 * Same list scan as the older loader, keyed by the node's Language value: the first
	 * DICTIONARY-type list whose byte-swapped source language equals the language id. No match
	 * aborts with a parse error.
	 */
	List<WordItem> loadFromDictionary(FavouriteNode data) throws Exception {
		String language = data.values.get(languageTag);
		if (!wordListIndices.containsKey(language)) {
			LanguageSettings lang = LanguageSettings.fromName(language);
			int wordListsCount = dictionary.getListCount();
			int listIndex;
			for (listIndex = 0; listIndex < wordListsCount; listIndex++) {
				ListInfo listInfo = dictionary.getListInfo(listIndex);
				int size = DictionaryUtils.swapByteOrder(listInfo.getLanguageFrom());
				if (listInfo.getType() == JNIEngine.eWordListType.DICTIONARY
					&& size == lang.getId()) {
					break;
				}
			}
			if (listIndex >= wordListsCount) {
				throw parseError();
			}
			wordListIndices.put(language, listIndex);
		}
		return loadItems(data);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		String value = new String(ch, start, length);
		String strInCh = value.trim();
		// Whitespace-only chunks are ignored everywhere; other text is allowed only inside key or
		// string, and string text needs a preceding key.
		if (strInCh.length() == 0) {
			return;
		}

		int level = stack.size();
		if (level == 0) {
			throw parseError();
		}
		String typeName = stack.get(level - 1);
		if (typeName.equals(keyTag)) {
			if (null == currentKey) {
				currentKey = value;
			} else {
				currentKey += value;
			}
		} else if (typeName.equals(stringTag)) {
			if (null == currentKey) {
				throw parseError();
			}
			if (stringValue == null) {
				stringValue = value;
			} else {
				stringValue += value;
			}
		} else if (strInCh.length() > 0) {
			throw parseError();
		}
	}

	/**
	 * The label is copied as is, and version 0 lets toJson pass its check. Pairs are read only
	 * when LabelSize parses to a positive number, and a missing or non-numeric LabelSize throws
	 * inside the try, leaving only the label. LabelSize only gates the loop: LabelSize 1 with
	 * three HighlightLabels dicts still adds three pairs.
	 */
	FavouriteExtras readExtras(FavouriteNode element) {
		final FavouriteExtras extras = new FavouriteExtras();
		extras.setVersion(0);
		extras.setLabel(element.values.get(labelTag));
		try {
			if (Integer.parseInt(element.values.get(labelSizeTag)) > 0) {
				for (FavouriteNode elem : element.children.get(highlightLabelsTag)) {
					extras.getHighlightLabels().add(new Pair<String, String>(elem.values.get(labelOpenTag), elem.values.get(labelCloseTag)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extras;
	}

	@Override
	public void endDocument() {
		int folders = 0;
		int articles = 0;
		for (FavouriteNode node : roots) {
			final Pair<Integer, Integer> count = node.countEntries();
			folders += count.first;
			articles += count.second;
		}
		Log.d("shdd", hashCode()+"|\tXmlFavouritesLoader.endDocument; folders counter : '"+folders+"'; articles counter : '"+articles+"'");
		callback.setTotalCount(articles + folders);
		for (FavouriteNode node : roots) {
			try {
				node.emitTo(new LinkedList<String>());
			} catch (BrandSpecs.HostCallbacks.CallbackException ce) {
				throw ce;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equals(dictTag)) {
			setCurrent(getCurrent().parent);// we just closed level of current
											// dict so go to upper
		} else if (qName.equals(stringTag)) {
			// Stores the finished string under the preceding key. An empty <string/> stores null,
			// and containsKey still counts the key as present.
			putValue(currentKey, stringValue);
		}

		int level = stack.size();
		if (level == 0) {
			throw parseError();
		}
		stack.remove(level - 1);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Node and key bookkeeping runs before the push below, which addNode relies on so that its
		// stack size excludes the dict being opened.
		if (qName.equals(arrayTag)) {
			openArray();
		} else if (qName.equals(dictTag)) {
			addNode();
			currentKey = null;
		} else if (qName.equals(keyTag)) {
			currentKey = null;
		} else if (qName.equals(stringTag)) {
			stringValue = null;
		}

		int level = stack.size();
		String typeName = "";
		if (level > 0) {
			typeName = stack.get(level - 1);
		}
		if (!allowedChildren.get(typeName).contains(qName)) {
			throw parseError();
		}
		stack.add(qName);
	}
}
