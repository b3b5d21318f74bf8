/*
 * Wraps an opened native dictionary engine and serialises the calls made through this class by
 * locking on the engine object. Callers move the engine's cursor (current list, catalog path,
 * local index) with selectList, clearPath, setPath and goToLocalIndex, then read entry variants by
 * index; many helpers save that cursor with ListPath and restore it before returning.
 * lookupWordItem and buildWordItem turn an index or a searched word into a WordItem filled from
 * many variants, brand hooks, morphology and an optional secondary source. Lists made by searches
 * are recorded in loadedLists and removed again by clearLoadedLists. AsyncSearch runs one search
 * at a time on a background thread and reports back through an Android Handler.
 */
package com.evrivo.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.Utils;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.db.SavedWord;
import com.evrivo.errors.TextProvider;
import com.evrivo.input.InputType;
import com.evrivo.jni.engine.EngineCallback;
import com.evrivo.jni.engine.EngineStatus;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.morphology.MorphologyInfo;
import com.evrivo.morphology.jni.Native;
import com.evrivo.progress.ProgressListener;
import com.evrivo.progress.ResultInfo;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.WebPageSaver;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.wrappers.engine.HeaderStringProvider;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.ListInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Most methods lock on engine so that a cursor move and the reads that depend on it are not
 * interleaved with another thread's calls; the progress listener, image provider and applyWordItem
 * also lock on this instance.
 */
public class Dictionary {

    private final static String LOG_TAG = "shdd";

    /**
     * Guarded by this object's monitor rather than by engine; getResultInfo, getResultInfoByIndex
     * and getSecondaryEncoder return null while it is unset.
     */
    private ProgressListener progressListener;
    private ArrayList<SldStyleInfo> styleInfos;
    /**
     * When true, findWordPosition accepts a found headword by compareStrings instead of the
     * case-insensitive compareWords.
     */
    private boolean fuzzyMode;
    private MetadataSource imageProvider;
    /**
     * Created by the first startSearch call and shut down in closeDictionary; one worker serves
     * every search of this dictionary.
     */
    private AsyncSearch.SearchWorker searchRunner;
    /**
     * Indices of lists produced by searches or createCustomList; getSubWordsCount,
     * uncoverHierarchy and checkSubwordsState return -1 for a current list missing here, and
     * clearLoadedLists removes every listed index from the engine.
     */
    private final Set<Integer> loadedLists = new TreeSet<Integer>();
    // cache of real variant indexes, valid for the list stored in "first"
    private Pair<Integer, SparseIntArray> indexCache = new Pair<Integer, SparseIntArray>(-1, null);
    /**
     * notifyListeners iterates over a copy, so a listener may add or remove listeners from inside
     * onDictionaryChanged.
     */
    private final HashSet<ChangeListener> listeners = new HashSet<ChangeListener>();
    /**
     * Null means not yet computed; isPairedDictionary fills it on first use and returns the cached
     * value afterwards.
     */
    private Boolean hasPairedDictionary = null;
    /**
     * May be null; getTransformedText then returns variant 9 as read, otherwise the transformer's
     * output for variant 9.
     */
    private final TextTransformer textTransformer = BrandSpecs.getInstance().getDefaultDictionaryReference();
    private Pattern tabPattern = Pattern.compile("\t");
    private Context context;
    /**
     * Also the lock object for nearly every method and for AsyncSearch's engine calls.
     */
    private final JNIEngine engine;
    /**
     * Null when built through the two-argument constructor; getActiveSource then returns null, so
     * no secondary source, morphology native or text provider is available.
     */
    private final AppSettings.Source secondaryDict;
    private final DictionaryManager dictManager;
    private final int dictId;
    public final String version;
    private final String dictName;
    private int localizationIndex;

    /**
     * Builds an instance with no secondary source and no manager; isAdditionalInfo and
     * attachInteractiveInfo check dictManager for null and then skip their lookups.
     */
    public Dictionary(Context context, JNIEngine engine) {
        this(context, engine, null, null, "unknown");
    }

    /**
     * Fails fast on a closed engine because the id and version below are read from it during
     * construction.
     */
    public Dictionary(Context context, JNIEngine engine, AppSettings.Source activeSecondary,
                      DictionaryManager manager, String dictName) {
        if (!engine.isOpened()) {
            throw new IllegalStateException("The dictionary is supposed to work with an opened engine.");
        }
        this.context = context;
        this.engine = engine;
        this.secondaryDict = activeSecondary;
        dictManager = manager;
        setRegistrationMode(DictionaryManager2.RegistrationState.regSuper.ordinal());
        // dictId and version are read once here and copied onto every WordItem that buildWordItem
        // creates.
        dictId = getDictIdNative();
        version = buildVersion();
        this.dictName = dictName;
        // The engine is tagged with the same name this dictionary carries, "unknown" for the short
        // constructor.
        engine.name = this.dictName;
    }

    /**
     * True when the list translates a language into itself, judged by the LangPair built from the
     * list's byte-swapped language ids.
     */
    private boolean isSymmetricPair(int listIndex) {
        LangPair localLangPair = getLangPair(listIndex);
        return localLangPair.getFirst().equals(localLangPair.getSecond());
    }

    /**
     * ListInfo language ids are byte-swapped before use; getActiveSource relies on this when it
     * compares a source's swapped offset with getCurrentLangId.
     */
    private int getFirstLangId(int listIndex) {
        synchronized (engine) {
            return DictionaryUtils.swapByteOrder(engine.getListInfo(listIndex).getLanguageFrom());
        }
    }

    private int getSecondLangId(int listIndex) {
        synchronized (engine) {
            return DictionaryUtils.swapByteOrder(engine.getListInfo(listIndex).getLanguageTo());
        }
    }

    /**
     * The translation state is cleared before the stylized variant is read, so the data belongs to
     * the current word and not to an earlier translation.
     */
    private Object[] getWordItemData(int variantIndex) {
        synchronized (engine) {
            engine.clearTranslate();
            return engine.getCurrentWordStylizedVariant(variantIndex);
        }
    }

    /**
     * Returns -1 when the current list is not one recorded in loadedLists, without asking the
     * engine.
     */
    public int getSubWordsCount(int index) {
        synchronized (engine) {
            int currentIndex = engine.getCurrentWordListIndex();
            int count;
            if (!loadedLists.contains(currentIndex)) {
                count = -1;
            } else {
                count = engine.getSubWordsCount(currentIndex, index);
            }
            return count;
        }
    }

    /**
     * Selects the manager's second list and returns this for chaining; resolveSearchIndex uses it
     * to read that list's id.
     */
    private Dictionary useManager() {
        selectList(dictManager.getSecondIndex());
        return this;
    }

    private int getDictIdNative() {
        synchronized (engine) {
            return engine.getDictionaryId();
        }
    }

    /**
     * Reads variant 9 of the entry at index in the current list and passes it through
     * textTransformer when one is set.
     */
    private String getTransformedText(int index) {
        return textTransformer == null ? getWordVariant(index, 9)
                : textTransformer.transform(9, getWordVariant(index, 9));
    }

    private JNIEngine.eWordListType getListTypeAt(int listIndex) {
        synchronized (engine) {
            return engine.getListInfo(listIndex).getType();
        }
    }

    /**
     * Keys are the hidden block variant types from BrandSpecs; a type the current list lacks (real
     * index below zero) is left out of the map. Each stored value comes from getWordItemData,
     * which clears the translation first.
     */
    private HashMap<Integer, Object[]> getAllBrandedData() {
        HashMap<Integer, Object[]> brandingMap = new HashMap<Integer, Object[]>();
        for (Integer hiddenBlock : BrandSpecs.getInstance().getHiddenBlocks()) {
            int index = getRealVariantIndex(hiddenBlock.intValue());
            if (index >= 0) {
                brandingMap.put(hiddenBlock, getWordItemData(index));
            }
        }
        return brandingMap;
    }

    /**
     * The headword read is discarded; it is done so that the engine's current word is the entry at
     * index before the picture index is asked for.
     */
    private int selectAndGetPictureIndex(int index) {
        synchronized (engine) {
            getHeadword(index);
            return engine.getCurrentWordPictureIndex();
        }
    }

    /**
     * Type of the list currently selected in the engine; buildWordItem reads it before any other
     * step moves the cursor.
     */
    private JNIEngine.eWordListType getCurrentListType() {
        synchronized (engine) {
            return getListTypeAt(getCurrentListId());
        }
    }

    private int getCurrentGlobalIndex() {
        synchronized (engine) {
            return engine.getCurrentGlobalIndex();
        }
    }

    private void setRegistrationMode(int regMode) {
        synchronized (engine) {
            engine.setRegistrationMode(regMode);
        }
    }

    private int getRealListIndex(int index) {
        synchronized (engine) {
            return engine.getRealListIndex(index);
        }
    }

    /**
     * Copies the set first so that listeners changing registration during the callback do not
     * disturb the loop.
     */
    private void notifyListeners() {
        ArrayList<ChangeListener> listenersCopy = new ArrayList<ChangeListener>();
        listenersCopy.addAll(listeners);
        for (ChangeListener listener : listenersCopy) {
            listener.onDictionaryChanged();
        }
    }

    /**
     * Null when there is no active source for the current language or that source carries no data.
     */
    private Native getMorphologyNative() {
        AppSettings.Source dicSource = getActiveSource(false);
        return dicSource != null && dicSource.getData() != null ? dicSource.getData().getNative() : null;
    }

    private String getListDirection(int listIndex) {
        synchronized (engine) {
            return engine.getMixedLanguages(listIndex);
        }
    }

    /**
     * True only when getActiveSource finds a source matching the current list's language, not
     * merely when one was passed to the constructor.
     */
    public boolean hasSecondaryDictionary() {
        return getActiveSource(false) != null;
    }

    /**
     * Forwards to the engine with a trailing null argument; runSearch calls it with the task's
     * list index as lang and 200 as wordCount.
     */
    private int wildCardSearch(int lang, String pattern, int wordCount, boolean ltrReading) {
        synchronized (engine) {
            return engine.prepareWildCardSearch(lang, pattern, wordCount, ltrReading, null);
        }
    }

    /**
     * First asks indexOfAlphabet for a list using another alphabet of the same group. Only when
     * none exists does it map the language code to a script: "ja", "ko" and "zh" pick the first
     * Japanese, Korean or Chinese alphabet and return the list using it. Example: "ko" with no
     * sibling alphabet present gives alphPos 1 and the position of the first Korean alphabet's
     * list, or -1; any other code returns -1.
     */
    private int findLanguageIndex(JNIEngine.AlphabetType alphabet, String lang) {
        int alphPos = -1;
        int langIndex = indexOfAlphabet(alphabet);
        if (langIndex == -1) {
            switch (lang) {
                case "ja":
                    alphPos = 2;
                    break;
                case "ko":
                    alphPos = 1;
                    break;
                case "zh":
                    alphPos = 0;
                    break;
                default:
                    break;
            }
            switch (alphPos) {
                case 0:
                    langIndex = findAlphabetPosition(JNIEngine.chineseAlphabets.get(0));
                    break;
                case 1:
                    langIndex = findAlphabetPosition(JNIEngine.koreanAlphabets.get(0));
                    break;
                case 2:
                    langIndex = findAlphabetPosition(JNIEngine.japaneseAlphabets.get(0));
                    break;
                default:
                    break;
            }
        }
        return langIndex;
    }

    /**
     * Assumes the source has data; callers pass only active sources.
     */
    private TextProvider toTextProvider(AppSettings.Source dictionarySource) {
        return dictionarySource.getData().getTextProvider();
    }

    /**
     * Returns the previous or next entry next to item, or null at the ends of its list. The engine
     * cursor is saved on entry and restored before returning, including the early return in the
     * catch block.
     */
    private WordItem findAdjacentItem(WordItem item, boolean prev) {
        WordItem result = null;
        if (item != null) {
            ListPath stack = ListPath.create(this);
            int listIndex;
            int itemIndex;
            // In numbered navigation the neighbour is found by its number in a special additional
            // list rather than by position in the item's own list.
            if (BrandSpecs.getInstance().isNumberedNavigation()) {
                selectList(item.getRealListIndex());
                listIndex = 0;
                // The last additional-info list whose additional type is SpecialAdditional wins;
                // listIndex stays 0 when none has that type.
                for (Integer subList : getDictManager().getAdditionalInfoIndexes()) {
                    if (getListInfo(subList.intValue()).getAdditionalType().equals(JNIEngine.AdditionalType.SpecialAdditional)) {
                        listIndex = subList.intValue();
                    }
                }
                // Numbered items use their global index as their position in that list.
                if (item.isNumbered()) {
                    itemIndex = item.getGlobalIndex();
                } else if (item.getExtraVariant(4).equals("")) {
                    selectList(item.getRealListIndex());
                    clearPath();
                    setPath(item.getPath());
                    WordItem currentWord;
                    if (!item.isHierarchy()) {
                        // A plain item starts from the entry after it; a hierarchy item starts
                        // from itself, and the loop below descends through first children until it
                        // reaches a non-folder entry.
                        currentWord = lookupWordItem(null, item.getIndex() + 1, false);
                    } else {
                        currentWord = lookupWordItem(null, item.getIndex(), false);
                    }
                    try {
                        while (currentWord.isHierarchy()) {
                            currentWord = getNextSibling(currentWord);
                        }
                        // Example: a number of 10 gives itemIndex 10 when moving back and 8 when
                        // moving forward; the lookup further down then adds -1 or +1.
                        itemIndex = (prev ? 0 : -2) + Integer.valueOf(currentWord.getExtraVariant(4)).intValue();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stack.restore();
                        return result;
                    }
                } else {
                    // A stored number n sits at position n - 1; "5" gives 4.
                    itemIndex = Integer.valueOf(item.getExtraVariant(4)).intValue() - 1;
                }
            } else {
                listIndex = item.getRealListIndex();
                itemIndex = item.getIndex();
            }
            selectList(listIndex);
            clearPath();
            setPath(item.getPath());
            // Moving back from position 0, or forward from the last entry of the current level,
            // leaves this level. A nested item may then continue with its parent's neighbour,
            // recursively, if the brand allows parent navigation and numbering is off; otherwise
            // the result is null.
            if (prev ? itemIndex - 1 < 0 : itemIndex >= getCurrentListSize() - 1) {
                if (item.isNested() && BrandSpecs.getInstance().allowParentNavigation()
                        && !BrandSpecs.getInstance().isNumberedNavigation()) {
                    result = findAdjacentItem(getParentItem(item), prev);
                } else {
                    result = null;
                }
            } else {
                // A folder is never returned as a neighbour: going back replaces it with its last
                // child and going forward with its first child, repeated until an entry without
                // children is reached.
                result = lookupWordItem(null, itemIndex + (prev ? -1 : 1), false);
                while (result.isHierarchy()) {
                    if (prev) {
                        result = getPreviousSibling(result);
                        continue;
                    }
                    result = getNextSibling(result);
                }
            }
            stack.restore();
        }
        return result;
    }

    /**
     * Fills the item's real list, global index and history data and returns its folder path. For a
     * regular search list the search index is mapped to the real list and global index, the path
     * is rebuilt from them, and the path's last element becomes the item's local index. Example: a
     * rebuilt path [3, 1, 7] sets index 7 and returns [3, 1]. An empty rebuilt path falls back to
     * the engine's current path.
     */
    private LinkedList<Integer> findPathForItem(WordItem item, JNIEngine.eWordListType lastType) {
        LinkedList<Integer> paths;
        if (lastType != JNIEngine.eWordListType.REGULAR_SEARCH && !item.isAdditionalInfo()) {
            item.setGlobalIndex(getCurrentGlobalIndex());
            item.setRealListIndex(getCurrentListId());
            item.setHistoryData(getHistoryElement(item.getGlobalIndex()));
            paths = getPathList();
        } else {
            item.setRealListIndex(getRealListIndex(item.getIndex()));
            item.setGlobalIndex(getRealGlobalIndex(item.getIndex()));
            if (BrandSpecs.getInstance().storeHistoryData()) {
                item.setHistoryData(getHistoryElement(item.getIndex()));
            }
            paths = getPathsByGlobalIndex(item.getRealListIndex(), item.getGlobalIndex());
            if (paths != null && !paths.isEmpty()) {
                item.setIndex(paths.removeLast().intValue());
            } else {
                paths = getPathList();
            }
        }
        return paths;
    }

    /**
     * Finds the first entry strictly matching the headword and variant 3, then extends forward
     * while the following entries keep the same headword (ignoring case) and variant 3. Returns
     * one (list, index) pair per entry, or an empty list when the first lookup fails. Example:
     * matches at 12 and 13 with a different word at 14 give [(list, 12), (list, 13)].
     */
    private List<Pair<Integer, Integer>> collectCardIndexes(int dictFrom, WordItem wordItem) {
        int index = findWordByPair(wordItem.getHeadword(), wordItem.getVariant3(), true);
        List<Pair<Integer, Integer>> links;
        if (index >= 0) {
            links = new ArrayList<Pair<Integer, Integer>>();
            while (true) {
                int check = index + 1;
                links.add(new Pair<Integer, Integer>(dictFrom, index));
                if (check >= getCurrentListSize()) {
                    return links;
                }
                String headword = getHeadword(check);
                String part3 = getWordVariant(check, 3);
                if (compareWords(wordItem.getHeadword(), headword) != 0 || !matchesWord(wordItem.getVariant3(), part3, false)) {
                    break;
                }
                index = check;
            }
            return links;
        }
        links = new ArrayList<Pair<Integer, Integer>>();
        return links;
    }

    /**
     * Orients a block so that its front side is in a front list and its back side in a back list,
     * swapping sides when the stored sides are reversed and the other side's headword equals
     * headword. The block is rewritten only when both sides resolve; the selectList calls here
     * leave a different list current.
     */
    private boolean matchLinkBlock(FlashCardLinkBlock block, String headword) {
        int dictFront;
        int indexFront;
        if (getDictManager().getFlashCardFrontIndexes().contains(block.frontList)) {
            dictFront = block.frontList;
            indexFront = block.frontIndex;
        } else if (getDictManager().getFlashCardFrontIndexes().contains(block.backList)
                && compareWords(selectList(block.backList).getHeadword(block.backIndex), headword) == 0) {
            dictFront = block.backList;
            indexFront = block.backIndex;
        } else {
            indexFront = -1;
            dictFront = -1;
        }
        int dictBack;
        int indexBack;
        if (getDictManager().getFlashCardBackIndexes().contains(block.backList)) {
            dictBack = block.backList;
            indexBack = block.backIndex;
        } else if (getDictManager().getFlashCardBackIndexes().contains(block.frontList)
                && compareWords(selectList(block.frontList).getHeadword(block.frontIndex), headword) == 0) {
            dictBack = block.frontList;
            indexBack = block.frontIndex;
        } else {
            indexBack = -1;
            dictBack = -1;
        }
        boolean matched;
        if (dictFront != -1 && dictBack != -1 && indexFront != -1 && indexBack != -1) {
            block.frontList = dictFront;
            block.frontIndex = indexFront;
            block.backList = dictBack;
            block.backIndex = indexBack;
            matched = true;
        } else {
            matched = false;
        }
        return matched;
    }

    /**
     * True when the manager has no flash cards. Otherwise each block must already be oriented or
     * be fixable by matchLinkBlock; the first failure returns false, and blocks checked before it
     * may already have been rewritten.
     */
    private boolean matchAllLinks(List<FlashCardLinkBlock> blocks, String headword) {
        if (getDictManager().hasFlashCards()) {
            for (FlashCardLinkBlock block : blocks) {
                if (getDictManager().getFlashCardFrontIndexes().contains(block.frontList)
                        && getDictManager().getFlashCardBackIndexes().contains(block.backList) || matchLinkBlock(block, headword)) {
                    continue;
                }
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Renders SVG markup to PNG bytes, returning the input bytes unchanged when parsing fails or
     * no positive size can be found. A missing width or height is taken from the picture's own
     * size, and output is scaled by the display density.
     */
    public static byte[] rasterizeSvg(byte[] data, int width, int height) {
        String svgData = ListFormatter.bytesToString(data);
        com.larvalabs.svgandroid.SVG svg;
        try {
            svg = new com.larvalabs.svgandroid.SVGBuilder().readFromString(svgData).build();
        } catch (com.larvalabs.svgandroid.SVGParseException e) {
            return data;
        }
        if (svg != null) {
            if (width <= 0 || height <= 0) {
                if (width <= 0) {
                    width = svg.getPicture().getWidth();
                }
                if (height <= 0) {
                    height = svg.getPicture().getHeight();
                }
                if (width <= 0 || height <= 0) {
                    return data;
                }
            }
            float scale = LaunchApplication.getAppResources().getDisplayMetrics().density;
            // Example: height 50 at density 2.0 gives 100 pixels; with aspect ratio kept, a 300 x
            // 150 picture then renders 200 wide, otherwise the width is the requested width times
            // 2.0.
            int renderedHeight = Math.round(height * scale);
            int renderedWidth;
            if (BrandSpecs.getInstance().keepSvgAspectRatio()) {
                renderedWidth = (int) Math.round(renderedHeight * ((double) svg.getPicture().getWidth() / svg.getPicture().getHeight()));
            } else {
                renderedWidth = Math.round(scale * width);
            }
            Bitmap renderedBitmap = Bitmap.createBitmap(renderedWidth, renderedHeight, Bitmap.Config.ARGB_8888);
            new Canvas(renderedBitmap).drawPicture(svg.getPicture(), new Rect(0, 0, renderedWidth, renderedHeight));
            if (renderedBitmap != null) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                // PNG at quality 100 replaces the SVG bytes in the returned array.
                renderedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
                data = bas.toByteArray();
            }
        }
        return data;
    }

    /**
     * Word forms from the external morphology module passed in, for collectWordForms when the
     * current language has no internal morphology lists.
     */
    private Object[] getExternalForms(String word, Native morphology) {
        synchronized (engine) {
            return engine.getWordFormsExternalMorpho(word, morphology);
        }
    }

    /**
     * Position of the first list whose alphabet type equals alphabet, or -1.
     */
    int findAlphabetPosition(JNIEngine.AlphabetType alphabet) {
        int i;
        for (i = 0; i < getListCount(); i++) {
            if (getAlphabetType(i) == alphabet) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * On a result inside the list range, the list current after the search is recorded as loaded;
     * other results are only logged.
     */
    private int searchCollocations(String word, int langId) {
        synchronized (engine) {
            int res = engine.searchCollocations(word, langId, getMorphologyNative());
            if (res >= 0 && res < getListCount()) {
                loadedLists.add(getCurrentListId());
            } else {
                Log.e(LOG_TAG, "collocationsSearch return error: " + res);
            }
            return res;
        }
    }

    /**
     * Builds a WordItem for the entry at index of the current list. The order matters: the list
     * type is read before anything moves the cursor, morphology resolution may change index and
     * headword before any variant is read, and findPathForItem runs after all variant reads
     * because it may replace the index with a folder-local one.
     */
    private WordItem buildWordItem(String headword, int index, boolean morphoSearch, boolean strict, boolean firstShot) {
        WordItem item = new WordItem();
        JNIEngine.eWordListType lastType = getCurrentListType();
        item.setDictId(dictId);
        item.setVersion(version);
        item.setListIndex(getCurrentListId());
        item.setHeadword(headword);
        item.setIndex(index);
        // Marks entries of custom lists that this dictionary created and still tracks.
        item.setInCustomList(lastType == JNIEngine.eWordListType.CUSTOM && isListLoaded(item.getListIndex()));
        if (morphoSearch) {
            resolveWordItem(item, firstShot);
        }
        // Variants are read at item.getIndex(), which resolveWordItem may have changed from the
        // index passed in.
        item.setVariant3(getWordVariant(item.getIndex(), 3));
        item.setVariant4(getWordVariant(item.getIndex(), 4));
        item.setVariant2(getWordVariant(item.getIndex(), 2));
        item.setVariant1(getWordVariant(item.getIndex(), 1));
        item.setVariant9(getTransformedText(item.getIndex()));
        item.setVariant6(getWordVariant(item.getIndex(), 6));
        item.setVariant11(getWordVariant(item.getIndex(), 11));
        item.setPictureIndex(selectAndGetPictureIndex(item.getIndex()));
        item.setHasTranslation(hasTranslation(item.getIndex()));
        item.setVariant7(getWordVariant(item.getIndex(), 7));
        item.setSubWordLevel(getSubWordLevel(item.getIndex()));
        item.setLanguageFrom(getFirstLangId(item.getListIndex()));
        item.setVariant15(getWordVariant(item.getIndex(), 15));
        item.setNotSortedGlobalIndex(getNotSortedRealGlobalIndex(item.getIndex(), 16));
        // Brand hook called between the fixed variant reads and the extra variants.
        BrandSpecs.getInstance().onWordItemFill(this);
        // variants 17..25 are stored as extra variants 0..8
        for (int i = 17; i <= 25; i++) {
            item.setExtraVariant(i - 17, getWordVariant(item.getIndex(), i));
        }
        item.setBrandedData(getAllBrandedData());
        // Judged by the list that was current at build time, set as listIndex above, not by the
        // real list of a search result.
        item.setAdditionalInfo(isAdditionalInfo(item));
        item.setListType(lastType);
        // May change the item's index to its local position inside its folder; the path text below
        // depends on the real list and global index set here.
        item.setPath(findPathForItem(item, lastType));
        if (item.isNested()) {
            item.setPathText(getPathByGlobalIndexAndList(item.getRealListIndex(), item.getGlobalIndex(), " / ", -1));
        }
        item.setLangPair(getLangPairOf(item));
        // strict items also get the brand's update, run in their real list by updateItem.
        if (strict) {
            updateItem(item);
        }
        // Special languages are decided by the real list's source language, byte-swapped and
        // converted through LanguageSettings.
        if (JNIEngine.languages.contains(LanguageSettings.fromCode(
                DictionaryUtils.swapByteOrder(getListInfo(item.getRealListIndex()).getLanguageFrom())))) {
            item.setSpecialLanguage(true);
        }
        // Links the item to entries with the same variant 2 in interactive-info lists when the
        // brand shows that information.
        if (BrandSpecs.getInstance().showInteractiveInfo()) {
            attachInteractiveInfo(item);
        }
        return item;
    }

    /**
     * Reads a variant through the engine's in-list lookup; getWordLangPair passes a list index and
     * a global index as the first two arguments. The variant type is resolved against the current
     * list's cache, and null is returned when that list lacks the type.
     */
    public String getWordVariant(int index, int subIndex, int variant) {
        synchronized (engine) {
            int realIndex = getRealVariantIndex(variant);
            String result;
            if (realIndex == -1) {
                result = null;
            } else {
                result = trimOrNull(engine.getWordByIndexInList(index, subIndex, realIndex));
            }
            return result;
        }
    }

    /**
     * With base-form and inflection lists for the current language, the index is found from base
     * forms; otherwise the active source's article search is used.
     */
    private void resolveWordItem(WordItem item, boolean fixCase) {
        if (hasMorphologyForm(null)) {
            fillMissingIndex(item);
        } else {
            resolveWordIndex(item, fixCase);
        }
    }

    /**
     * Records the returned list as loaded when it lies inside the list range; the result is
     * returned either way.
     */
    private int searchGrammar(String word, int langId) {
        synchronized (engine) {
            int res = engine.searchGrammar(word, langId, getMorphologyNative());
            if (res >= 0 && res < engine.getListCount()) {
                loadedLists.add(res);
            }
            return res;
        }
    }

    /**
     * Same recording rule as searchGrammar, for searches through an auxiliary search list.
     */
    private int searchByAuxiliaryList(String word, int searchLangId, int dictLangId) {
        synchronized (engine) {
            int res = engine.searchByAuxiliarySearchList(word, searchLangId, dictLangId);
            if (res >= 0 && res < engine.getListCount()) {
                loadedLists.add(res);
            }
            return res;
        }
    }

    /**
     * Any exception from the article search is printed and the item keeps its index and headword.
     */
    private void resolveWordIndex(WordItem item, boolean fixCase) {
        try {
            item.setArticle(findArticle(item.getHeadword(), false, fixCase));
            // fall back to the nearest article entry and restore its headword
            if (item.getIndex() == -1 && item.getArticle() != null && item.getArticle().nearestIndex != -1) {
                item.setIndex(item.getArticle().nearestIndex);
                item.setHeadword(getHeadword(item.getIndex()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Equal strings, including two nulls, match; otherwise exact uses the case-sensitive
     * compareStrings and loose uses the case-insensitive compareWords.
     */
    private boolean matchesWord(String word0, String word1, boolean exact) {
        boolean matches = true;
        if (!TextUtils.equals(word0, word1)) {
            if (exact) {
                if (compareStrings(word0, word1) != 0) {
                    matches = false;
                }
            } else if (compareWords(word0, word1) != 0) {
                matches = false;
            }
        }
        return matches;
    }

    /**
     * False without a manager; otherwise checks the item's listIndex against the manager's
     * additional-info lists.
     */
    private boolean isAdditionalInfo(WordItem wordItem) {
        return dictManager != null ? dictManager.getAdditionalInfoIndexes().contains(Integer.valueOf(wordItem.getListIndex())) : false;
    }

    /**
     * Mixed-language lists take the pair from the word's own language; any list without that
     * result falls back to the list's from and to languages.
     */
    private LangPair getLangPairOf(WordItem item) {
        int listIndex = item.getRealListIndex();
        LangPair pair = null;
        if (isMultiLanguageList(listIndex)) {
            pair = getWordLangPair(listIndex, item.getGlobalIndex());
        }
        return pair == null ? new LangPair(getFirstLangId(listIndex), getSecondLangId(listIndex)) : pair;
    }

    /**
     * Searches variant 2 of the item in each interactive-info list and keeps hits whose variant 2
     * equals it exactly. The cursor is restored afterwards; items with empty variant 2 or built
     * without a manager get no locations.
     */
    private void attachInteractiveInfo(WordItem wordItem) {
        // collect other lists where the same word header may be found
        if (dictManager != null && !TextUtils.isEmpty(wordItem.getVariant2())) {
            List<WordLocation> inf = new ArrayList<WordLocation>();
            String searchedWord = wordItem.getVariant2();
            ListPath path = ListPath.create(this);
            for (Integer listId : dictManager.getList(JNIEngine.eWordListType.INTERACTIVE_INFO)) {
                selectList(listId.intValue());
                int index = getWordByText(searchedWord);
                if (index >= 0 && getWordVariant(index, 2).equals(searchedWord)) {
                    inf.add(new WordLocation(listId.intValue(), index));
                }
            }
            wordItem.setInteractiveLocations(inf);
            path.restore();
        }
    }

    /**
     * The last element of the item's path is the parent's local index, and the elements before it
     * are the path to the parent's folder. Example: path [2, 5] looks up entry 5 at the level
     * reached through 2. Throws for an item with an empty path; the cursor is restored afterwards.
     */
    private WordItem getParentItem(WordItem item) {
        LinkedList<Integer> path = item.getPath();
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Only WordItem with path available");
        }
        ListPath stack = ListPath.create(this);
        selectList(item.getListIndex());
        setPath(item.getPath());
        int parentIndex = path.getLast().intValue();
        List<Integer> parentPath = path.subList(0, path.size() - 1);
        if (parentPath.isEmpty()) {
            clearPath();
        } else {
            clearPath();
            setPath(parentPath);
        }
        WordItem parent = lookupWordItem(null, parentIndex, false);
        stack.restore();
        return parent;
    }

    /**
     * Header text of the current list; an empty result falls back to the name of the current
     * pair's first language.
     */
    private String getLocalizedText(int field, int language) {
        synchronized (engine) {
            String text = engine.getListInfo(getCurrentListId()).getHeaderString(field, language);
            if (TextUtils.isEmpty(text)) {
                text = getCurrentLangPair().getFirst().getName();
            }
            return text;
        }
    }

    /**
     * Enters the hierarchy item's folder and returns its last child, restoring the cursor
     * afterwards.
     */
    private WordItem getPreviousSibling(WordItem item) {
        if (!item.isHierarchy()) {
            throw new IllegalArgumentException("WordItem in params should be hierarchy item");
        }
        ListPath stack = ListPath.create(this);
        clearPath();
        setPath(item.getPath());
        goToLocalIndex(item.getIndex());
        WordItem result = lookupWordItem(null, getCurrentListSize() - 1, false);
        stack.restore();
        return result;
    }

    /**
     * The word's language comes from variant 6 and the other language from the list's mixed
     * direction. Example: direction pair (en, fr) and a word language fr give (fr, en); a word
     * language matching neither side pairs with the direction's first language. Null when either
     * the variant or the direction is missing.
     */
    private LangPair getWordLangPair(int listIndex, int globalIndex) {
        String wordLang = getWordVariant(listIndex, globalIndex, 6);
        String direction = getListDirection(listIndex);
        LangPair result;
        if (wordLang != null && direction != null) {
            LangPair listPair = new LangPair(getListDirection(listIndex));
            LanguageSettings first = LanguageSettings.fromCode(wordLang);
            LanguageSettings second = listPair.getFirst() == first ? listPair.getSecond() : listPair.getFirst();
            result = new LangPair(first, second);
        } else {
            result = null;
        }
        return result;
    }

    private static String trimOrNull(String str) {
        return str != null ? str.trim() : str;
    }

    /**
     * Collects matching entries from every front list and every back list whose language pair
     * equals the item's, then pairs them by position into blocks. Only the current list is
     * restored, not the catalog path. Throws when the front and back totals differ; an empty list
     * is returned when the manager has no flash cards.
     */
    private List<FlashCardLinkBlock> buildLinkBlocks(WordItem wordItem) throws IllegalStateException {
        List<FlashCardLinkBlock> blocks;
        if (!getDictManager().hasFlashCards()) {
            blocks = new ArrayList<FlashCardLinkBlock>();
        } else {
            int current = getCurrentListId();
            LangPair langPair = wordItem.getLangPair();
            List<Pair<Integer, Integer>> upperBound = new ArrayList<Pair<Integer, Integer>>();
            for (Integer bound : getDictManager().getFlashCardFrontIndexes()) {
                int listIndex = bound.intValue();
                selectList(listIndex);
                if (langPair.equals(getCurrentLangPair())) {
                    upperBound.addAll(collectCardIndexes(listIndex, wordItem));
                }
            }
            List<Pair<Integer, Integer>> lowerBound = new ArrayList<Pair<Integer, Integer>>();
            for (Integer bound : getDictManager().getFlashCardBackIndexes()) {
                int listIndex = bound.intValue();
                selectList(listIndex);
                if (langPair.equals(getCurrentLangPair())) {
                    lowerBound.addAll(collectCardIndexes(listIndex, wordItem));
                }
            }
            selectList(current);
            if (lowerBound.size() != upperBound.size()) {
                throw new IllegalStateException("We should have the same number of back and front cards");
            }
            blocks = new ArrayList<FlashCardLinkBlock>();
            for (int i = 0; i < upperBound.size(); i++) {
                Pair<Integer, Integer> upper = upperBound.get(i);
                Pair<Integer, Integer> lower = lowerBound.get(i);
                blocks.add(new FlashCardLinkBlock(upper.first.intValue(), upper.second.intValue(),
                        lower.first.intValue(), lower.second.intValue()));
            }
        }
        return blocks;
    }

    /**
     * Engine text search with its boolean flag set, used by findWordIndex as the first guess for a
     * search string.
     */
    private int findMainWordIndex(String word) {
        synchronized (engine) {
            return engine.findWordByText(word, true);
        }
    }

    /**
     * Only items without an index are changed. The forms array alternates a form string and a
     * Short tag; the first tagged 0 that strictly matches an entry sets index and headword.
     * Example: [ran, 1, run, 0] checks "run" only.
     */
    private void fillMissingIndex(WordItem item) {
        if (item.getIndex() < 0) {
            Object[] forms = getFormsData(item.getHeadword());
            if (forms != null) {
                int length = forms.length;
                for (int i = 0; i < length / 2; i++) {
                    Object obj1 = forms[i * 2];
                    Object obj2 = forms[i * 2 + 1];
                    if (obj1 instanceof String && obj2 instanceof Short) {
                        String base = (String) obj1;
                        // zero marks the base form
                        if (((Short) obj2).shortValue() == 0) {
                            int indexOfWord = findWordByPair(base, null, true);
                            if (indexOfWord >= 0) {
                                item.setIndex(indexOfWord);
                                item.setHeadword(getHeadword(indexOfWord));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a result of 0 records the current list as loaded.
     */
    private int searchByDictionary(String word) {
        synchronized (engine) {
            int result = engine.searchByDictionaryForSearchList(word, getMorphologyNative());
            if (result == 0) {
                loadedLists.add(getCurrentListId());
            }
            return result;
        }
    }

    private int doAnagramSearch(String wordAnagram) {
        synchronized (engine) {
            return engine.doAnagramSearch(wordAnagram);
        }
    }

    /**
     * Caps the query at 64 characters; a 70-character query keeps its first 64.
     */
    private String truncateQuery(String query) {
        return query.length() > 64 ? query.substring(0, 64) : query;
    }

    public JNIEngine getEngine() {
        return engine;
    }

    /**
     * Same engine call as isMultiLanguageList.
     */
    public boolean isMixedList(int index) {
        synchronized (engine) {
            return engine.isMixedList(index);
        }
    }

    /**
     * Total count for the current list as the engine reports it, unlike getCurrentListSize, which
     * counts the current level.
     */
    public int getTotalWordCount() {
        synchronized (engine) {
            return engine.getTotalWordCount(engine.getCurrentWordListIndex());
        }
    }

    public boolean isMultiLanguageList(int listIndex) {
        synchronized (engine) {
            return engine.isMixedList(listIndex);
        }
    }

    public int getCurrentIndex() {
        synchronized (engine) {
            return engine.getCurrentIndex();
        }
    }

    public void clearTranslate() {
        synchronized (engine) {
            engine.clearTranslate();
        }
    }

    /**
     * Records the new list as loaded when its index is inside the list range; other results are
     * logged and returned unchanged.
     */
    public int createCustomList() {
        synchronized (engine) {
            int listIndex = engine.createCustomList();
            if (listIndex >= 0 && listIndex < getListCount()) {
                loadedLists.add(listIndex);
            } else {
                Log.e(LOG_TAG, "createCustomList return error: " + listIndex);
            }
            return listIndex;
        }
    }

    /**
     * Null when no active source matches the current language.
     */
    public TextProvider getTextProvider() {
        AppSettings.Source dicSource = getActiveSource(false);
        return dicSource != null ? toTextProvider(dicSource) : null;
    }

    public int getDictId() {
        return dictId;
    }

    public int getIdByLink(int listIndex, int linkId, int variant) {
        synchronized (engine) {
            return engine.getIdByLink(listIndex, linkId, variant);
        }
    }

    public int findWordByFields(int listIndex, String word, Object[] fields, int flags) {
        synchronized (engine) {
            return engine.findWordByFields(listIndex, word, fields, flags);
        }
    }

    /**
     * Searches the alphabet groups for the given type and returns the list position of the first
     * other alphabet of that group that some list uses; the type itself is skipped. Example: group
     * [A, B, C], alphabet B, and only C in use gives the position of C's list. -1 when no group
     * holds the type or no sibling is in use.
     */
    public int indexOfAlphabet(JNIEngine.AlphabetType alphabetType) {
        for (List group : JNIEngine.alphabetGroups) {
            if (group.contains(alphabetType)) {
                for (int i = 0; i < group.size(); i++) {
                    if (group.get(i) != alphabetType && findAlphabetPosition((JNIEngine.AlphabetType) group.get(i)) != -1) {
                        return findAlphabetPosition((JNIEngine.AlphabetType) group.get(i));
                    }
                }
            }
        }
        return -1;
    }

    public int doSpellingSearch(String word) {
        synchronized (engine) {
            return engine.doSpellingSearch(word);
        }
    }

    public int getWordIndexInList(String word, int listIndex) {
        synchronized (engine) {
            return engine.getWordIndexInList(word, listIndex);
        }
    }

    public int doFuzzySearch(String word, int count, int flags) {
        synchronized (engine) {
            return engine.doFuzzySearch(word, count, flags);
        }
    }

    /**
     * Starts from the engine's match for searchString, or from a loose headword match when that
     * fails. It then walks forward while the entry's variant 0 still equals searchString ignoring
     * case, returning the first entry whose headword equals headword ignoring case, or -1.
     * Example: search "bank" hits 20, entries 20 to 22 read "bank", and headword equals entry 21,
     * so 21 is returned.
     */
    public int findWordIndex(String searchString, String headword) {
        int index = -1;
        synchronized (engine) {
            int wordStart = findMainWordIndex(searchString);
            if (wordStart < 0) {
                wordStart = findWordByPair(headword, null, false);
                if (wordStart == -1) {
                    return index;
                }
            }
            int headwordsCount = getCurrentListSize();
            String currentMainword;
            do {
                String currentHeadword = getHeadword(wordStart);
                currentMainword = getWordVariant(wordStart, 0);
                if (compareWords(currentHeadword, headword) == 0) {
                    index = wordStart;
                    break;
                }
            } while (++wordStart < headwordsCount && compareWords(currentMainword, searchString) == 0);
            return index;
        }
    }

    /**
     * Matches variants 0, 3 and 11 of the current list against the three words in that order.
     */
    public int findWordByVariants(String word0, String word3, String word11, boolean strict) {
        synchronized (engine) {
            return engine.getWordByVariants(new int[]{0, 3, 11}, new String[]{word0, word3, word11}, strict);
        }
    }

    /**
     * Same search with no variant 11 value.
     */
    public int findWordByPair(String word0, String word3, boolean strict) {
        return findWordByVariants(word0, word3, null, strict);
    }

    /**
     * Starts at the brand's index for word and moves one entry at a time in the chosen direction
     * while headwords still equal word ignoring case. Example: entries 4 to 7 all read "run" and
     * the brand gives 5, so forward returns 7 and backward 4.
     */
    public int findWordRangeEdge(String word, boolean forward) {
        synchronized (engine) {
            int edge = BrandSpecs.getInstance().findWordIndex(this, word);
            int step;
            if (forward) {
                step = 1;
            } else {
                step = -1;
            }
            int count = getCurrentListSize();
            for (int i = edge + step; i >= 0 && i < count && compareWords(getHeadword(i), word) == 0; i += step) {
                edge = i;
            }
            return edge;
        }
    }

    public int getWordByTextExtended(String text, boolean fixLang, int startPos) {
        synchronized (engine) {
            return engine.getWordByTextExtended(text, fixLang, startPos);
        }
    }

    public int checkHistoryElement(byte[] data) {
        synchronized (engine) {
            return engine.checkHistoryElement(data);
        }
    }

    public int getWordByVariants(int[] codes, String[] words, boolean fixLang) {
        synchronized (engine) {
            return engine.getWordByVariants(codes, words, fixLang);
        }
    }

    /**
     * The last element of the global index's path is the local index and the rest is the folder
     * path. Throws when the engine gives no path; the cursor is restored afterwards, and
     * updateInflected also runs the brand's update on the result.
     */
    public WordItem getWordItem(int listIndex, int globalIndex, boolean updateInflected) {
        synchronized (engine) {
            ListPath lPath = ListPath.create(this);
            LinkedList<Integer> paths = getPathsByGlobalIndex(listIndex, globalIndex);
            if (paths.isEmpty()) {
                throw new IllegalArgumentException("Cant get path by globalIndex:" + globalIndex);
            }
            WordItem res = getWordItemInList(listIndex, paths, paths.removeLast().intValue());
            if (updateInflected) {
                applyWordItem(res);
            }
            lPath.restore();
            return res;
        }
    }

    /**
     * Builds the item at localIndex inside path of listIndex, restoring the previous cursor
     * afterwards.
     */
    public WordItem getWordItemInList(int listIndex, List<Integer> path, int localIndex) {
        synchronized (engine) {
            ListPath lPath = ListPath.create(this);
            selectList(listIndex);
            clearPath();
            setPath(path);
            WordItem wordItem = lookupWordItem(null, localIndex, false);
            lPath.restore();
            return wordItem;
        }
    }

    /**
     * Resolves a flash card reference: the entry index comes from the reference's link id, and the
     * item is looked up with its headword without strict processing. The list stays selected and
     * the path cleared afterwards; the flags below mark a plain, collapsed flash card.
     */
    public WordItem getWordItemFor(WordRef wr) {
        synchronized (engine) {
            selectList(wr.listIndex);
            clearPath();
            WordItem wItem = lookupWordItem(wr.headword, getIdByLink(wr.listIndex, wr.linkId, 0), false, false);
            wItem.setShowTranslation(false);
            wItem.setFlashCard(true);
            wItem.setHighlighted(false);
            wItem.setLinkIndex(-1);
            wItem.setFavourite(false);
            wItem.setMarked(false);
            wItem.setExpanded(false);
            return wItem;
        }
    }

    public WordItem getSavedWordItem(SavedWord savedWord) {
        synchronized (engine) {
            // rows imported from an older version hold no id: their word is looked up by text
            int localIndex = savedWord.getId() == null ? findWordPosition(savedWord.getLanguage())
                    : goToByGlobalIndex(savedWord.getList(), savedWord.getId());
            // The value of getLanguage() is used as the headword text of the built item; no
            // morphology or strict processing is applied.
            return buildWordItem(savedWord.getLanguage(), localIndex, false, false, false);
        }
    }

    /**
     * Prefers the first morphology form's index, then the exact match, then the nearest entry, and
     * names the item with the brand's headword for the article. With requireMorphoForms set, an
     * article whose morphoForms array is null gives null.
     */
    public WordItem getWordItemForArticle(ArticleEntry article) {
        WordItem item;
        if (BrandSpecs.getInstance().requireMorphoForms()) {
            if (article.morphoForms != null) {
                item = lookupWordItem(null, article.morphoForms.length > 0 ? article.morphoForms[0].index
                        : article.hasExactMatch ? article.exactIndex : article.nearestIndex, false);
                item.setArticle(article);
                item.setHeadword(BrandSpecs.getInstance().getHeadwordFor(this, article));
            } else {
                item = null;
            }
        } else {
            item = lookupWordItem(null, article.hasExactMatch ? article.exactIndex : article.nearestIndex, false);
            item.setArticle(article);
            item.setHeadword(BrandSpecs.getInstance().getHeadwordFor(this, article));
        }
        return item;
    }

    /**
     * Strict lookup without first-shot handling.
     */
    public WordItem lookupWordItem(String word, int index, boolean fixInflections) {
        return lookupWordItem(word, index, fixInflections, true);
    }

    public WordItem lookupWordItem(String word, int index, boolean fixInflections, boolean strict) {
        return lookupWordItem(word, index, fixInflections, strict, false);
    }

    /**
     * With a searched word and index -1, the position is searched first; if that fails, the word's
     * global index in the current list is looked up and the engine is moved into that entry's
     * folder, giving its local index. A word that is still not found keeps its searched text as
     * headword and is built with index -1, so morphology resolution in buildWordItem may still
     * find it. Null is returned only when neither the caller nor the entry supplies a headword or
     * variant 2.
     */
    public WordItem lookupWordItem(String searchedWord, int index, boolean fixInflections, boolean strict, boolean firstShot) {
        synchronized (engine) {
            WordItem res = new WordItem();
            res.setIndex(index);
            if (searchedWord != null) {
                res.setHeadword(searchedWord);
                if (-1 == index) {
                    res.setIndex(findWordPosition(searchedWord));
                }
                // a word inside a folder of the list: its level becomes the current one
                int global = res.getIndex() == -1 ? getWordIndexInList(searchedWord, getCurrentListId()) : -1;
                if (global >= 0) {
                    res.setIndex(goToByGlobalIndex(getCurrentListId(), global));
                }
            }
            if (res.getIndex() != -1) {
                if (res.getIndex() == 0 && res.getHeadword() != null
                        && engine.compareStrings(res.getHeadword(), "") == 0 && res.getHeadword().equalsIgnoreCase(searchedWord)) {
                    res.setIndex(-1);
                }
                // A found entry's own headword and variant 2 replace the searched text.
                res.setHeadword(getHeadword(res.getIndex()));
                res.setVariant2(getWordVariant(res.getIndex(), 2));
            }
            return res.getHeadword() == null && res.getVariant2() == null ? null
                    : buildWordItem(res.getHeadword(), res.getIndex(), fixInflections, strict, firstShot);
        }
    }

    /**
     * Languages of the list at index, byte-swapped before use like getFirstLangId and
     * getSecondLangId.
     */
    public LangPair getLangPair(int index) {
        synchronized (engine) {
            return new LangPair(DictionaryUtils.swapByteOrder(engine.getListInfo(index).getLanguageFrom()),
                    DictionaryUtils.swapByteOrder(engine.getListInfo(index).getLanguageTo()));
        }
    }

    public MetadataSource getMetadata(TMetadataExtKey metadataExtKey) {
        // Metadata sources are keyed by the lowercased key text, so keys differing only in case
        // share a source.
        return (MetadataSource) getDictManager().getMetadataSources().get(metadataExtKey.a.toLowerCase());
    }

    /**
     * Null when no active source matches; otherwise the path is cleared before the search, and the
     * query is capped at 64 characters.
     */
    public ArticleEntry findArticle(String headword, boolean alternative, boolean translationSearch) {
        synchronized (engine) {
            AppSettings.Source dictSource = getActiveSource(alternative);
            ArticleEntry article;
            if (dictSource != null) {
                clearPath();
                article = dictSource.search(truncateQuery(headword), this, translationSearch);
            } else {
                article = null;
            }
            return article;
        }
    }

    /**
     * Locks this object, not engine, because the progress listener is guarded by it.
     */
    public synchronized ResultInfo getResultInfo(LanguageSettings language) {
        return progressListener == null ? null : progressListener.forLanguage(language.getId());
    }

    /**
     * Null when the current list lacks the variant type; otherwise the engine's text is trimmed,
     * with null kept as null.
     */
    public String getWordVariant(int index, int variant) {
        synchronized (engine) {
            int realIndex = getRealVariantIndex(variant);
            String result;
            if (realIndex == -1) {
                result = null;
            } else {
                result = trimOrNull(engine.getWordByIndex(index, realIndex));
            }
            return result;
        }
    }

    public String getPathByGlobalIndexAndList(int listIndex, int globalIndex, String separator, int depth) {
        synchronized (engine) {
            return engine.getPathByGlobalIndexAndList(listIndex, globalIndex, separator, depth);
        }
    }

    public String getBrandName(Context paramContext) {
        return engine.getBrandName(paramContext.getResources().getStringArray(R.array.brand_names));
    }

    /**
     * Morphology is used only when the brand allows it for highlighting and the caller asks for
     * it; otherwise the engine marks forms without a morphology module.
     */
    public String markWordForms(String text, int flags, boolean useMorphology, HashSet<String> forms) {
        Native noMorphology = null;
        synchronized (engine) {
            Native morphology = BrandSpecs.getInstance().useMorphologyForHighlight() && useMorphology
                    ? getMorphologyNative() : noMorphology;
            return engine.markWordForms(text, flags, morphology, forms);
        }
    }

    /**
     * Descends along path from the root of listIndex, collecting each folder entry and entering
     * it, and stops at the first entry that is not a folder. Example: path [2, 0, 4] where 2 and 0
     * are folders gives the items for 2 and 0. Throws with the cursor state when an entry cannot
     * be built; an empty path gives an empty list.
     */
    public ArrayList<WordItem> getItemsOnPath(int listIndex, List<Integer> path) {
        ListPath stack = ListPath.create(this);
        ArrayList<WordItem> items;
        if (!path.isEmpty()) {
            items = new ArrayList<WordItem>(path.size());
            selectList(listIndex);
            clearPath();
            for (int i = 0; i < path.size(); i++) {
                Integer localId = path.get(i);
                ListPath stateBeforeFill = ListPath.create(this);
                WordItem item = lookupWordItem(null, localId.intValue(), false);
                if (item == null) {
                    throw new IllegalStateException("Cant fill item. localId: " + localId + ". Dict state before fill: "
                            + stateBeforeFill);
                }
                if (!item.isHierarchy()) {
                    break;
                }
                items.add(item);
                goToLocalIndex(localId.intValue());
            }
            stack.restore();
            return items;
        }
        items = new ArrayList<WordItem>();
        return items;
    }

    /**
     * Known forms, if any, are returned as a copy. Otherwise each token of text is added with its
     * morphological forms, from internal lists when present or from the secondary source's module.
     * Only even array positions hold form text; a six-element array yields up to three forms from
     * positions 0, 2 and 4. Without either morphology source the result is empty.
     */
    public HashSet<String> collectWordForms(String text, HashSet<String> knownForms) {
        HashSet<String> result = new HashSet<String>();
        if (knownForms != null && !knownForms.isEmpty()) {
            result.addAll(knownForms);
        } else if (hasMorphologyForm(null) || hasSecondaryDictionary()) {
            for (String token : tokenizeString(text)) {
                if (!TextUtils.isEmpty(token)) {
                    result.add(token);
                    Object[] forms;
                    if (hasMorphologyForm(null)) {
                        forms = getFormsData(token);
                    } else {
                        forms = getExternalForms(token, getActiveSource(false).getData().getNative());
                    }
                    if (forms != null) {
                        int count = forms.length >> 1;
                        for (int i = 0; i < count; i++) {
                            Object form = forms[i << 1];
                            if (form instanceof String) {
                                String formText = (String) form;
                                if (formText.length() > 0) {
                                    result.add(formText);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works on a copy of the given blocks. If any block cannot be oriented, the copy is emptied
     * and rebuilt from the dictionary; a rebuild failure is printed and leaves it empty. The
     * result is ordered by front index ascending.
     */
    public List<FlashCardLinkBlock> sortLinkBlocks(List<FlashCardLinkBlock> srcBlock, WordItem wordItem) {
        List<FlashCardLinkBlock> result = new ArrayList<FlashCardLinkBlock>(srcBlock);
        if (!matchAllLinks(result, wordItem.getHeadword())) {
            result.clear();
        }
        if (result.isEmpty()) {
            try {
                result.addAll(buildLinkBlocks(wordItem));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(result, new Comparator<FlashCardLinkBlock>() {
            @Override
            public int compare(FlashCardLinkBlock first, FlashCardLinkBlock second) {
                return first.frontIndex - second.frontIndex;
            }
        });
        return result;
    }

    public void addListener(ChangeListener changeListener) {
        listeners.add(changeListener);
    }

    /**
     * Reuses one worker per dictionary; a task sent while another runs cancels the running one and
     * waits as the pending task.
     */
    public void startSearch(AsyncSearch.SearchTask task) {
        AsyncSearch.SearchWorker worker;
        if (searchRunner == null) {
            worker = new AsyncSearch.SearchWorker(this);
            searchRunner = worker;
        } else {
            worker = searchRunner;
        }
        worker.enqueue(task);
    }

    /**
     * Saves the current list and path, applies the brand update while the item's real list is
     * selected, then returns to the saved list and re-enters the saved path level by level through
     * releaseLists.
     */
    public void updateItem(WordItem wordItem) {
        synchronized (engine) {
            int index = getCurrentListId();
            LinkedList<Integer> path = getPathList();
            selectList(wordItem.getRealListIndex());
            applyWordItem(wordItem);
            selectList(index);
            goToLocalIndex(-1);
            releaseLists(path);
        }
    }

    public synchronized void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setFuzzyMode(boolean fuzzyMode) {
        this.fuzzyMode = fuzzyMode;
    }

    public void setSpeexData(byte[] data, int sampleRate) {
        synchronized (engine) {
            engine.setSpeexData(data, sampleRate);
        }
    }

    /**
     * Looks for both a base-form list and an inflection list with the same source language as the
     * given list, or the current list when null. The loop returns true as soon as both have been
     * seen, and false if the lists run out first.
     */
    public boolean hasMorphologyForm(Integer listIndex) {
        synchronized (engine) {
            // start from the current word list when no list is given
            Integer index = listIndex == null ? Integer.valueOf(engine.getCurrentWordListIndex()) : listIndex;
            int language = engine.getListInfo(index.intValue()).getLanguageFrom();
            int count = engine.getListCount();
            boolean isBase = false;
            boolean isForms = false;
            for (int i = 0; i < count; i++) {
                ListInfo info = engine.getListInfo(i);
                JNIEngine.eWordListType type = info.getType();
                if (info.getLanguageFrom() == language) {
                    if (type == JNIEngine.eWordListType.MORPHOLOGY_BASE_FORM) {
                        isBase = true;
                    } else if (type == JNIEngine.eWordListType.MORPHOLOGY_INFLECTION_FORM) {
                        isForms = true;
                    }
                }
                if (isBase && isForms) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Equal words match at once. A single-token word matches when any form equals other. A
     * multi-token word needs other to have as many tokens and each distinct token of other to
     * equal some form. Example: "ran fast" against "run fast" with forms {run, fast} gives found
     * size 2 and true; "fast fast" gives found size 1 and false.
     */
    public boolean matchesForms(String word, String other, Set<String> forms) {
        boolean matches = true;
        if (compareWords(word, other) != 0) {
            LinkedList<String> tokens = tokenizeString(word);
            if (tokens.size() == 1) {
                for (String form : forms) {
                    if (compareWords(form, other) == 0) {
                        return matches;
                    }
                }
            }
            LinkedList<String> otherTokens = tokenizeString(other);
            if (tokens.size() > 1 && otherTokens.size() == tokens.size()) {
                HashSet<String> found = new HashSet<String>(otherTokens.size());
                for (String token : otherTokens) {
                    for (String form : forms) {
                        if (compareWords(form, token) == 0) {
                            found.add(token);
                        }
                    }
                }
                matches = found.size() == tokens.size();
            } else {
                matches = false;
            }
        }
        return matches;
    }

    /**
     * Enters each level in order and stops at the first non-zero engine result, returning false
     * with the engine left at the depth reached. A null path changes nothing and returns true.
     */
    public boolean setPath(List<Integer> path) {
        synchronized (engine) {
            if (path != null) {
                for (Integer level : path) {
                    if (engine.setCatalog(level.intValue()) != 0) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
    }

    /**
     * -1 when the current list lacks the variant type.
     */
    public int getNotSortedRealGlobalIndex(int index, int variant) {
        int result = -1;
        synchronized (engine) {
            int realIndex = getRealVariantIndex(variant);
            if (realIndex != -1) {
                result = engine.getNotSortedRealGlobalIndex(index, realIndex);
            }
            return result;
        }
    }

    public int getWordByText(String text) {
        synchronized (engine) {
            return engine.getWordByText(text);
        }
    }

    public int compareStrings(String word1, String word2) {
        synchronized (engine) {
            return engine.compareStrings(word1, word2);
        }
    }

    /**
     * flag true compares ignoring case.
     */
    public int compareStrings(String word1, String word2, boolean flag) {
        synchronized (engine) {
            return flag ? engine.compareStringsIgnoreCase(word1, word2) : engine.compareStrings(word1, word2);
        }
    }

    public int getCatalogIndex(boolean paramBoolean) {
        synchronized (engine) {
            return engine.getCatalogIndex(paramBoolean);
        }
    }

    /**
     * Enters each given local index in turn, so the engine ends up at the level the list
     * describes; a null list changes nothing.
     */
    public Dictionary releaseLists(List<Integer> paths) {
        synchronized (engine) {
            if (paths != null) {
                for (Integer index : paths) {
                    goToLocalIndex(index.intValue());
                }
            }
            return this;
        }
    }

    /**
     * Null for an empty word; otherwise the engine's direction is switched by the text before the
     * lookup.
     */
    public WordItem openWord(String word, int index, boolean fixInflections) {
        synchronized (engine) {
            WordItem item;
            if (TextUtils.isEmpty(word)) {
                item = null;
            } else {
                switchDirection(word);
                item = lookupWordItem(word, index, fixInflections);
            }
            return item;
        }
    }

    public DictionaryManager getDictManager() {
        return dictManager;
    }

    /**
     * Variant 0 of the entry in the current list.
     */
    public String getHeadword(int index) {
        synchronized (engine) {
            return getWordVariant(index, 0);
        }
    }

    public String getMassString(String str, int paramInt1, int paramInt2) {
        synchronized (engine) {
            return engine.getMassString(str, paramInt1, paramInt2);
        }
    }

    public void removeListener(ChangeListener changeListener) {
        listeners.remove(changeListener);
    }

    /**
     * Takes this object's monitor and then engine's before running the brand update.
     */
    public synchronized void applyWordItem(WordItem wordItem) {
        synchronized (engine) {
            BrandSpecs.getInstance().updateWordItem(this, wordItem);
        }
    }

    /**
     * isMorph uses the active source's morphology module; otherwise the current list's source
     * language id is passed as stored in ListInfo, without a byte swap.
     */
    public Object[] getFormsForWord(String word, boolean isMorph) {
        synchronized (engine) {
            Object[] forms;
            if (isMorph) {
                forms = engine.getWordFormsInternalMorpho(word, getMorphologyNative());
            } else {
                int index = engine.getCurrentWordListIndex();
                ListInfo info = engine.getListInfo(index);
                forms = engine.getWordFormsInternalMorpho(word, info.getLanguageFrom());
            }
            return forms;
        }
    }

    public int goToByGlobalIndex(int listIndex, int globalIndex) {
        synchronized (engine) {
            return engine.goToByGlobalIndex(listIndex, globalIndex);
        }
    }

    /**
     * Null is compared as an empty string, and the comparison ignores case.
     */
    public int compareWords(String word1, String word2) {
        synchronized (engine) {
            String first = word1 == null ? "" : word1;
            String second = word2 == null ? "" : word2;
            return engine.compareStringsIgnoreCase(first, second);
        }
    }

    /**
     * Null for a null item. Each side keeps stepping past neighbours whose article count is zero
     * or less, so each side is either an entry with articles or null.
     */
    public Pair<WordItem, WordItem> getNeighbours(WordItem item) {
        synchronized (engine) {
            Pair<WordItem, WordItem> neighbours;
            if (item == null) {
                neighbours = null;
            } else {
                WordItem prev = findAdjacentItem(item, true);
                while (prev != null && prev.getArticleCount() <= 0) {
                    prev = findAdjacentItem(prev, true);
                }
                WordItem next = findAdjacentItem(item, false);
                while (next != null && next.getArticleCount() <= 0) {
                    next = findAdjacentItem(next, false);
                }
                neighbours = new Pair<WordItem, WordItem>(prev, next);
            }
            return neighbours;
        }
    }

    /**
     * Checked in order: when the alternative is asked for and the brand prefers it, the
     * alternative is returned without a language check; then the secondary dictionary if its
     * swapped offset equals the current language id; then its own secondary under the same test.
     * Null when the secondary dictionary is missing or inactive or no language matches.
     */
    public AppSettings.Source getActiveSource(boolean alternative) {
        if (secondaryDict != null && secondaryDict.isActive()) {
            int sourceLang = DictionaryUtils.swapByteOrder(toTextProvider(secondaryDict).getOffset());
            if (alternative && BrandSpecs.getInstance().preferAlternativeSource()) {
                return secondaryDict.getAlternative();
            }
            if (sourceLang == getCurrentLangId()) {
                return secondaryDict;
            }
            if (secondaryDict.getSecondary() != null && secondaryDict.getSecondary().isActive()
                    && DictionaryUtils.swapByteOrder(toTextProvider(secondaryDict.getSecondary()).getOffset()) == getCurrentLangId()) {
                return secondaryDict.getSecondary();
            }
        }
        return null;
    }

    /**
     * Enters every level of the global index's path except the last and returns the headword at
     * the last local index. The engine is left inside that folder; an empty path gives null.
     */
    public String popPathWord(int index) {
        synchronized (engine) {
            List<Integer> list = getPathsOfIndex(index);
            String result;
            if (list.size() > 0) {
                releaseLists(list.subList(0, list.size() - 1));
                result = getHeadword(list.get(list.size() - 1).intValue());
            } else {
                result = null;
            }
            return result;
        }
    }

    /**
     * Finds the first list of type DICTIONARY, then looks only in later lists for a DICTIONARY
     * with the languages reversed. Example: lists [catalog, en→de, de→en] give true. The answer is
     * cached in hasPairedDictionary after the first call.
     */
    public boolean isPairedDictionary() {
        synchronized (engine) {
            if (hasPairedDictionary == null) {
                ListInfo forward = null;
                int count = getListCount();
                int dictionaryIndex;
                // find the first regular dictionary
                for (dictionaryIndex = 0; dictionaryIndex < count; dictionaryIndex++) {
                    forward = getListInfo(dictionaryIndex);
                    if (forward.getType() == JNIEngine.eWordListType.DICTIONARY) {
                        break;
                    }
                }
                if (dictionaryIndex < count) {
                    int fromLang = forward.getLanguageFrom();
                    int toLang = forward.getLanguageTo();
                    int reversedDictIndex;
                    // find a dictionary with the reversed direction
                    for (reversedDictIndex = dictionaryIndex + 1; reversedDictIndex < count; reversedDictIndex++) {
                        ListInfo reversed = getListInfo(reversedDictIndex);
                        if (reversed.getType() == JNIEngine.eWordListType.DICTIONARY
                                && reversed.getLanguageFrom() == toLang && reversed.getLanguageTo() == fromLang) {
                            break;
                        }
                    }
                    hasPairedDictionary = reversedDictIndex < count;
                } else {
                    hasPairedDictionary = false;
                }
            }
            return hasPairedDictionary;
        }
    }

    public int[] getMorphoTips(String text) {
        synchronized (engine) {
            return engine.getMorphoTips(getCurrentListId(), text, getMorphologyNative());
        }
    }

    /**
     * For a paired dictionary the condition selects the manager's first list; a language name
     * differing from that list's source language returns the second list's id, otherwise the first
     * list's. An unpaired dictionary returns the list current before the call.
     */
    public int resolveSearchIndex(String languageName) {
        synchronized (engine) {
            return isPairedDictionary()
                    && !TextUtils.equals(languageName, useDictManagerForward().getCurrentLangPair().getFirst().getName())
                    ? useManager().getCurrentListId() : getCurrentListId();
        }
    }

    /**
     * Selects the manager's first list and returns this for chaining.
     */
    public Dictionary useDictManagerForward() {
        selectList(dictManager.getFirstIndex());
        return this;
    }

    public Dictionary selectList(int index) {
        synchronized (engine) {
            // The engine is asked to switch only when the index differs from the current list.
            if (engine.getCurrentWordListIndex() != index) {
                engine.setCurrentWordList(index);
            }
            return this;
        }
    }

    /**
     * Builds a flash card item without touching the engine: the index serves as local and global
     * index and the list as listed and real list.
     */
    public WordItem createWordItem(int listIndex, int index) {
        WordItem item = new WordItem();
        item.setListIndex(listIndex);
        item.setRealListIndex(listIndex);
        item.setIndex(index);
        item.setGlobalIndex(index);
        item.setLinkIndex(-1);
        item.setFavourite(false);
        item.setMarked(false);
        item.setExpanded(false);
        item.setAdditionalInfo(true);
        item.setHighlighted(false);
        item.setFlashCard(true);
        return item;
    }

    /**
     * Enters the hierarchy item's folder and returns its first child, restoring the cursor
     * afterwards.
     */
    public WordItem getNextSibling(WordItem item) {
        synchronized (engine) {
            if (!item.isHierarchy()) {
                throw new IllegalArgumentException("WordItem in params should be hierarchy item");
            }
            ListPath stack = ListPath.create(this);
            clearPath();
            setPath(item.getPath());
            goToLocalIndex(item.getIndex());
            WordItem result = lookupWordItem(null, 0, false);
            stack.restore();
            return result;
        }
    }

    /**
     * An empty word never matches; an empty prefix or an equal word matches; otherwise some
     * leading part of word must equal prefix ignoring case.
     */
    public boolean isPrefixMatch(String word, String prefix) {
        boolean matches = true;
        if (TextUtils.isEmpty(word)) {
            matches = false;
        } else if (!TextUtils.isEmpty(prefix) && !word.equals(prefix) && commonPrefixLength(word, prefix) <= 0) {
            matches = false;
        }
        return matches;
    }

    public int getTranslationCount(int index) {
        synchronized (engine) {
            return engine.getTranslationCount(index);
        }
    }

    public int sortResultByVariantType(int paramInt1, int paramInt2) {
        synchronized (engine) {
            return engine.sortResultByVariantType(paramInt1, paramInt2);
        }
    }

    /**
     * Counts the entries inside the hierarchy item's folder and restores the cursor.
     */
    public int getChildCount(WordItem item) {
        synchronized (engine) {
            if (!item.isHierarchy()) {
                throw new IllegalArgumentException("WordItem in params should be hierarchy item");
            }
            ListPath stack = ListPath.create(this);
            selectList(item.getListIndex());
            clearPath();
            setPath(item.getPath());
            goToLocalIndex(item.getIndex());
            int count = getCurrentListSize();
            stack.restore();
            return count;
        }
    }

    /**
     * Returns the length of the shortest leading part of word that equals prefix ignoring case,
     * the whole length when the words are equal, or 0. Example: "Running" and "run" give 3 from
     * "Run"; "cat" and "dog" run the loop to 3, equal to the word length, so 0.
     */
    public int commonPrefixLength(String word, String prefix) {
        int prefixLength = 0;
        if (!TextUtils.isEmpty(word) && prefix != null && !TextUtils.isEmpty(prefix)) {
            if (compareWords(word, prefix) == 0) {
                prefixLength = word.length();
            } else {
                int wordLen = word.length();
                int len;
                for (len = 1; len < wordLen && compareWords(word.substring(0, len), prefix) != 0; len++) {
                }
                if (len != wordLen) {
                    prefixLength = len;
                }
            }
        }
        return prefixLength;
    }

    public boolean isCurrentSymmetric() {
        return isSymmetricPair(getCurrentListId());
    }

    /**
     * True when findWordPosition finds the word in the current list.
     */
    public boolean containsWord(String word) {
        return findWordPosition(word) != -1;
    }

    public int getLocalizationCode(int index) {
        synchronized (engine) {
            return engine.getLocalizationCodeByIndex(index);
        }
    }

    public int getStartOfBlock(int paramInt1, int paramInt2) {
        synchronized (engine) {
            return engine.getStartOfBlock(paramInt1, paramInt2);
        }
    }

    /**
     * Unsorted lists use the brand's search and keep the index only if its headword equals word
     * ignoring case. Sorted lists try the extended text search, checked through getMassString,
     * then plain text search, then spelling search. The hit is kept only when its headword equals
     * word (compareStrings in fuzzy mode, otherwise ignoring case), else -1.
     */
    public int findWordPosition(String word) {
        boolean isAppropriateWord = true;
        synchronized (engine) {
            int index;
            if (!isListSorted(getCurrentListId())) {
                index = getBrandSearchIndex(word);
                if (index < 0 || compareWords(word, getHeadword(index)) != 0) {
                    index = -1;
                }
            } else {
                index = getWordByTextExtended(word, false, 0);
                String headword = getHeadword(index);
                if (index == -1 || headword == null || word == null
                        || compareStrings(getMassString(headword, 1, 1), getMassString(word, 1, 1)) != 0) {
                    index = -1;
                }
                if (index == -1) {
                    index = getWordByText(word);
                    if (index == -1) {
                        index = doSpellingSearch(word);
                        if (index == -1) {
                            return -1;
                        }
                    }
                }
                String foundHeadword = getHeadword(index);
                if ((fuzzyMode ? compareStrings(word, foundHeadword) : compareWords(word, foundHeadword)) == 0) {
                    int currentIndex = index;
                    // prefer the exact spelling among equal headwords that follow
                    while (foundHeadword == null || !foundHeadword.equals(word)) {
                        currentIndex++;
                        if (currentIndex >= getCurrentListSize()) {
                            isAppropriateWord = false;
                            break;
                        }
                        foundHeadword = getHeadword(currentIndex);
                        if (compareWords(foundHeadword, word) != 0) {
                            isAppropriateWord = false;
                            break;
                        }
                    }
                    if (isAppropriateWord) {
                        index = currentIndex;
                    }
                    return index;
                }
                index = -1;
            }
            return index;
        }
    }

    /**
     * Null for items without a picture; otherwise the engine draws the bitmap for the item.
     */
    public Bitmap getWordBitmap(WordItem item) {
        Bitmap bitmap;
        if (item.getPictureIndex() == -1) {
            bitmap = null;
        } else {
            synchronized (engine) {
                bitmap = engine.getWordBitmap(context, item);
            }
        }
        return bitmap;
    }

    public LangPair getCurrentLangPair() {
        synchronized (engine) {
            return getLangPair(getCurrentListId());
        }
    }

    public int getCurrentLangId() {
        return getFirstLangId(getCurrentListId());
    }

    /**
     * -1 when the current list is not a loaded list; otherwise the engine's result for that list
     * and index.
     */
    public int uncoverHierarchy(int index) {
        synchronized (engine) {
            int currentIndex = engine.getCurrentWordListIndex();
            int result;
            if (!loadedLists.contains(currentIndex)) {
                result = -1;
            } else {
                result = engine.uncoverHierarchy(currentIndex, index);
            }
            return result;
        }
    }

    /**
     * For Chinese, Japanese or Korean source lists written in a romanised alphabet, returns the
     * matching item from the list in the native alphabet; other items come back unchanged.
     */
    public WordItem normalizeItem(WordItem item) {
        String isoCode = LanguageSettings.fromCode(
                DictionaryUtils.swapByteOrder(getListInfo(item.getRealListIndex()).getLanguageFrom())).isoCode;
        if (LanguageSettings.Chinese.isoCode.equals(isoCode) || LanguageSettings.Japanese.isoCode.equals(isoCode)
                || LanguageSettings.Korean.isoCode.equals(isoCode)) {
            JNIEngine.AlphabetType alph = getAlphabetType(item.getRealListIndex());
            if (Arrays.asList(new JNIEngine.AlphabetType[]{JNIEngine.AlphabetType.EAlphabet_Chin_Pinyin,
                    JNIEngine.AlphabetType.EAlphabet_Kore_Pinyin, JNIEngine.AlphabetType.EAlphabet_Japa_Romanji}).contains(alph)) {
                item = findAlternativeItem(item);
            }
        }
        return item;
    }

    public JNIEngine.AlphabetType getAlphabetByText(String text) {
        synchronized (engine) {
            return engine.getAlphabetTypeByText(text);
        }
    }

    public LinkedList<Integer> getPathsByGlobalIndex(int listIndex, int globalIndex) {
        synchronized (engine) {
            return engine.getPathsByGlobalIndexAndList(listIndex, globalIndex);
        }
    }

    public int getCurrentSecondLang() {
        return getSecondLangId(getCurrentListId());
    }

    /**
     * -1 when the current list is not loaded, 0 when the entry has no sub-words, otherwise the
     * engine's state.
     */
    public int checkSubwordsState(int index) {
        synchronized (engine) {
            int currentIndex = engine.getCurrentWordListIndex();
            int result;
            if (!loadedLists.contains(currentIndex)) {
                result = -1;
            } else if (getSubWordsCount(index) <= 0) {
                result = 0;
            } else {
                result = engine.checkSubwordsState(currentIndex, index);
            }
            return result;
        }
    }

    public int getBrandSearchIndex(String word) {
        synchronized (engine) {
            return BrandSpecs.getInstance().findWordIndex(this, word);
        }
    }

    /**
     * Finds the list using the other alphabet of the item's language, then walks entries whose
     * headword equals the target's alternate headword, taking the first whose headword and
     * alternate headword cross-match the target. The previously current list is selected again;
     * the target comes back when the other list is the same or none matches.
     */
    public WordItem findAlternativeItem(WordItem target) {
        int current = getCurrentListId();
        int langIndex = findLanguageIndex(getAlphabetType(target.getRealListIndex()), LanguageSettings.fromCode(
                DictionaryUtils.swapByteOrder(getListInfo(target.getRealListIndex()).getLanguageFrom())).isoCode);
        if (langIndex != -1) {
            if (langIndex != target.getRealListIndex()) {
                for (WordItem found = selectList(langIndex).lookupWordItem(target.getAlternateHeadword(), -1, false);
                     engine.compareStringsIgnoreCase(found.getHeadword(), target.getAlternateHeadword()) == 0;
                     found = selectList(langIndex).lookupWordItem(target.getAlternateHeadword(), found.getGlobalIndex() + 1, false)) {
                    if (TextUtils.equals(found.getHeadword(), target.getAlternateHeadword())
                            && TextUtils.equals(found.getAlternateHeadword(), target.getHeadword())) {
                        target = found;
                        break;
                    }
                }
            }
            selectList(current);
        }
        return target;
    }

    public byte[] getWordPicture(int pictureIndex, int quality) {
        synchronized (engine) {
            return engine.getWordPicture(pictureIndex, quality);
        }
    }

    public int getCurrentListId() {
        synchronized (engine) {
            return engine.getCurrentWordListIndex();
        }
    }

    public int getRealDictionaryIndex(int index) {
        synchronized (engine) {
            return engine.getRealListIndex(index);
        }
    }

    public int getMostSimilarWord(String paramString) {
        synchronized (engine) {
            return engine.getMostSimilarWordByText(paramString);
        }
    }

    /**
     * Builds the item without the brand's inflection update.
     */
    public WordItem getWordItemAt(int listIndex, int globalIndex) {
        return getWordItem(listIndex, globalIndex, false);
    }

    public int getStyleInfoCount() {
        synchronized (engine) {
            return engine.getStyleInfoList().size();
        }
    }

    /**
     * The path is fetched with the cursor saved and restored; throws when there is none, and
     * returns the folder items along it.
     */
    public ArrayList<WordItem> getItemsByGlobalIndex(int listIndex, int globalIndex) {
        ListPath stack = ListPath.create(this);
        LinkedList<Integer> path = getPathsByGlobalIndex(listIndex, globalIndex);
        stack.restore();
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Cant get path for global index:" + globalIndex);
        }
        return getItemsOnPath(listIndex, path);
    }

    public boolean isListLoaded(int listIndex) {
        synchronized (engine) {
            return loadedLists.contains(listIndex);
        }
    }

    /**
     * Asks the external morphology for headword in the current list's source language, passed as
     * stored in ListInfo.
     */
    public Object[] getFormsData(String headword) {
        synchronized (engine) {
            int index = engine.getCurrentWordListIndex();
            ListInfo info = engine.getListInfo(index);
            return engine.getWordFormsExternalMorpho(headword, info.getLanguageFrom());
        }
    }

    public JNIEngine.IndexPair getRealIndexes(int paramInt1, int paramInt2) {
        synchronized (engine) {
            return engine.getRealIndexes(paramInt1, paramInt2);
        }
    }

    public ListInfo getListInfo(int index) {
        synchronized (engine) {
            return engine.getListInfo(index);
        }
    }

    public String getDescription() {
        synchronized (engine) {
            return engine.getDescription();
        }
    }

    public boolean switchDirection(String text) {
        synchronized (engine) {
            return engine.switchDirection(text);
        }
    }

    public int getSubWordLevel(int index) {
        synchronized (engine) {
            return engine.getSubWordLevel(index);
        }
    }

    /**
     * Text of the given type from the list's header, in the user interface language.
     */
    public String getListLabel(int listIndex, int type) {
        return getListInfo(listIndex).getHeaderString(LanguageSettings.getUiLanguageId(context), type);
    }

    /**
     * Title of the list (header text type 3).
     */
    public String getListName(int listIndex) {
        return getListLabel(listIndex, 3);
    }

    /**
     * The entry a reference entry points to: the headword in its reference text (variant 9), or
     * null when it has none.
     */
    public WordItem getReferencedWord(WordItem reference) {
        synchronized (engine) {
            String target = getWordVariant(reference.getIndex(), 9);
            return TextUtils.isEmpty(target) ? null : lookupWordItem(target, -1, false);
        }
    }

    /**
     * A new searcher each call, tied to this dictionary and its lock.
     */
    public IndexSearcher getIndexSearcher() {
        return new IndexSearcher();
    }

    public ListInfo getCurrentListInfo() {
        synchronized (engine) {
            return engine.getListInfo(getCurrentListId());
        }
    }

    public LinkedList<String> tokenizeString(String str) {
        synchronized (engine) {
            return engine.tokenizeString(str);
        }
    }

    /**
     * Clears the translation state before entering the folder at index and returns the engine's
     * result.
     */
    public int goToByLocalIndex(int index) {
        synchronized (engine) {
            engine.clearTranslate();
            return engine.setCatalog(index);
        }
    }

    /**
     * Builds an article from the base forms (Short tag 0) of word, each with a single empty
     * grammar tag. Null when the current language has no morphology lists, no forms come back, or
     * no non-empty base form is found.
     */
    public ArticleEntry getMorphologyArticle(String word) {
        synchronized (engine) {
            ArticleEntry article;
            if (!hasMorphologyForm(null)) {
                article = null;
            } else {
                Object[] forms = getFormsData(word);
                if (forms == null) {
                    article = null;
                } else {
                    int len = forms.length / 2;
                    List<MorphologyInfo> list = new ArrayList<MorphologyInfo>(len);
                    for (int i = 0; i < len; i++) {
                        Object obj1 = forms[i * 2];
                        Object obj2 = forms[i * 2 + 1];
                        if (obj1 instanceof String && obj2 instanceof Short && ((Short) obj2).shortValue() == 0) {
                            MorphologyInfo info = new MorphologyInfo();
                            info.baseForm = (String) obj1;
                            if (!TextUtils.isEmpty(info.baseForm)) {
                                info.grammarTags = new String[1];
                                info.grammarTags[0] = "";
                                list.add(info);
                            }
                        }
                    }
                    article = list.size() == 0 ? null
                            : AppSettings.createArticle(word, this, list.toArray(new MorphologyInfo[list.size()]), false);
                }
            }
            return article;
        }
    }

    public HeaderStringProvider getHeader() {
        synchronized (engine) {
            return engine.getHeaderStringProvider();
        }
    }

    /**
     * Major and minor version joined by a dot: 3 and 12 give "3.12".
     */
    public String buildVersion() {
        synchronized (engine) {
            return engine.getDictionaryMajorVersion() + "." + engine.getDictionaryMinorVersion();
        }
    }

    public boolean hasHierarchy(int index) {
        synchronized (engine) {
            return engine.hasHierarchy(index);
        }
    }

    public synchronized ResultInfo getResultInfoByIndex(int index) {
        return progressListener != null ? progressListener.forIndex(index) : null;
    }

    /**
     * Fetched from the engine on first use and cached for later calls.
     */
    public List<SldStyleInfo> getStyleInfos() {
        synchronized (engine) {
            if (styleInfos == null) {
                styleInfos = engine.getStyleInfoList();
            }
            return styleInfos;
        }
    }

    public int getMarketingWordCount() {
        synchronized (engine) {
            return engine.getMarketingTotalWordsCount();
        }
    }

    public JNIEngine.AlphabetType getAlphabetType(int index) {
        synchronized (engine) {
            return engine.getAlphabetType(index);
        }
    }

    /**
     * Null without a progress listener; otherwise the listener's info for the current language id.
     */
    public synchronized ResultInfo getSecondaryEncoder() {
        return progressListener != null ? progressListener.forLanguage(getCurrentLangId()) : null;
    }

    public char[] getCurrentAlphabet(int index) {
        synchronized (engine) {
            return engine.getCurrentAlphabet(index);
        }
    }

    public int getLocalizationCount() {
        synchronized (engine) {
            return engine.getLocalizationCount();
        }
    }

    /**
     * Switches the base's texts to the localisation at index.
     */
    public int selectDictionary(int index) {
        synchronized (engine) {
            // Stored before the engine call, whatever the engine returns.
            localizationIndex = index;
            return engine.setLocalizationByIndex(index);
        }
    }

    /**
     * The localisation last selected, 0 (the engine's first) until then.
     */
    public int getLocalizationIndex() {
        return localizationIndex;
    }

    /**
     * Replays the article of the entry at index of the current list into the engine callbacks.
     */
    public int goToIndex(int index) {
        synchronized (engine) {
            return engine.translateWord(index);
        }
    }

    /**
     * Plays the sound of the entry at index of the current list; the sound comes back through the
     * engine callbacks.
     */
    public int selectWord(int index, int mode) {
        synchronized (engine) {
            return engine.playSoundByIndex(index, mode);
        }
    }

    public boolean isListHidden(int listIndex) {
        return getListInfo(listIndex).getType() == JNIEngine.eWordListType.HIDDEN;
    }

    /** Flags a brand sets on a list (PublisherBranding.applyDictionaryFlags in grammar mode). */
    private final SparseIntArray listFlags = new SparseIntArray();

    /**
     * A later flag for the same list replaces the earlier one.
     */
    public void setFlag(int listIndex, int flag) {
        listFlags.put(listIndex, flag);
    }

    /**
     * The category number (variant 4) of the entry at index, 0 without one, -1 when index holds no
     * entry.
     */
    public int getWordType(int index) {
        synchronized (engine) {
            if (getHeadword(index) == null) {
                return -1;
            }
            String category = getWordVariant(index, 4);
            try {
                // Example: " 7 " gives 7 and "abc" gives 0.
                return TextUtils.isEmpty(category) ? 0 : Integer.parseInt(category.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Enters the folder at index of the current level, ignoring the engine's result.
     */
    public Dictionary goToLocalIndex(int index) {
        synchronized (engine) {
            engine.setCatalog(index);
            return this;
        }
    }

    /**
     * Counts entries at the current level of the current list, so it depends on the catalog path.
     */
    public int getCurrentListSize() {
        synchronized (engine) {
            return engine.getWordCount();
        }
    }

    public boolean isListSorted(int index) {
        synchronized (engine) {
            return engine.isListSorted(index);
        }
    }

    /**
     * Compares lowercased copies, so "Apple" and "apple" give 0.
     */
    public int strWCMP(String str1, String str2) {
        return str1.toLowerCase().compareTo(str2.toLowerCase());
    }

    /**
     * Stops the search worker first, waiting until it has finished, then closes the engine and
     * notifies listeners while holding the engine lock.
     */
    public void closeDictionary() {
        if (searchRunner != null) {
            searchRunner.shutdown();
        }
        if (engine != null) {
            synchronized (engine) {
                engine.close();
                notifyListeners();
            }
        }
    }

    public boolean hasTranslation(int index) {
        synchronized (engine) {
            return engine.hasTranslation(index);
        }
    }

    @Override
    public String toString() {
        return "Dictionary{engine=" + engine + ", mDictID=" + dictId + ", mDictID=" + DictionaryUtils.unpackFourChars(dictId)
                + ", version='" + version + "', dictName='" + dictName + "', manager='" + dictManager + "'}";
    }

    /**
     * Records the returned list as loaded when it is not negative.
     */
    public int groupSearchResultByHeadwords(int minimumSize) {
        synchronized (engine) {
            int list = engine.groupSearchResultByHeadwords(minimumSize);
            if (list > -1) {
                loadedLists.add(list);
            }
            return list;
        }
    }

    /**
     * Returns the engine to the root level of the current list.
     */
    public Dictionary clearPath() {
        synchronized (engine) {
            engine.resetCatalog();
            return this;
        }
    }

    public int getListCount() {
        synchronized (engine) {
            return engine.getListCount();
        }
    }

    /**
     * Folder path for a global index of the current list; popPathWord reads its last element as a
     * local index.
     */
    public LinkedList<Integer> getPathsOfIndex(int index) {
        synchronized (engine) {
            return engine.getPathsByGlobalIndex(index);
        }
    }

    /**
     * Resets the engine's search state and removes every tracked list. The variant cache is reset
     * too, since it belongs to a list that may no longer exist.
     */
    public void clearLoadedLists() {
        synchronized (engine) {
            engine.resetSearch();
            for (Integer listIndex : loadedLists) {
                engine.removeCustomList(listIndex.intValue());
            }
            loadedLists.clear();
            indexCache = new Pair<Integer, SparseIntArray>(-1, null);
        }
    }

    public byte[] getHistoryElement(int index) {
        synchronized (engine) {
            return engine.getHistoryElement(index);
        }
    }

    /**
     * Header text of the current list with language argument 4, falling back to the first
     * language's name.
     */
    public String getHeaderField(int headerField) {
        return getLocalizedText(headerField, 4);
    }

    /**
     * Path of the engine's current level, as replayed by releaseLists.
     */
    public LinkedList<Integer> getPathList() {
        synchronized (engine) {
            return engine.getCurrentPath();
        }
    }

    public int getRealGlobalIndex(int index) {
        synchronized (engine) {
            return engine.getRealGlobalIndex(index);
        }
    }

    public boolean isReady() {
        synchronized (engine) {
            return engine.isOpened();
        }
    }

    /**
     * Resolves a variant type to the current list's own variant index, caching per list. A cached
     * -1 looks the same as a missing entry, so types the list lacks are asked of the engine on
     * each call.
     */
    public int getRealVariantIndex(int variant) {
        synchronized (engine) {
            int currentList = engine.getCurrentWordListIndex();
            if (indexCache.first.intValue() != currentList) {
                indexCache = new Pair<Integer, SparseIntArray>(currentList, new SparseIntArray());
            }
            int realIndex;
            if (indexCache.second.get(variant, -1) != -1) {
                realIndex = indexCache.second.get(variant);
            } else {
                realIndex = engine.getRealVariantIndexByTypeVariant(variant);
                indexCache.second.put(variant, realIndex);
            }
            return realIndex;
        }
    }

    /**
     * Created on first use under this object's monitor and shared afterwards.
     */
    public synchronized MetadataSource getImageProvider() {
        if (imageProvider == null) {
            imageProvider = new ImageStreamProvider();
        }
        return imageProvider;
    }

    /**
     * Finds headwords by walking a list entry by entry, for lists the engine cannot search because
     * they are not sorted.
     */
    public class IndexSearcher {
        /**
         * First entry of the current list whose headword equals word (exactly, or ignoring case);
         * -1 when there is none.
         */
        public int find(String word, boolean exact) {
            // Linear scan of the current level, for lists the engine cannot search.
            synchronized (engine) {
                int count = getCurrentListSize();
                for (int i = 0; i < count; i++) {
                    String headword = getHeadword(i);
                    if (exact ? TextUtils.equals(headword, word) : compareWords(headword, word) == 0) {
                        return i;
                    }
                }
                return -1;
            }
        }

        /**
         * Like find(word, false) in the given list; the current list is kept.
         */
        public int findInList(int listIndex, String word) {
            synchronized (engine) {
                // Saves the cursor, searches the root level of listIndex ignoring case, and
                // restores the cursor before returning.
                ListPath path = ListPath.create(Dictionary.this);
                selectList(listIndex);
                clearPath();
                int index = find(word, false);
                path.restore();
                return index;
            }
        }
    }

    /**
     * Called by closeDictionary after the engine is closed.
     */
    public interface ChangeListener {
        void onDictionaryChanged();
    }

    /**
     * Single-slot search queue: one running task and at most one pending task, with results
     * delivered on the thread that created the worker.
     */
    public static class AsyncSearch {
        /**
         * currentTask and pendingTask are changed by enqueue on the caller's thread and by posted
         * runnables on the Handler's thread; run reads currentTask on the executor thread.
         */
        private static class SearchWorker implements Runnable {
            private SearchTask currentTask;
            private SearchTask pendingTask;
            private final Dictionary dictionary;
            private final Handler handler;
            private final ExecutorService executor;

            private SearchWorker(Dictionary dict) {
                dictionary = dict;
                // The Android Handler binds to the looper of the thread running the first
                // startSearch call, which must therefore have one.
                handler = new Handler();
                executor = Executors.newSingleThreadExecutor();
            }

            /**
             * Each task gets its own callback, holding that task rather than reading currentTask
             * later; after shutdown the task is not executed.
             */
            private void startTask() {
                currentTask.callback = new SearchCallback(currentTask);
                if (!executor.isShutdown()) {
                    executor.execute(this);
                }
            }

            /**
             * Null or cancelled tasks are ignored. When a task is running it is cancelled and the
             * new task replaces any earlier pending one, which is dropped without being cancelled.
             */
            private void enqueue(SearchTask task) {
                if (task != null && !task.isCancelled()) {
                    if (currentTask == null) {
                        currentTask = task;
                        pendingTask = null;
                        startTask();
                    } else {
                        currentTask.cancel();
                        pendingTask = task;
                    }
                }
            }

            /**
             * Runs after currentTask is cleared; a pending task cancelled meanwhile is discarded
             * instead of started.
             */
            private void promotePending() {
                if (currentTask == null && pendingTask != null) {
                    if (!pendingTask.isCancelled()) {
                        currentTask = pendingTask;
                        startTask();
                    }
                    pendingTask = null;
                }
            }

            /**
             * Cancels both tasks, stops the executor and blocks, polling every 50 ms, until the
             * running search has returned.
             */
            private void shutdown() {
                if (currentTask != null) {
                    currentTask.cancel();
                }
                if (pendingTask != null) {
                    pendingTask.cancel();
                }
                if (executor != null) {
                    try {
                        executor.shutdown();
                        // wait for all tasks to finish
                        while (!executor.awaitTermination(50L, TimeUnit.MILLISECONDS)) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Runs on the executor thread. Earlier search lists are removed and the task's list
             * selected before the search, and result stays -1 unless the chosen search succeeds;
             * several branches report success as 0.
             */
            private int runSearch() {
                boolean found = true;
                int result = -1;
                dictionary.clearLoadedLists();
                dictionary.selectList(currentTask.listIndex);
                switch (currentTask.inputType) {
                    case WILDCARD:
                        result = dictionary.wildCardSearch(currentTask.listIndex, currentTask.text, 200, true);
                        break;
                    case SIMILAR:
                        // Up to 200 results with flags 3.
                        result = dictionary.doFuzzySearch(currentTask.text, 200, 3);
                        break;
                    case ANAGRAM:
                        result = dictionary.doAnagramSearch(currentTask.text);
                        break;
                    case FULLTEXT:
                        synchronized (dictionary.engine) {
                            result = dictionary.engine.doFullTextSearch(currentTask.text, currentTask.listIndex);
                        }
                        break;
                    // Only dictionary or catalog lists qualify. The first auxiliary search list
                    // whose target language is the user's language is used: FROM searches in the
                    // dictionary's language and TO in the user's. On failure the original list is
                    // selected again and the result stays -1.
                    case PICTURE_DICTIONARY_FROM:
                    case PICTURE_DICTIONARY_TO:
                        synchronized (dictionary.engine) {
                            ListInfo curListInfo = dictionary.getCurrentListInfo();
                            if (curListInfo.getType() != JNIEngine.eWordListType.DICTIONARY
                                    && curListInfo.getType() != JNIEngine.eWordListType.CATALOG) {
                                break;
                            }
                            int dictLangId = curListInfo.getLanguageFrom();
                            int userLangId = DictionaryUtils.swapByteOrder(AppPreferences.getUserLanguage());
                            int listCount = dictionary.getListCount();
                            int auxListIndex;
                            for (auxListIndex = 0; auxListIndex < listCount; auxListIndex++) {
                                ListInfo auxInfo = dictionary.getListInfo(auxListIndex);
                                if (auxInfo.getType() == JNIEngine.eWordListType.AUXILIARY_SEARCH
                                        && auxInfo.getLanguageTo() == userLangId) {
                                    break;
                                }
                            }
                            if (auxListIndex >= listCount) {
                                break;
                            }
                            int originId = dictionary.getCurrentListId();
                            dictionary.selectList(auxListIndex);
                            int searchLangId = currentTask.inputType == InputType.PICTURE_DICTIONARY_FROM ? dictLangId : userLangId;
                            int foundList = dictionary.searchByAuxiliaryList(currentTask.text, searchLangId, dictLangId);
                            if (foundList < 0 || foundList >= dictionary.getListCount()) {
                                found = false;
                            }
                            dictionary.selectList(!found ? originId : foundList);
                            if (found) {
                                result = 0;
                            }
                            break;
                        }
                    // Success is judged by EngineStatus; on failure the list current before the
                    // search is selected again.
                    case BY_DICTIONARY_FOR_SEARCH_LIST:
                        synchronized (dictionary.engine) {
                            int dictionaryIndex = dictionary.getCurrentListId();
                            if (!EngineStatus.Result.isSuccess(dictionary.searchByDictionary(currentTask.text))) {
                                dictionary.selectList(dictionaryIndex);
                                break;
                            }
                            result = 0;
                            break;
                        }
                    case COLLOCATIONS_FTS:
                        synchronized (dictionary.engine) {
                            // getCurrentLangId is already swapped, so swapping again passes the id
                            // in the byte order stored in ListInfo.
                            int foundList = dictionary.searchCollocations(currentTask.text,
                                    DictionaryUtils.swapByteOrder(dictionary.getCurrentLangId()));
                            if (foundList >= 0 && foundList < dictionary.getListCount()) {
                                dictionary.selectList(foundList);
                                result = 0;
                            }
                            break;
                        }
                    case OXFORD_GRAMMAR:
                        // Same list type rule as the picture dictionary search; a found list
                        // becomes current and the result is 0.
                        synchronized (dictionary.engine) {
                            ListInfo curListInfo = dictionary.getCurrentListInfo();
                            if (curListInfo.getType() != JNIEngine.eWordListType.DICTIONARY
                                    && curListInfo.getType() != JNIEngine.eWordListType.CATALOG) {
                                break;
                            }
                            int dictLangId = curListInfo.getLanguageFrom();
                            int foundList = dictionary.searchGrammar(currentTask.text, dictLangId);
                            if (foundList >= 0 && foundList < dictionary.getListCount()) {
                                dictionary.selectList(foundList);
                                result = 0;
                            }
                            break;
                        }
                    default:
                        throw new IllegalArgumentException();
                }
                return result;
            }

            @Override
            public void run() {
                if (currentTask != null && !currentTask.isCancelled()) {
                    try {
                        dictionary.engine.setEventCallback(currentTask.callback);
                        SearchTask task = currentTask;
                        final int result = runSearch();
                        if (!task.finished) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!currentTask.isCancelled()) {
                                        currentTask.onResult(result);
                                    }
                                    currentTask = null;
                                    promotePending();
                                }
                            });
                        }
                    } finally {
                        dictionary.engine.setEventCallback(null);
                    }
                } else if (currentTask != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentTask = null;
                            promotePending();
                        }
                    });
                }
            }

            /**
             * Engine progress hook. State -1 posts onStart; states -2 and -3, or a cancelled task,
             * mark the task finished, post onError (skipped for cancelled tasks) and free the
             * slot. Returning false tells the engine to stop, which also happens on every poll
             * after the task has finished.
             */
            private class SearchCallback implements EngineCallback {
                private final SearchTask task;

                private SearchCallback(SearchTask task) {
                    this.task = task;
                }

                @Override
                public boolean isEngineActive(int state) {
                    boolean proceed = false;
                    if (!task.finished) {
                        if (-2 != state && -3 != state && !task.isCancelled()) {
                            if (-1 == state) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!task.isCancelled()) {
                                            task.onStart();
                                        }
                                    }
                                });
                            }
                            proceed = true;
                        } else {
                            task.finished = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!task.isCancelled()) {
                                        task.onError();
                                    }
                                    currentTask = null;
                                    promotePending();
                                }
                            });
                        }
                    }
                    return proceed;
                }
            }
        }

        /**
         * One-shot search request; the worker sets callback and finished, and subclasses receive
         * onStart, onResult and onError on the Handler's thread.
         */
        public abstract static class SearchTask {
            private EngineCallback callback;
            private boolean finished;
            public final InputType inputType;
            final int listIndex;
            public final String text;
            private final AtomicBoolean cancelled;

            public SearchTask(InputType inputType, int listIndex, String text) {
                this.inputType = inputType;
                this.listIndex = listIndex;
                this.text = text;
                cancelled = new AtomicBoolean();
            }

            public abstract void onStart();

            public abstract void onResult(int result);

            public abstract void onError();

            /**
             * Only moves from not cancelled to cancelled, so repeated calls change nothing.
             */
            public void cancel() {
                cancelled.compareAndSet(false, true);
            }

            boolean isCancelled() {
                return cancelled.get();
            }
        }
    }

    /**
     * Serves pictures by key: the first underscore-separated part is the picture index and
     * optional second and third parts are width and height. Example: "12_100_50" reads picture 12
     * and renders it 100 by 50 if it is markup. Markup is first saved as a ".svg" file under the
     * key, then rasterized; a part that is not a number gives null.
     */
    private class ImageStreamProvider implements MetadataSource {
        @Override
        public InputStream openStream(String key) {
            try {
                String[] parts = key.split("_");
                byte[] data = Dictionary.this.getWordPicture(Integer.parseInt(parts[0]), 100);
                if (Utils.isMarkupData(data)) {
                    WebPageSaver.saveFile(key + ".svg", data);
                    data = Dictionary.rasterizeSvg(data, parts.length > 1 ? Integer.parseInt(parts[1]) : 0,
                            parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
                }
                if (data != null) {
                    return new ByteArrayInputStream(data);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getMimeType() {
            return "image/jpg";
        }

        @Override
        public boolean isCached() {
            return false;
        }
    }

    /**
     * A list and an entry index inside it where an interactive-info word was found.
     */
    public static class WordLocation implements Serializable {
        private static final long serialVersionUID = 113721L;
        public final int listId;
        public final int index;

        WordLocation(int list, int idx) {
            listId = list;
            index = idx;
        }
    }

    /**
     * Applied by buildWordItem to variant 9 before it is stored on the item.
     */
    public abstract static class TextTransformer {
        public abstract String transform(int variant, String text);
    }
}
