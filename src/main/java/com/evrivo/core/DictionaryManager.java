/*
 * Sorts every word list of the primary engine by its list type while the object is being built,
 * and keeps those index lists in a map that getters and callers such as the navigator read. From
 * the main dictionary lists it builds language-pair lookups, and it wraps each of the five engines
 * in a Dictionary that shares the settings and, later, the progress listener. It also holds
 * metadata sources, an optional provider of named dictionaries, and game download tasks. release
 * closes metadata, all Dictionary objects, settings, listener, provider and downloads, in that
 * order.
 */
package com.evrivo.core;

import android.content.Context;
import android.text.TextUtils;

import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.download.DownloadTask;
import com.torvibex.container.games.GameLoader;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.evrivo_games.GameCompatibility;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.progress.ProgressListener;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.ListInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Управление словарями приложения.
 */
public class DictionaryManager {
    private final AppSettings settings;
    private final JNIEngine primaryEngine;
    private final JNIEngine secondEngine;
    private final JNIEngine translationEngine;

    private final Dictionary mainDictionary;
    private final Dictionary secondDictionary;
    private final Dictionary translationDictionary;
    private final Dictionary searchDictionary;

    private final JNIEngine searchEngine;
    private final Dictionary flashcardDictionary;

    /**
     * Maps a row position to the headword at that position in the ADDITIONAL_INFO lists; several
     * lists share one key space, so a later list overwrites an earlier one, e.g. lists of 3 and 2
     * rows leave keys 0 and 1 from the second and key 2 from the first.
     */
    private final HashMap<Integer, String> dictionaryNames = new HashMap<>();

    /**
     * Holds one list of indexes for each of the 13 types stored at the end of the constructor; any
     * other type maps to null. The getters hand out these lists themselves, so changing a returned
     * list changes this manager.
     */
    private final HashMap<JNIEngine.eWordListType, List<Integer>> listsByType;

    /**
     * Keys are LangPair.toString() of each visible main list, values its list index; when two
     * lists share a pair, the later index wins.
     */
    private final HashMap<String, Integer>   forwardIndexes;
    /**
     * Same shape for visible FULL_SEARCH_TEXT lists, consulted by getIndexForLangPair only after
     * forwardIndexes misses.
     */
    private final HashMap<String, Integer>   reverseIndexes;
    /**
     * Groups list indexes by the value ListInfo.getLanguageFrom() returns for each list, in ascending
     * index order. Filled for main-set lists and, only when no DICTIONARY list exists, for CATALOG
     * lists.
     */
    private final HashMap<Integer, LinkedList<Integer>>  pathsByDictionaryId = new HashMap<>();

    /**
     * Replaced by setMetadataSources, which closes the old map's entries first; release closes the
     * entries but keeps the map.
     */
    private Map<String, MetadataResource> metadataSources = new HashMap<>();
    private DictionaryProvider dictionaryProvider;
    private ProgressListener listener;

    /**
     * Tasks started by loadGames; clearDownloads cancels and forgets all of them.
     */
    private final HashSet<DownloadTask> activeDownloads = new HashSet<>();

    public List<Integer> getPopupArticleIndexes() {
        return listsByType.get(JNIEngine.eWordListType.POPUP_ARTICLES);
    }

    /**
     * Дополнительное хранилище, позволяет получить словари по их именам.
     */
    public Dictionary getDictionary(final String id) {
        // Returns null until setDictionaryProvider has been called.
        if (dictionaryProvider == null) return null;
        return dictionaryProvider.getDictionary(id);
    }
    /**
     * Forward directions are checked first, then reverse ones; a pair in neither map gives null,
     * not -1 as getIndexForLanguage does.
     */
    public Integer getIndexForLangPair(LangPair langPair) {
        if (this.forwardIndexes.containsKey(langPair.toString())) {
            return this.forwardIndexes.get(langPair.toString());
        } else {
            return reverseIndexes.get(langPair.toString());
        }
    }
    /**
     * Returns the live set that loadGames fills and clearDownloads empties.
     */
    public HashSet<DownloadTask> getDownloads() {
        return activeDownloads;
    }
    /**
     * id is a source-language value from ListInfo.getLanguageFrom, not a list index; a known id
     * returns the stored list itself, an unknown one an immutable empty list.
     */
    public List<Integer> getPathForIndex(int id) {
        if (pathsByDictionaryId.containsKey(id))
            return pathsByDictionaryId.get(id);
        else
            return Collections.emptyList();
    }
    /**
     * Null for a type the constructor did not store.
     */
    public List<Integer> getList(final JNIEngine.eWordListType type) {
        return listsByType.get(type);
    }
    /**
     * The primary engine must be non-null, since its list count and list info drive the sorting;
     * the other engines may be null and are skipped wherever engines are switched, though each is
     * still passed to a Dictionary constructor.
     */
    public DictionaryManager(final Context context, final JNIEngine primaryEngine,
                             final JNIEngine secondEngine, final JNIEngine translationEngine,
                             final JNIEngine searchEngine, final JNIEngine flashcardEngine,
                             final AppSettings settings) {

        this.primaryEngine = primaryEngine;
        this.settings      = settings;

        this.secondEngine  = secondEngine;
        this.translationEngine = translationEngine;
        this.searchEngine  = searchEngine;

        final JNIEngine[] engines  = new JNIEngine[] { primaryEngine, secondEngine, translationEngine, searchEngine, flashcardEngine };

        listsByType = new HashMap<>();

        // Наполнение списков.
        // MAIN DICTIONARY:
        List<Integer> mainDictionary             = new ArrayList<>(3);
        List<Integer> mainDictionaryForSearch    = new ArrayList<>(3);
        List<Integer> catalogLists               = new ArrayList<>();
        List<Integer> additionalInfoLists        = new ArrayList<>(5);
        List<Integer> fullTextSearchLists        = new ArrayList<>(5);
        List<Integer> fullTextAuxiliaryLists     = new ArrayList<>(5);
        List<Integer> morphologyArticlesList     = new ArrayList<>(1);
        List<Integer> articleHideInfoList        = new LinkedList<>();
        List<Integer> flashCardsFrontList        = new LinkedList<>();
        List<Integer> flashCardsBackList         = new LinkedList<>();
        List<Integer> popupArticlesList          = new LinkedList<Integer>();
        List<Integer> interactiveInfoList        = new LinkedList<>();
        List<Integer> grammarTest                = new LinkedList<>();

        JNIEngine.eWordListType mainDictionaryType = null;

        // Есть ли среди списков первого доступного движка хотя бы один словарь
        boolean demoMode = false;

        final int listCount = primaryEngine.getListCount();

        // Stops at the first DICTIONARY list found; the engine read is the first non-null one in
        // the array, which is the primary engine, as it has already been used just above.
        for (int i = 0; i < listCount; i++) {
            JNIEngine engine = null;
            for (JNIEngine e : engines)
                if (e != null) {
                    engine = e;
                    break;
                }

            if (engine != null) {
                ListInfo currentListInfo = engine.getListInfo(i);
                if (currentListInfo.getType().equals(JNIEngine.eWordListType.DICTIONARY)) {
                    demoMode = true;
                    break;
                }
            }
        }

        // Установка текущего списка для всех движков
        for (int i = 0; i < listCount; i++) {
            // Every non-null engine is moved to list i during this pass; the loop after the switch
            // moves them all back to list 0.
            for (final JNIEngine engine : engines) {
                if (engine != null) {
                    engine.setCurrentWordList(i);
                }
            }

            final ListInfo listInfo = primaryEngine.getListInfo(i);
            final JNIEngine.eWordListType type = listInfo.getType();

            // Types with no case here fall to default and appear in no list.
            switch (type) {
                case FULL_SEARCH_TEXT:
                    fullTextSearchLists.add(i);
                    break;

                case FULL_TEXT_AUXILIARY:
                    fullTextAuxiliaryLists.add(i);
                    break;

                case ADDITIONAL_INFO:
                    additionalInfoLists.add(i);
                    break;

                case GRAMMATICTEST:
                    grammarTest.add(i);
                    break;

                case CATALOG:
                    // When the brand takes its info from ADDITIONAL_INFO, catalog lists join the
                    // additional-info lists instead and leave at this break, so they get neither a
                    // CATALOG entry nor a path entry.
                    if (BrandSpecs.InfoSource.ADDITIONAL_INFO.equals(BrandSpecs.getInstance().getInfoSource())) {
                        additionalInfoLists.add(i);
                        break;
                    }
                    else {
                        catalogLists.add(i);
                    }

                    // for every dictionary create subPath
                    if (!demoMode) {
                        // demoMode here is true exactly when the scan above found a DICTIONARY
                        // list.
                        final Integer dicId = listInfo.getLanguageFrom();
                        LinkedList<Integer> listPaths = pathsByDictionaryId.get(dicId);
                        if (listPaths == null) {
                            listPaths = new LinkedList<Integer>();
                            pathsByDictionaryId.put(dicId, listPaths);
                        }
                        listPaths.add(i);
                    }
                    break;

                case MORPHOLOGY_ARTICLES:
                    morphologyArticlesList.add(i);
                    break;

                case ARTICLES_HIDE_INFO:
                    articleHideInfoList.add(i);
                    break;

                case DICTIONARY_FOR_SEARCH:
                    mainDictionaryForSearch.add(i);
                    break;
                case DICTIONARY:
                    // Whichever of DICTIONARY or IN_APP is met first decides which of the two
                    // types fills the main set, and lists of the other type are then skipped. For
                    // example, with demo mode on, list 0 IN_APP and list 1 DICTIONARY, only list 0
                    // joins.
                    if(mainDictionaryType == null) {
                        mainDictionaryType = type;
                    }
                    if(mainDictionaryType == type) {
                        mainDictionary.add(i);
                        final Integer dicId = listInfo.getLanguageFrom();
                        LinkedList<Integer> listPaths = pathsByDictionaryId.get(dicId);
                        if (listPaths == null) {
                            listPaths = new LinkedList<Integer>();
                            pathsByDictionaryId.put(dicId, listPaths);
                        }
                        listPaths.add(i);
                    }
                    break;
                case IN_APP:
                    // IN_APP lists count only in demo mode; otherwise they join no list.
                    if (LaunchApplication.isDemoMode()) {
                        if (mainDictionaryType == null) {
                            mainDictionaryType = type;
                        }
                        if(mainDictionaryType == type) {
                            mainDictionary.add(i);
                            final Integer dicId = listInfo.getLanguageFrom();
                            LinkedList<Integer> listPaths = pathsByDictionaryId.get(dicId);
                            if (listPaths == null) {
                                listPaths = new LinkedList<Integer>();
                                pathsByDictionaryId.put(dicId, listPaths);
                            }
                            listPaths.add(i);
                        }
                    }
                break;

                case FLASH_CARDS_FRONT:
                    flashCardsFrontList.add(i);
                    break;

                case FLASH_CARDS_BACK:
                    flashCardsBackList.add(i);
                    break;

                case INTERACTIVE_INFO:
                    interactiveInfoList.add(i);
                    break;

                case POPUP_ARTICLES:
                    popupArticlesList.add(i);
                    break;
                default:
                    break;
            }
        }

        for (final JNIEngine engine : engines) {
            if (engine != null) {
                engine.setCurrentWordList(0);
            }
        }

        // Every type stored here gets a non-null list, possibly empty, and main-set lists of
        // either DICTIONARY or IN_APP type are kept under the DICTIONARY key.
        this.listsByType.put(JNIEngine.eWordListType.DICTIONARY,              mainDictionary);
        this.listsByType.put(JNIEngine.eWordListType.DICTIONARY_FOR_SEARCH,   mainDictionaryForSearch);
        this.listsByType.put(JNIEngine.eWordListType.CATALOG,                 catalogLists);
        this.listsByType.put(JNIEngine.eWordListType.ADDITIONAL_INFO,         additionalInfoLists);
        this.listsByType.put(JNIEngine.eWordListType.FULL_SEARCH_TEXT,        fullTextSearchLists);
        this.listsByType.put(JNIEngine.eWordListType.FULL_TEXT_AUXILIARY,     fullTextAuxiliaryLists);
        this.listsByType.put(JNIEngine.eWordListType.MORPHOLOGY_ARTICLES,     morphologyArticlesList);
        this.listsByType.put(JNIEngine.eWordListType.ARTICLES_HIDE_INFO,      articleHideInfoList);
        this.listsByType.put(JNIEngine.eWordListType.FLASH_CARDS_FRONT,       flashCardsFrontList);
        this.listsByType.put(JNIEngine.eWordListType.FLASH_CARDS_BACK,        flashCardsBackList);
        this.listsByType.put(JNIEngine.eWordListType.POPUP_ARTICLES,          popupArticlesList);
        this.listsByType.put(JNIEngine.eWordListType.INTERACTIVE_INFO,        interactiveInfoList);
        this.listsByType.put(JNIEngine.eWordListType.GRAMMATICTEST,           grammarTest);

        // Построение списков направлений
        this.forwardIndexes = new HashMap<>();
        this.reverseIndexes = new HashMap<>();

        // A null settings object passes a null config to every Dictionary.
        this.mainDictionary = new Dictionary(context, primaryEngine,
                ((this.settings != null) ? this.settings.getConfig() : null), this, "first");

        // Selecting each visible list in turn lets getCurrentLangPair report that list's pair;
        // after these loops the main Dictionary stays on whichever list was selected last.
        for (final Integer i : mainDictionary) {
            if (!this.mainDictionary.isListHidden(i)) {
                this.mainDictionary.selectList(i);
                this.forwardIndexes.put(this.mainDictionary.getCurrentLangPair().toString(), i);
            }
        }

        for (final Integer i : fullTextSearchLists) {
            if (!this.mainDictionary.isListHidden(i)) {
                this.mainDictionary.selectList(i);
                this.reverseIndexes.put(this.mainDictionary.getCurrentLangPair().toString(), i);
            }
        }

        // All ADDITIONAL_INFO lists are read, hidden or not, and each row's headword is stored
        // under its row position.
        for (final Integer i : additionalInfoLists) {
            this.mainDictionary.selectList(i);
            for (int j = 0; j < this.mainDictionary.getCurrentListSize(); j++) {
                dictionaryNames.put(j, this.mainDictionary.getHeadword(j));
            }
        }

        // Each wrapper gets this manager and a distinct name string.
        this.flashcardDictionary = new Dictionary(context, flashcardEngine,
                ((this.settings != null) ? this.settings.getConfig() : null), this, "flashcard");

        this.secondDictionary = new Dictionary(context, secondEngine,
                ((this.settings != null) ? this.settings.getConfig() : null), this, "second");

        this.translationDictionary = new Dictionary(context, this.translationEngine,
                ((this.settings != null) ? this.settings.getConfig() : null), this, "translation");

        this.searchDictionary = new Dictionary(context, this.searchEngine,
                ((this.settings != null) ? this.settings.getConfig() : null), this, "search");

    }

    /**
     * Cancels each task before dropping it from the set.
     */
    private void clearDownloads() {
        for (final DownloadTask downloadTask : activeDownloads) {
            downloadTask.cancel();
        }
        activeDownloads.clear();
    }
    // =============================================================================================
    // ---- LIFECYCLE -------------------------------------------------------------------------
    // =============================================================================================

    private void releaseMetadata() {
        // Closes each non-null source but leaves the map itself in place.
        if (this.metadataSources != null) {
            for (final String key : this.metadataSources.keySet()) {
                final MetadataResource metadata = this.metadataSources.get(key);
                if(metadata != null)
                    metadata.close();
            }
        }
    }
    /**
     * Cancels earlier downloads first, then queues a DownloadTask for each game package of the
     * current product that exists in the catalog and passes the compatibility check; a package
     * with no catalog item is skipped.
     */
    public void loadGames(final Context context) {
        clearDownloads();
        for ( String gamePackageName : GameLoader.getGamePackages(LaunchApplication.getCurrentProduct(), mainDictionary)) {
            CatalogItem catalogItem = Product2.findItem(LaunchApplication.getCurrentProduct(), gamePackageName);
            if (catalogItem != null && GameCompatibility.isCompatible(LaunchApplication.getCurrentProduct(),catalogItem)) {
                activeDownloads.add(new DownloadTask(gamePackageName, context, false));
            }
        }// for
    }
    public void setDictionaryProvider(final DictionaryProvider dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }
    /**
     * The primary engine must be non-null here; the flashcard engine is not kept as a field, so it
     * gets no callback.
     */
    public void setCallback(final DictionaryManager2 dictionaryManager) {
        this.primaryEngine.setCallback(dictionaryManager);
        if (this.secondEngine != null)
            this.secondEngine.setCallback(dictionaryManager );
        if (this.searchEngine != null)
            this.searchEngine.setCallback(dictionaryManager);
        if (this.translationEngine != null)
            this.translationEngine.setCallback(dictionaryManager);
    }

    /**
     * Also stored so that release can release it later.
     */
    public void setListener(final ProgressListener listener) {
        this.listener = listener;
        this.mainDictionary.setProgressListener(listener);
        this.secondDictionary.setProgressListener(listener);
        this.translationDictionary.setProgressListener(listener);
        this.searchDictionary.setProgressListener(listener);
        this.flashcardDictionary.setProgressListener(listener);
    }

    /**
     * Closes the previous sources before swapping in the new map, whose entries this manager then
     * closes on release or on the next swap.
     */
    public void setMetadataSources(final Map<String, MetadataResource> sources) {
        releaseMetadata();
        this.metadataSources = sources;
    }

    /**
     * Reparses each forward key into a LangPair and compares its first language's langCode
     * null-safely. The map's iteration order is unspecified, so when several lists share a source
     * language any one of them may be returned; -1 means no match.
     */
    public Integer getIndexForLanguage(final String language) {
        for (final String item : this.forwardIndexes.keySet()) {
            final LangPair langPair = new LangPair(item);
            if (TextUtils.equals(langPair.getFirst().langCode, language)) {
                return this.forwardIndexes.get(item);
            }
        }

        return -1;
    }

    /**
     * The DICTIONARY lists whose source language is the given one (in list header byte order).
     */
    public List<Integer> getListsForLanguage(final int language) {
        // Keeps the DICTIONARY order, ascending by list index, and matches on the primary engine's
        // list info.
        final List<Integer> result = new ArrayList<>();
        for (final Integer index : getDictionaryIndexes()) {
            if (primaryEngine.getListInfo(index).getLanguageFrom() == language) {
                result.add(index);
            }
        }
        return result;
    }

    public Map<String, MetadataResource> getMetadataSources() {
        return metadataSources;
    }

    /**
     * True only for indexes in the DICTIONARY or CATALOG lists.
     */
    public boolean isListed(final int index) {
        return this.getDictionaryIndexes().contains(index) ||
                this.getCatalogIndexes().contains(index);
    }

    public ProgressListener getListener() {
        return listener;
    }

    /**
     * Ищем направление по идентификатору языка
     */
    public Integer getIndexForDictionaryId(final int identifier) {
        // Same search as getIndexForLanguage but matching the first language's numeric id; the
        // same ordering caveat applies.
        for (final String item : this.forwardIndexes.keySet()) {
            final LangPair langPair = new LangPair(item);
            if (langPair.getFirst().getId() == identifier) {
                return this.forwardIndexes.get(item);
            }
        }

        return -1;
    }

    // =============================================================================================
    // ---- Getters ---------------------------------------------------------------------------
    // =============================================================================================

    /**
     * Вспомогательный словарь для тренировки.
     */
    public Dictionary getFlashcardDictionary() {
        return flashcardDictionary;
    }

    /**
     * Дополнительный словарь.
     */
    public Dictionary getSecondDictionary() {
        return secondDictionary;
    }

    /**
     * Дополнительный словарь для переводчика.
     */
    public Dictionary getTranslationDictionary() {
        return translationDictionary;
    }


    /**
     * Дополнительный словарь для поиска.
     */
    public Dictionary getSearchDictionary() {
        return searchDictionary;
    }

    public JNIEngine getPrimaryEngine() {
        return primaryEngine;
    }

    /**
     * Проверяем, содержит ли диспетчер какие-нибудь словари:
     */
    public boolean hasDictionaries() {
        // Also true when the main set holds IN_APP lists, since they are stored under the
        // DICTIONARY key.
        return !getDictionaryIndexes().isEmpty();
    }

    public List<Integer> getDictionaryIndexes() {
        return listsByType.get(JNIEngine.eWordListType.DICTIONARY);
    }

    public List<Integer> getCatalogIndexes() {
        return listsByType.get(JNIEngine.eWordListType.CATALOG);
    }

    public List<Integer> getAdditionalInfoIndexes() {
        return listsByType.get(JNIEngine.eWordListType.ADDITIONAL_INFO);
    }

    public List<Integer> getGrammarTestIndexes() {
        return listsByType.get(JNIEngine.eWordListType.GRAMMATICTEST);
    }

    public List<Integer> getFullSearchTextIndexes() {
        return listsByType.get(JNIEngine.eWordListType.FULL_SEARCH_TEXT);
    }

    public List<Integer> getFullTextAuxiliaryIndexes() {
        return listsByType.get(JNIEngine.eWordListType.FULL_TEXT_AUXILIARY);
    }

    /**
     * Relies on the MORPHOLOGY_ARTICLES list, which the constructor always stores.
     */
    public boolean hasMorphology() {
        return !getMorphologyArticleIndexes().isEmpty();
    }

    public List<Integer> getMorphologyArticleIndexes() {
        return listsByType.get(JNIEngine.eWordListType.MORPHOLOGY_ARTICLES);
    }

    public List<Integer> getArticlesHideInfoIndexes() {
        return listsByType.get(JNIEngine.eWordListType.ARTICLES_HIDE_INFO);
    }

    public boolean hasFlashCards() {
        // Needs both front and back lists; either one alone gives false.
        return !getFlashCardFrontIndexes().isEmpty()
                && !getFlashCardBackIndexes().isEmpty();
    }

    public List<Integer> getFlashCardFrontIndexes() {
        return listsByType.get(JNIEngine.eWordListType.FLASH_CARDS_FRONT);
    }

    @Override
    public String toString() {
        // Produces e.g. "DictionaryManager Lists: <TYPE>: <INDEXES>; DICTIONARY: 0, 2; ", then a
        // new line and one "#index pair; " item per forward direction; empty types are left out,
        // and map order decides the sequence.
        final StringBuilder result = new StringBuilder(this.getClass().getSimpleName());
        result.append(" Lists: <TYPE>: <INDEXES>; ");

        for (final JNIEngine.eWordListType type : this.listsByType.keySet()) {
            if (!this.listsByType.get(type).isEmpty()) {
                result.append(type).append(": ");
                result.append(ListFormatter.join(this.listsByType.get(type), ", ")).append("; ");
            }
        }

        result.append("\n").append("Directions of DICTIONARY lists: ");

        for (final String item : this.forwardIndexes.keySet()) {
            result.append("#").append(this.forwardIndexes.get(item))
                    .append(" ").append(item).append("; ");
        }

        return result.toString();
    }

    public List<Integer> getFlashCardBackIndexes() {
        return listsByType.get(JNIEngine.eWordListType.FLASH_CARDS_BACK);
    }

    /**
     * First DICTIONARY index, else first CATALOG index, else 0; e.g. no dictionaries and catalog
     * [4, 7] gives 4.
     */
    public int getFirstIndex() {
        int index = 0;
        if (!getDictionaryIndexes().isEmpty()) {
            index =  getDictionaryIndexes().get(0);
        } else if (!getCatalogIndexes().isEmpty()) {
            index =  getCatalogIndexes().get(0);
        }
        return index;
    }

    /**
     * Each set is checked for a second entry on its own, so DICTIONARY [3] with CATALOG [4, 7]
     * gives 7; when neither set holds two entries the result is 0.
     */
    public int getSecondIndex() {
        if (getDictionaryIndexes().size() > 1) {
            return getDictionaryIndexes().get(1);
        } else if (getCatalogIndexes().size() > 1) {
            return getCatalogIndexes().get(1);
        } else {
            return 0;
        }
    }

    public Dictionary getCurrentDictionary() {
        // The brand's list type must be one of the stored types, otherwise get returns null. An
        // empty brand list falls back to DICTIONARY, and selecting its first index on the main
        // Dictionary gives the result; null when both are empty.
        List<Integer> dictionaryIndexes = listsByType.get(BrandSpecs.getInstance().getWordListType());
        if (dictionaryIndexes.isEmpty()) {
            dictionaryIndexes = listsByType.get(JNIEngine.eWordListType.DICTIONARY);
        }
        return dictionaryIndexes.isEmpty() ? null : getMainDictionary().selectList(dictionaryIndexes.get(0));
    }

    public void release() {
        releaseMetadata();

        if (this.mainDictionary != null) {
            this.mainDictionary.closeDictionary();
        }

        if (this.secondDictionary != null) {
            this.secondDictionary.closeDictionary();
        }

        if (this.translationDictionary != null) {
            this.translationDictionary.closeDictionary();
        }

        if (this.searchDictionary != null) {
            this.searchDictionary.closeDictionary();
        }

        if (this.flashcardDictionary != null) {
            this.flashcardDictionary.closeDictionary();
        }

        // Settings, listener and provider are released here although they were passed in, so the
        // manager treats them as its own.
        if (this.settings != null) {
            this.settings.release();
        }

        if (this.listener != null) {
            this.listener.release();
        }

        if (this.dictionaryProvider != null) {
            this.dictionaryProvider.release();
        }
        clearDownloads();
    }

    /**
     * Основной словарь
     */
    public Dictionary getMainDictionary() {
        return mainDictionary;
    }

}
