/*
 * Helpers around the dictionary engine. They choose lists by language and alphabet, highlight
 * known words in article text, save and find articles by history bytes, and check whether an
 * item's content is available in the app. Language ids from LanguageSettings are compared against
 * list-info languages only after passing through swapByteOrder. Several methods that move a
 * Dictionary to another list or position take a ListPath snapshot first and restore it afterwards.
 * The item checks install a BlockFilter as the engine's data callback while navigating to the
 * item, then read whether the last info or sound block it saw was in-app.
 */
package com.torvibex.container.layout;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.BaseBlockHandler;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.ListPath;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.translation.HtmlBuilder.LinkModel;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.html.HtmlRenderer;
import com.evrivo.wrappers.engine.JNIEngine.AlphabetType;
import com.evrivo.wrappers.engine.JNIEngine.eWordListType;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DictionaryUtils {
    public DictionaryUtils() {
    }

    /**
     * True when the current dictionary has lists whose articles open in a popup.
     */
    public static boolean isPopupSupported() {
        DictionaryManager dictionaries = LaunchApplication.getInstance().getOrCreateSession().getDictionaries();
        return dictionaries != null && dictionaries.getPopupArticleIndexes() != null
                && !dictionaries.getPopupArticleIndexes().isEmpty();
    }

    public static int swapByteOrder(int in) {
        // Reverses the four bytes, so 0x11223344 becomes 0x44332211. The unsigned shifts and 255
        // masks keep sign bits from spreading, and applying it twice returns the input.
        return (in >>> 0 & 255) << 24 | (in >>> 8 & 255) << 16 | (in >>> 16 & 255) << 8 | (in >>> 24 & 255) << 0;
    }

    /**
     * For a Chinese, Japanese or Korean list, finds another dictionary list of the same languages
     * that matches the alphabet of the given text. Returns -1 if there is none.
     */
    public static int findMatchingDictionaryIndex(Dictionary dictionary, int index, String text) {
        int chineseCode = swapByteOrder(LanguageSettings.Chinese.getId());
        int japaneseCode = swapByteOrder(LanguageSettings.Japanese.getId());
        int koreanCode = swapByteOrder(LanguageSettings.Korean.getId());
        ListInfo listInfo = dictionary.getListInfo(index);
        int languageCode2 = listInfo.getLanguageFrom();
        // Only lists translating from Chinese, Japanese or Korean are considered; any other source
        // language returns -1 at once.
        if(languageCode2 == chineseCode || languageCode2 == japaneseCode || languageCode2 == koreanCode) {
            // listFlags holds the target language of the list, which any candidate list must
            // share.
            int listFlags = listInfo.getLanguageTo();
            if(text == null) {
                text = "";
            }

            text = text.trim();
            AlphabetType textAlphType = AlphabetType.EAlphabet_Unknown;
            // Null or blank text leaves the alphabet Unknown, which then falls back to the
            // language's default alphabet below.
            if(text.length() > 0) {
                textAlphType = dictionary.getAlphabetByText(text);
            }

            AlphabetType newAlphType;
            // The wanted alphabet is the text's own when it belongs to the list's language;
            // otherwise a default is used: hieroglyph for Chinese, Kana for Japanese, Hangul for
            // Korean. For example, Unknown against a Japanese list is none of Kana, Kanji or
            // Romanji, so Kana is sought.
            if(languageCode2 == chineseCode) {
                if(textAlphType != AlphabetType.EAlphabet_Chin_Pinyin && textAlphType != AlphabetType.EAlphabet_Chin_Hierogliph) {
                    newAlphType = AlphabetType.EAlphabet_Chin_Hierogliph;
                } else {
                    newAlphType = textAlphType;
                }
            } else if(languageCode2 == japaneseCode) {
                if(textAlphType != AlphabetType.EAlphabet_Japa_Kana && textAlphType != AlphabetType.EAlphabet_Japa_Kanji && textAlphType != AlphabetType.EAlphabet_Japa_Romanji) {
                    newAlphType = AlphabetType.EAlphabet_Japa_Kana;
                } else {
                    newAlphType = textAlphType;
                }
            } else if(languageCode2 == koreanCode) {
                if(textAlphType != AlphabetType.EAlphabet_Kore_Hangul && textAlphType != AlphabetType.EAlphabet_Kore_Pinyin) {
                    newAlphType = AlphabetType.EAlphabet_Kore_Hangul;
                } else {
                    newAlphType = textAlphType;
                }
            } else {
                newAlphType = textAlphType;
            }

            int listsCount = dictionary.getListCount();

            int j;
            // Stops at the first dictionary-type list with the same source and target languages
            // whose alphabet equals the wanted one.
            for(j = 0; j < listsCount; ++j) {
                ListInfo li = dictionary.getListInfo(j);
                if(li.getType() == eWordListType.DICTIONARY && li.getLanguageFrom() == languageCode2 && li.getLanguageTo() == listFlags) {
                    AlphabetType lat = dictionary.getAlphabetType(j);
                    if(lat == newAlphType) {
                        break;
                    }
                }
            }

            // If that first match is the list passed in, -1 is returned without searching further,
            // the same as when nothing matches.
            return j < listsCount && j != index ? j : -1;
        }

        return -1;
    }

    /**
     * Packs the first four characters of the code into an int, first character in the highest byte.
     */
    public static int packFourChars(String code) {
        int result = 0;
        int len = 4;

        for(int i = 0; i < len; ++i) {
            // Each character keeps only its low 8 bits, and character i is shifted left by 24, 16,
            // 8 then 0, so "ABCD" packs to 0x41424344. The code must have at least four
            // characters; any beyond the fourth are ignored.
            result |= (code.charAt(i) & 255) << 32 - 8 * (i + 1);
        }

        return result;
    }

    public static String unpackFourChars(int code) {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < 4; ++i) {
            // Reverses packFourChars by taking each byte from the highest down and turning it into
            // a char. The 255 mask makes the sign-extending shift harmless, so 0x41424344 gives
            // "ABCD".
            builder.append((char)(code >> 32 - 8 * (i + 1) & 255));
        }

        return builder.toString();
    }

    public static SpannableString highlightKnownWords(SpannableString markupArticle, Set<String> strings, Dictionary dictionary) {
        // Spans are added to a copy, so the article passed in keeps its own markup.
        SpannableString markupResult = new SpannableString(markupArticle);
        int maxLength = markupArticle.length();
        int sub = 0;

        // j runs up to maxLength inclusive so the final word, which has no separator after it, is
        // still checked. j == maxLength is tested first, so charAt never goes out of range.
        for(int j = 0; j <= maxLength; ++j) {
            if(j == maxLength || dictionary.getEngine().isSeparator(markupArticle.charAt(j))) {
                // sub marks the start of the current word. j > sub skips the empty word between
                // two adjacent separators, so in "a  b" the second space yields no word.
                if(j > sub) {
                    CharSequence wordForCheck = markupArticle.subSequence(sub, j);
                    // A word that compares equal to the empty string under the dictionary's rules
                    // is matched against known words with compareWords; every other word uses
                    // compareStrings.
                    boolean isSubString = dictionary.compareStrings(String.valueOf(wordForCheck), "") == 0;
                    Iterator i = strings.iterator();

                    while(i.hasNext()) {
                        String text = (String)i.next();
                        boolean stringsEqual = !isSubString && dictionary.compareStrings(text, String.valueOf(wordForCheck)) == 0;
                        boolean substringsEqual = isSubString && dictionary.compareWords(text, String.valueOf(wordForCheck)) == 0;
                        // The first matching known word highlights the range from sub up to j,
                        // excluding the separator, and ends the search for this word.
                        if(stringsEqual || substringsEqual) {
                            (BrandSpecs.getInstance()).highlight(markupResult, sub, j);
                            break;
                        }
                    }

                    // Both branches move sub past the separator, so the next word starts after it.
                    sub = j + 1;
                } else {
                    sub = j + 1;
                }
            }
        }

        return markupResult;
    }

    /**
     * Returns the current dictionary, or the default one when the current one is not usable.
     */
    public static Dictionary getActiveDictionary(DictionaryManager2 dm) {
        Dictionary dict = dm.getCurrentDictionary();
        // A null current dictionary is returned as is. Only one that exists but is not ready is
        // replaced by the dictionary at the manager's first index.
        if(dict != null && !dict.isReady()) {
            dict = dm.getDictionaryAt(dm.getDictionaries().getFirstIndex());
        }

        return dict;
    }

    public static byte[] readArticleBytesFor(Dictionary dictionary, LinkModel.ListLink link) {
        // The list and path are saved before switching lists and restored after reading, so the
        // caller's position is unchanged.
        ListPath path = ListPath.create(dictionary);
        dictionary.selectList(link.listId);
        dictionary.clearPath();
        byte[] result = dictionary.getHistoryElement(link.entryId);
        path.restore();
        return result;
    }

    public static LinkModel.ListLink findArticleByBytes(Dictionary d, byte[] data) {
        LinkModel.ListLink linkExternal = null;
        ListPath oldPath = ListPath.create(d);
        // checkHistoryElement gives a negative index when the bytes match no article, and then
        // null is returned. On a match, the link uses the list that is current after the check.
        int articleIndex = d.checkHistoryElement(data);

        if(articleIndex >= 0) {
            int listId = d.getCurrentListId();
            linkExternal = new LinkModel.ListLink(LinkModel.LinkType.ARTICLE, listId, articleIndex, null);
            oldPath.restore();
        }

        return linkExternal;
    }

    public static String getStringValue(Object source, String name) {
        String dest = null;
        // Yields null when source is not a Map, or when the value under name is missing or is not
        // a String.
        if(source instanceof Map) {
            Map map = (Map)source;
            Object o = map.get(name);
            if(o instanceof String) {
                dest = (String)o;
            }
        }

        return dest;
    }

    public static int getIntValue(Object source, String name) {
        int dest = 0;
        // Yields 0 for a non-Map source, a missing key or a value that is not an Integer, so these
        // cases look the same as a stored 0.
        if(source instanceof Map) {
            Map map = (Map)source;
            Object o = map.get(name);
            if(o instanceof Integer) {
                dest = (Integer)o;
            }
        }

        return dest;
    }

    /**
     * Selects the list whose language matches the app locale in the engine and in all dependent dictionaries.
     */
    public static void selectLocaleDictionary(Dictionary engine, DictionaryManager dictionaryManager) {
        int languageCount = engine.getListCount();
        // The app's locale string resource decides the language. Each list's source language is
        // byte-swapped before it is compared with that language id.
        LanguageSettings activeLanguageSettings = LanguageSettings.fromCode(ResourceHelper.getString(R.string.locale));

        for(int i = 0; i < languageCount; ++i) {
            int language = swapByteOrder(engine.getListInfo(i).getLanguageFrom());
            if(language == activeLanguageSettings.getId()) {
                engine.selectList(i);
                Dictionary[] lockDictionaries = new Dictionary[]{dictionaryManager.getSecondDictionary(),
                        dictionaryManager.getTranslationDictionary(), dictionaryManager.getSearchDictionary(),
                        dictionaryManager.getFlashcardDictionary()};

                // The other dictionaries from the manager, where present, are moved to the
                // engine's list: first by the engine's current list id, then by the index i.
                for(Dictionary d : lockDictionaries) {
                    if(d != null) {
                        d.selectList(engine.getCurrentListId());
                        d.selectList(i);
                    }
                }
                // Only the first matching list is used; with no match, nothing is selected
                // anywhere.
                break;
            }
        }

    }

    private static boolean isSelfMatching(Dictionary dictionaryEngine, WordItem item, String word) {
        String text = item.getText();
        // An empty item text never counts as a match, even when the word is empty.
        return !TextUtils.isEmpty(text) && dictionaryEngine.compareStrings(text, word) == 0;
    }

    public static boolean isWordFound(Dictionary dictionary, String word, boolean bQuick) {
        WordItem wordItem = dictionary.lookupWordItem(word, -1, bQuick);
        // The lookup must return a valid item whose own text compares equal to the word, so a
        // nearest-match result for a missing word gives false.
        return WordItem.isValid(wordItem) && isSelfMatching(dictionary, wordItem, word);
    }

    public static boolean canUseWord(WordItem wordItem, Dictionary currentDictionary) {
        // Only flashcard items in demo mode are checked; every other item is usable.
        return LaunchApplication.isDemoMode() && wordItem.isFlashCard() ? ItemChecker.checkFlashcardItem(WordRef.fromWordItem(wordItem), currentDictionary) : true;
    }

    public static class ItemChecker {
        public ItemChecker() {
        }

        public static boolean checkWordItem(WordItem wordItem, Dictionary dictionarySwitchManager) {
            DictionaryUtils.BlockFilter filter = new DictionaryUtils.BlockFilter(LaunchApplication.getInstance(), dictionarySwitchManager);
            filter.setWordItem(wordItem);
            ListPath path = ListPath.create(dictionarySwitchManager);
            // The filter sees content blocks only while it is the data callback, so it is set
            // before navigating and cleared right after, and then the path is restored.
            dictionarySwitchManager.getEngine().setDataCallback(filter);
            dictionarySwitchManager.selectList(wordItem.getListId());
            dictionarySwitchManager.clearPath();
            dictionarySwitchManager.getHeadword(wordItem.getIndex());
            dictionarySwitchManager.goToIndex(wordItem.getPosition());
            dictionarySwitchManager.getEngine().setDataCallback(null);
            path.restore();
            return filter.getLastMatched();
        }

        public static boolean checkFlashcardItem(WordRef wordRef, Dictionary dictionary) {
            DictionaryUtils.BlockFilter filter = new DictionaryUtils.BlockFilter(LaunchApplication.getInstance(), dictionary);
            dictionary.selectList(wordRef.listId);
            dictionary.clearPath();
            WordItem wordItem = dictionary.getWordItemFor(wordRef);
            // The item's display state is reset before filtering: visible, checked, not revealed,
            // no list position, translation and hint hidden, status disabled.
            wordItem.setHidden(false);
            wordItem.setChecked(true);
            wordItem.setRevealed(false);
            wordItem.setListPosition(-1);
            wordItem.setShowTranslation(false);
            wordItem.setShowHint(false);
            wordItem.getStatus().setEnabled(false);
            filter.setWordItem(wordItem);
            dictionary.getEngine().setDataCallback(filter);
            // The engine's main callback is detached during navigation and put back afterwards, so
            // the manager is not called for this lookup. No ListPath is saved here, so the
            // dictionary stays on the flashcard's list.
            DictionaryManager2 dm = dictionary.getEngine().getCallback();
            dictionary.getEngine().setCallback(null);
            dictionary.getHeadword(wordItem.getIndex());
            dictionary.goToIndex(wordItem.getPosition());
            dictionary.getEngine().setDataCallback(null);
            dictionary.getEngine().setCallback(dm);
            return filter.getLastMatched();
        }
    }

    private static class BlockFilter extends BaseBlockHandler {
        /**
         * skippedCount counts blocks that are neither info nor sound. lastMatched holds the in-app
         * result of the latest info or sound block, and stays false if no such block was seen.
         */
        private int skippedCount = 0;
        private boolean lastMatched = false;

        BlockFilter(Context context, Dictionary dictionarySwitchManager) {
            super(context, dictionarySwitchManager);
        }

        private boolean isBlockSupported(BaseBlock block) {
            boolean res = false;
            if(block instanceof InfoBlock) {
                res = HtmlRenderer.isInApp(((InfoBlock)block).infoText);
            } else {
                if(!(block instanceof SoundBlock)) {
                    // Reached only through filterBlock, for info and sound blocks; any other type
                    // is rejected with an exception.
                    throw new IllegalArgumentException("Method support only InfoBlock & UiElementBlock");
                }

                res = HtmlRenderer.isInApp(((SoundBlock)block).soundName);
            }

            return res;
        }

        boolean getLastMatched() {
            return this.lastMatched;
        }

        @Override
        public boolean filterBlock(BaseBlock block) {
            boolean skip = false;
            if(!(block instanceof InfoBlock) && !(block instanceof SoundBlock)) {
                // The post-increment compares the old count, so the first 101 other blocks pass
                // and every one from the 102nd on is skipped.
                if(this.skippedCount++ > 100) {
                    skip = true;
                }
            } else {
                // An info or sound block is kept only when its text or sound name is in-app and
                // skipped otherwise; either way, that result becomes what getLastMatched returns.
                this.lastMatched = this.isBlockSupported(block);
                if(this.lastMatched) {
                    skip = false;
                } else {
                    skip = true;
                }
            }

            return skip;
        }
    }
}
