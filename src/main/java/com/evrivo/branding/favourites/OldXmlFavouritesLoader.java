/*
 * SAX handler for the older plist favourites layout, in which a plist holds an array of group
 * dicts, each with a Name and an array of article dicts. It streams instead of building a tree.
 * startElement tracks whether parsing is inside a group or an article and resets that level's
 * fields. characters appends string text to a field chosen by the preceding key. When an article
 * dict closes, endElement creates the group's folder once and adds the looked-up words through the
 * host callbacks. A stack of open element names, checked against allowedChildren, rejects any
 * nesting other than plist > array > dict > key/string/array.
 */
package com.evrivo.branding.favourites;

import android.text.TextUtils;
import android.util.Log;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.WordItem;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OldXmlFavouritesLoader extends DefaultHandler {
	private final String plistTag;
	private final String arrayTag;
	private final String dictTag;
	private final String keyTag;
	private final String stringTag;

	private final String nameTag;
	private final String languageTag;
	private final String elementsTag;
	private final String textTag;
	private final String speechPartTag;
	private final String phraseTag;

	private final BrandSpecs.HostCallbacks callback;
	final Dictionary dictionary;
	private final List<String> stack;
	private final Map<String, Set<String>> allowedChildren;
	/**
	 * Set when the outer dict opens; a dict opened while this is set is an article instead.
	 */
	private boolean inGroup;
	/**
	 * Set by a dict nested in a group; a third level of dict nesting fails in startElement.
	 */
	private boolean inArticle;
	/**
	 * Ensures the group's folder is created once, either by its first closing article or, for a
	 * group without articles, when the group dict closes.
	 */
	private boolean nameWritten;
	private String name;
	/**
	 * Article values, cleared when an article dict opens and appended to because SAX may deliver
	 * one text node in several chunks.
	 */
	String sortKey;
	String text;
	String speechPart;
	String numeration;
	private String currentKey;
	/**
	 * Caches, for each value read from the Language key, the index of the matching dictionary word
	 * list, so the list scan runs once per language.
	 */
	final Map<String, Integer> wordListIndices;

	public OldXmlFavouritesLoader(BrandSpecs.HostCallbacks callback, Dictionary dictionary) {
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
		textTag = "Text";
		speechPartTag = "SpeechPart";
		phraseTag = "phrase";

		stack = new ArrayList<String>(6);
		allowedChildren = new TreeMap<String, Set<String>>();
		// The empty-string entry stands for the document root, which may contain only plist.
		allowedChildren.put("", new TreeSet<String>());
		allowedChildren.put(plistTag, new TreeSet<String>());
		allowedChildren.put(arrayTag, new TreeSet<String>());
		allowedChildren.put(dictTag, new TreeSet<String>());
		// key and string get empty sets, so any element nested inside them is rejected.
		allowedChildren.put(keyTag, new TreeSet<String>());
		allowedChildren.put(stringTag, new TreeSet<String>());

		allowedChildren.get("").add(plistTag);
		allowedChildren.get(plistTag).add(arrayTag);
		allowedChildren.get(arrayTag).add(dictTag);
		allowedChildren.get(dictTag).add(keyTag);
		allowedChildren.get(dictTag).add(stringTag);
		allowedChildren.get(dictTag).add(arrayTag);

		inGroup = false;
		inArticle = false;
		nameWritten = false;
		name = null;
		sortKey = null;
		text = null;
		speechPart = null;
		numeration = null;
		currentKey = null;
		wordListIndices = new TreeMap<String, Integer>();
	}

	/**
	 * Scans the lists for the first DICTIONARY-type list whose source language, after swapping its
	 * byte order, equals the id of the language named by speechPart. If no list matches, parsing
	 * aborts.
	 */
	private List<WordItem> loadFromDictionary() throws SAXException{
		if (!wordListIndices.containsKey(speechPart)) {
			LanguageSettings lang = LanguageSettings.fromName(speechPart);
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
			wordListIndices.put(speechPart, listIndex);
		}
		return loadWordItems();
	}

	SAXException parseError() {
		return new SAXException("favourites xml parse error");
	}

	/**
	 * text may hold several comma-separated words, and each trimmed word is looked up paired with
	 * sortKey, so "a, b" gives lookups for "a" and "b". Words that are not found are skipped, so
	 * the result can be shorter than the input or empty.
	 */
	List<WordItem> loadWordItems() throws SAXException {
		dictionary.selectList(wordListIndices.get(speechPart));
		String[] words = text.split(",");
		List<WordItem> items = new ArrayList<WordItem>(words.length);
		for (String word : words) {
			String realWord = word.trim();
			int wordIndex = dictionary.findWordByPair(sortKey, realWord, true);
			// not an error - word could not be found, just skip it
			if (wordIndex >= 0) {
				WordItem wordItem = dictionary.lookupWordItem(null, wordIndex, false, false);
				if (wordItem == null) {
					throw parseError();
				}
				items.add(wordItem);
			}
		}
		return items;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		String value = new String(ch, start, length);
		String strInCh = value.trim();
		// Outside any group or article only whitespace is allowed; any other text fails the parse.
		if (!inArticle && !inGroup) {
			if (strInCh.length() == 0) {
				return;
			}
			throw parseError();
		}
		int level = stack.size();
		if (level == 0) {
			throw parseError();
		}
		String typeName = stack.get(level - 1);
		// Text inside key builds the key name; startElement clears it at each new key or dict, so
		// one key never leaks into the next dict.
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
			if (currentKey.equals(nameTag)) {
				// Name is accepted only in a group dict, never inside an article.
				if (!inGroup || inGroup && inArticle) {
					throw parseError();
				}
				if (name == null) {
					name = value;
				} else {
					name += value;
				}
			} else if (currentKey.equals(languageTag)) {
				if (inArticle) {
					if (speechPart == null) {
						speechPart = value;
					} else {
						speechPart += value;
					}
				}
			} else if (currentKey.equals(textTag)) {
				if (!inArticle) {
					throw parseError();
				}
				if (sortKey == null) {
					sortKey = value;
				} else {
					sortKey += value;
				}
			} else if (currentKey.equals(speechPartTag)) {
				if (!inArticle) {
					throw parseError();
				}
				if (text == null) {
					text = value;
				} else {
					text += value;
				}
			} else if (currentKey.equals(phraseTag)) {
				if (!inArticle) {
					throw parseError();
				}
				if (numeration == null) {
					numeration = value;
				} else {
					numeration += value;
				}
			} else if (strInCh.length() > 0) {
				throw parseError();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Closing a dict ends the innermost open level: an article close clears inArticle,
		// otherwise a group close clears inGroup, and a dict close with neither flag set is an
		// error.
		if (qName.equals(dictTag)) {
			if (inArticle) {
				List<String> tags = new ArrayList<String>(1);
				// tags is still empty when it is passed for the folder, and only afterwards gets
				// the group name that each word is filed under.
				if (!nameWritten) {
					if (TextUtils.isEmpty(name)) {
						throw parseError();
					}
					if (!callback.addFavouriteFolder(name, tags)) {
						throw parseError();
					}
					nameWritten = true;
				}
				tags.add(name);
				// Articles missing any of these three values are logged and skipped rather than
				// failing the import.
				if (TextUtils.isEmpty(sortKey) || TextUtils.isEmpty(text) || TextUtils.isEmpty(speechPart)) {
					Log.d("shdd", hashCode() + "|\tOldaeXmlFavouritesLoader.endElement. Incorrect element data");
				} else {
					List<WordItem> items = loadFromDictionary();
					if (items == null) {
						throw parseError();
					}
					for (WordItem word : items) {
						if (word == null) {
							throw parseError();
						}
						if (!callback.addFavouriteWord(word, tags)) {
							throw parseError();
						}
					}
				}
				inArticle = false;
			} else if (inGroup) {
				// A group with no articles still gets its folder here, and an empty Name aborts
				// the import.
				if (!nameWritten) {
					List<String> tags = new ArrayList<String>(0);
					if (TextUtils.isEmpty(name)) {
						throw parseError();
					}
					if (!callback.addFavouriteFolder(name, tags)) {
						throw parseError();
					}
					nameWritten = true;
				}
				inGroup = false;
			} else {
				throw parseError();
			}
		}

		// Every end tag pops one name; an end tag with an empty stack means the input is
		// unbalanced.
		int level = stack.size();
		if (level == 0) {
			throw parseError();
		}
		stack.remove(level - 1);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// The first dict opens a group and forgets the previous group's name and written flag. A
		// dict opened while a group is open starts an article and clears the article's four
		// fields.
		if (qName.equals(dictTag)) {
			if (!inGroup) {
				inGroup = true;
				nameWritten = false;
				name = null;
			} else {
				if (inArticle) {
					throw parseError();
				}
				inArticle = true;
				sortKey = null;
				text = null;
				speechPart = null;
				numeration = null;
			}
			currentKey = null;
		} else if (qName.equals(keyTag)) {
			currentKey = null;
		}

		int level = stack.size();
		String typeName = "";
		if (level > 0) {
			typeName = stack.get(level - 1);
		}
		// The parent is the top of the stack, or the empty-string root entry when nothing is open.
		// For example, a dict directly under plist fails because plist allows only array. Only
		// names that pass this check are pushed, so the lookup always finds a set.
		if (!allowedChildren.get(typeName).contains(qName)) {
			throw parseError();
		}
		stack.add(qName);
	}
}
