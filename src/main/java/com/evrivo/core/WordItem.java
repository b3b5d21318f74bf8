package com.evrivo.core;

import android.text.TextUtils;

import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.wrappers.engine.JNIEngine;
import com.evrivo.wrappers.engine.ListInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A word of a dictionary list as the app passes it around: where it stands in the engine, its
 * variant texts, its article data and how it is shown.
 *
 * Location: the list it was read from (listIndex, a search list for search results), the word list
 * holding the entry (realListIndex, also named list id), its local index at its hierarchy level
 * (index, also named position), its index in the flat list (globalIndex, also named word index,
 * word id, id) and the local indexes of its parents (path).
 */
public class WordItem implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Creates a copy of an item, e.g. with another location. */
    public interface Transformer {
        WordItem transform(WordItem item);
    }

    /** Whether an article opened from the favourites, and from which folder. */
    public static class FavoriteInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean fromFavorites;
        private List<String> folderPath;

        public boolean isFromFavorites() { return fromFavorites; }
        public void setFromFavorites(boolean fromFavorites) { this.fromFavorites = fromFavorites; }
        public List<String> getFolderPath() { return folderPath; }

        public void setFolderPath(List<String> folderPath) {
            this.folderPath = folderPath == null ? null : new ArrayList<String>(folderPath);
        }
    }

    /** Whether the article highlights the searched word and scrolls to it. */
    public static class SearchOptions implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean highlightEnabled = true;
        private boolean scrollEnabled = true;

        public boolean isHighlightEnabled() { return highlightEnabled; }
        public void setHighlightEnabled(boolean highlightEnabled) { this.highlightEnabled = highlightEnabled; }
        public boolean isScrollEnabled() { return scrollEnabled; }
        public void setScrollEnabled(boolean scrollEnabled) { this.scrollEnabled = scrollEnabled; }
    }

    /** Whether the flash-card controls of the article are shown and play. */
    public static class FlashFlags implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean visible = true;
        private boolean play = true;

        public void setVisibleFlag(boolean visible) { this.visible = visible; }
        public void setPlayFlag(boolean play) { this.play = play; }
    }

    /** The base an item comes from and the item's language in it. */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        /** 4-char engine code of the item's language. */
        public final String code;
        /** Catalogue id of the product the base belongs to; -1 when it is not a number. */
        public final int productId;
        private final String isoCode;
        private final int dictionaryId;
        private final String title;

        Entry(WordItem item) {
            code = item.langPair.getFirst().code;
            isoCode = item.langPair.getFirst().isoCode;
            dictionaryId = item.dictId;
            title = item.langPair.getCompactCode();
            Product2 product = LaunchApplication.getCurrentProduct();
            productId = product != null && !TextUtils.isEmpty(product.productId)
                    && TextUtils.isDigitsOnly(product.productId) ? Integer.parseInt(product.productId) : -1;
        }

        public Entry getLanguageInfo() { return this; }
        public Entry getDirection() { return this; }
        /** Packed id of the base. */
        public int getDictionaryId() { return dictionaryId; }
        /** ISO code of the item's language. */
        public String getLanguageCode() { return isoCode; }
        /** Short direction label, e.g. "EN-DE". */
        public String getTitle() { return title; }
    }

    // location
    private int dictId = -1;
    private String version;
    private int listIndex = -1;
    private int realListIndex = -1;
    private int index = -1;
    private int globalIndex = -1;
    private LinkedList<Integer> path = new LinkedList<Integer>();
    private String pathText;
    private int subWordLevel;
    private int linkIndex = -1;
    private int listPosition = -1;
    private JNIEngine.eWordListType listType;
    private transient ListInfo listInfo;
    private boolean inCustomList;
    private boolean additionalInfo;
    private boolean folder;

    // texts, by engine variant type: 0 headword, 1 transcription, 2 part of speech, 3 homonym
    // number, 4 category, 6 language tag, 9 reference text, 11 flags, 15 image index, 17-25 extras
    private String[] variants = new String[26];
    private String label;
    private String extras;

    /** Styled texts by variant type: pairs of String text and Integer style index. */
    private HashMap<Integer, Object[]> brandedData;

    // language
    private int languageFrom;
    private LangPair langPair;
    private boolean specialLanguage;

    // media and article
    private int pictureIndex = -1;

    /** Engine variant 16, the entry's unsorted index, by which its sound is played; -1 none. */
    private int soundIndex = -1;
    private int articleCount;
    private int articleId = -1;
    private byte[] historyData;
    private ArticleEntry article;
    private List<Dictionary.WordLocation> interactiveLocations;
    private TranslateArgs translateArgs;
    private boolean direct;
    private boolean derived;
    private boolean refreshed;
    private Collection<String> senses;
    private List<String> audioLinks;
    private String query;
    private SearchQuery searchQuery = new SearchQuery(SearchQuery.Type.HEADWORD);
    private SearchState searchState = new SearchState();
    private ItemStatus status = new ItemStatus();
    private FavoriteInfo favoriteInfo = new FavoriteInfo();
    private SearchOptions searchOptions = new SearchOptions();
    private FlashFlags flashFlags = new FlashFlags();
    public boolean needsResolve;
    public boolean inlineMode;
    public boolean forQuiz;
    public boolean hidden;
    public boolean isSubItem;
    public boolean noScripts;
    public boolean translationOnly;

    // display
    private boolean expanded;
    private boolean collapsed;
    private boolean highlighted;
    private boolean marked;
    private boolean selectable = true;
    private boolean selected;
    private boolean checked;
    private boolean revealed;
    private boolean popup;
    private boolean displayIndex;
    private boolean displayable = true;
    private boolean showInfo = true;
    private boolean headerVisible;
    private boolean showTranslation = true;
    private boolean showHint;
    private boolean showButtons = true;
    private boolean showMorphology = true;
    private boolean showNavigation = true;
    private boolean showPictures = true;
    private boolean settingsHidden;
    private boolean flashCard;
    private boolean addToHistory = true;
    private boolean lookup;
    private boolean soundIconAllowed = true;
    private boolean wordFormsIconAllowed = true;
    private boolean hideBlocks;
    private boolean switches;
    private boolean demoHeader;
    private boolean linksEnabled = true;
    private boolean mergeTextBlocks;
    private boolean runningHeadsHidden;
    private boolean extraHtml;
    private String anchor;
    private long savedTime;

    public static WordItem createFolder(String name) {
        WordItem item = new WordItem();
        item.setWord(name);
        item.folder = true;
        return item;
    }

    public static boolean isFolder(Object item) {
        return item instanceof WordItem && ((WordItem) item).folder;
    }

    public static boolean isFolderItem(Object item) { return isFolder(item); }

    public static boolean isSelectable(WordItem item) {
        return item != null && item.selectable;
    }

    /**
     * True for an item that stands at a position of its list.
     */
    public static boolean isValid(WordItem item) {
        return item != null && item.index >= 0;
    }

    /**
     * A copy whose path, texts and states can change without changing this item.
     */
    public WordItem copy() {
        try {
            WordItem copy = (WordItem) clone();
            copy.path = new LinkedList<Integer>(path);
            copy.variants = variants.clone();
            copy.status = new ItemStatus(status);
            copy.searchState = searchState == null ? null : new SearchState(searchState);
            copy.favoriteInfo = new FavoriteInfo();
            copy.favoriteInfo.setFromFavorites(favoriteInfo.isFromFavorites());
            copy.favoriteInfo.setFolderPath(favoriteInfo.getFolderPath());
            copy.searchOptions = new SearchOptions();
            copy.searchOptions.setHighlightEnabled(searchOptions.isHighlightEnabled());
            copy.searchOptions.setScrollEnabled(searchOptions.isScrollEnabled());
            copy.flashFlags = new FlashFlags();
            copy.flashFlags.setVisibleFlag(flashFlags.visible);
            copy.flashFlags.setPlayFlag(flashFlags.play);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------- location

    /** Packed id of the base the item was read from; -1 none. */
    public int getDictId() { return dictId; }
    public void setDictId(int dictId) { this.dictId = dictId; }
    public int getBaseDictId() { return dictId; }
    public void setVersion(String version) { this.version = version; }

    /** The list the item was read from: a search list for search results. */
    public int getListIndex() { return listIndex; }
    public void setListIndex(int listIndex) { this.listIndex = listIndex; }
    public int getOriginListId() { return listIndex; }

    /** The word list holding the entry. */
    public int getRealListIndex() { return realListIndex; }
    public void setRealListIndex(int realListIndex) { this.realListIndex = realListIndex; }
    public int getListId() { return realListIndex; }

    public WordItem setListId(int listId) {
        realListIndex = listId;
        return this;
    }

    public WordItem withListId(int listId) { return setListId(listId); }
    public int getDictIndex() { return realListIndex; }
    public int getDictionaryId() { return realListIndex; }

    /** Local index at the item's hierarchy level; -1 when the item is not in its list. */
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public int getPosition() { return index; }
    public void setPosition(int position) { index = position; }

    public WordItem withPosition(int position) {
        index = position;
        return this;
    }

    /** Index of the entry in the flat list. */
    public int getGlobalIndex() { return globalIndex; }
    public void setGlobalIndex(int globalIndex) { this.globalIndex = globalIndex; }
    public int getWordIndex() { return globalIndex; }
    public int getWordId() { return globalIndex; }
    public int getId() { return globalIndex; }
    public int getBaseId() { return globalIndex; }
    public int getEntryIndex() { return globalIndex; }
    public int getEntryId() { return globalIndex; }

    /** Local indexes of the parents, from the root; empty at the root. */
    public LinkedList<Integer> getPath() { return path; }

    public void setPath(LinkedList<Integer> path) {
        this.path = path == null ? new LinkedList<Integer>() : path;
    }

    /** The parents' names, e.g. "A / B". */
    public String getPathText() { return pathText; }
    public void setPathText(String pathText) { this.pathText = pathText; }
    public boolean isNested() { return !path.isEmpty(); }

    /** Identifies the entry: "list:global index". */
    public String getKey() { return realListIndex + ":" + globalIndex; }

    /** Level of the entry's sub-words; above 0 for a node of a hierarchical list. */
    public int getLevel() { return subWordLevel; }
    public void setSubWordLevel(int subWordLevel) { this.subWordLevel = subWordLevel; }
    public boolean isHierarchy() { return subWordLevel > 0; }
    public boolean hasChildren() { return isHierarchy(); }
    public boolean isHeader() { return isHierarchy(); }

    /** The node the item opens, as a local index; null for a word. */
    public Integer getSubFolder() { return isHierarchy() ? Integer.valueOf(index) : null; }

    /** Favourites folder the item was opened from; null outside a folder. */
    public List<String> getFolder() { return favoriteInfo.getFolderPath(); }

    /**
     * Items of the numbered (additional-info) lists, whose number is their global index; other
     * items carry the number of their entry there in extra variant 4.
     */
    public boolean isNumbered() { return additionalInfo; }
    public void setLinkIndex(int linkIndex) { this.linkIndex = linkIndex; }
    public boolean isLinked() { return linkIndex >= 0; }

    /** Row of the item in a shown list; -1 none. */
    public void setListPosition(int listPosition) { this.listPosition = listPosition; }
    public JNIEngine.eWordListType getListType() { return listType; }
    public void setListType(JNIEngine.eWordListType listType) { this.listType = listType; }
    public JNIEngine.eWordListType getWordListType() { return listType; }
    public void setWordListType(JNIEngine.eWordListType listType) { this.listType = listType; }
    /** The list's languages become the item's language pair. */
    public void setListInfo(ListInfo listInfo) {
        this.listInfo = listInfo;
        langPair = new LangPair(com.torvibex.container.layout.DictionaryUtils.swapByteOrder(listInfo.getLanguageFrom()),
                com.torvibex.container.layout.DictionaryUtils.swapByteOrder(listInfo.getLanguageTo()));
    }
    public void setInCustomList(boolean inCustomList) { this.inCustomList = inCustomList; }
    public boolean isAdditionalInfo() { return additionalInfo; }
    public void setAdditionalInfo(boolean additionalInfo) { this.additionalInfo = additionalInfo; }

    /** Items of additional-info lists open in place. */
    public boolean isLocal() { return additionalInfo; }
    public boolean isSearchResult() { return listIndex >= 0 && listIndex != realListIndex; }
    public boolean isFolder() { return folder || isHierarchy(); }
    public boolean isDirectory() { return isFolder(); }

    public WordItem setDirectory(boolean directory) {
        folder = directory;
        return this;
    }

    // ------------------------------------------------------------------------------------- texts

    public String getHeadword() { return variants[0]; }
    public void setHeadword(String headword) { variants[0] = headword; }
    public String getWord() { return variants[0]; }
    public void setWord(String word) { variants[0] = word; }

    public WordItem withWord(String word) {
        variants[0] = word;
        return this;
    }

    public String getText() { return variants[0]; }
    public String getName() { return variants[0]; }
    public String getTitle() { return variants[0]; }

    public WordItem setTitle(String title) {
        variants[0] = title;
        return this;
    }

    public String getSpelling() { return variants[0]; }

    /** Items are sorted by their headword. */
    public String getSortKey() { return variants[0]; }
    public String getSortWord() { return variants[0]; }

    public void setVariant1(String text) { variants[1] = text; }
    public void setTranscription(String text) { variants[1] = text; }

    /** The other written form (transcription, pinyin, kana) under which the entry is also listed. */
    public String getAlternateHeadword() { return variants[1]; }
    public String getAltWord() { return variants[1]; }
    public String getVariant() { return variants[1]; }
    public boolean hasVariant() { return !TextUtils.isEmpty(variants[1]); }

    public void setVariant2(String text) { variants[2] = text; }
    public void setPartOfSpeech(String text) { variants[2] = text; }
    public String getVariant2() { return variants[2]; }
    public String getPartOfSpeech() { return variants[2]; }

    public void setVariant3(String text) { variants[3] = text; }
    public void setLanguageId(String text) { variants[3] = text; }
    public String getVariant3() { return variants[3]; }
    public String getHomonym() { return variants[3]; }

    public void setVariant4(String text) { variants[4] = text; }
    public void setCategory(String text) { variants[4] = text; }
    public boolean isCategory() { return !TextUtils.isEmpty(variants[4]); }

    public void setVariant6(String text) { variants[6] = text; }

    public void setVariant7(String text) { variants[7] = text; }

    public void setVariant9(String text) { variants[9] = text; }

    /** Short translation, or for an entry without article the text it refers to. */
    public String getTranslation() { return variants[9]; }
    public void setTranslation(String text) { variants[9] = text; }
    public String getShortTranslation() { return variants[9]; }
    /** The line under the headword in list rows. */
    public String getSubtitle() { return variants[9]; }
    public boolean isReference() { return !isArticle() && !TextUtils.isEmpty(variants[9]); }

    public void setVariant11(String text) { variants[11] = text; }
    public void setFlags(String flags) { variants[11] = flags; }
    public String getFlags() { return variants[11]; }

    public void setVariant15(String text) { variants[15] = text; }
    public void setImageIndex(String text) { variants[15] = text; }

    /** Extra variant i is engine variant 17 + i; "" when the entry has none. */
    public String getExtraVariant(int i) {
        String text = variants[17 + i];
        return text == null ? "" : text;
    }

    public void setExtraVariant(int i, String text) { variants[17 + i] = text; }
    public void setExtra(int i, String text) { variants[17 + i] = text; }

    /** Number of variant texts the item holds. */
    public int getVariantCount() {
        int count = 0;
        for (String text : variants) {
            if (text != null) {
                count++;
            }
        }
        return count;
    }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getNote() { return label; }

    /** Favourite extras as JSON. */
    public String getExtras() { return extras; }
    public void setExtras(String extras) { this.extras = extras; }
    public String getExtrasKey() { return extras; }
    public void setFilterWords(HashSet<String> filterWords) { this.senses = filterWords; }
    public void setBrandedData(HashMap<Integer, Object[]> brandedData) { this.brandedData = brandedData; }

    /** Number of styled fragments of a variant. */
    public int getFieldCount(int field) {
        Object[] data = brandedData == null ? null : brandedData.get(field);
        return data == null ? 0 : data.length / 2;
    }

    public String getFieldText(int field, int i) {
        return (String) brandedData.get(field)[2 * i];
    }

    public int getStyleIndex(int field, int i) {
        return ((Integer) brandedData.get(field)[2 * i + 1]).intValue();
    }

    public Collection<String> getSenses() { return senses; }
    public void setSenses(Collection<String> senses) { this.senses = senses; }
    public boolean hasSenses() { return senses != null && !senses.isEmpty(); }
    public List<String> getAudioLinks() { return audioLinks; }

    /** The text the item was searched with. */
    public String getQuery() { return query; }
    public SearchQuery getSearchQuery() { return searchQuery; }

    // ---------------------------------------------------------------------------------- language

    public void setLanguageFrom(int languageFrom) { this.languageFrom = languageFrom; }
    public LangPair getLangPair() { return langPair; }
    public void setLangPair(LangPair langPair) { this.langPair = langPair; }
    public LangPair getLanguagePair() { return langPair; }
    public LangPair getDirection() { return langPair; }

    /** The base and language of the item; null before its languages are known. */
    public Entry getEntry() { return langPair == null || langPair.getFirst() == null ? null : new Entry(this); }

    public ItemSource<WordItem> getSource() {
        return new ItemSource<WordItem>(langPair == null ? null : langPair.getFirst(), null);
    }

    /** Chinese, Japanese or Korean word. */
    public void setSpecialLanguage(boolean specialLanguage) { this.specialLanguage = specialLanguage; }
    public void setSpecialFlag(boolean specialLanguage) { this.specialLanguage = specialLanguage; }

    /** Chinese words are pronounced from their pinyin. */
    public boolean needsPinyin() {
        return specialLanguage && langPair != null && langPair.getFirst() == LanguageSettings.Chinese;
    }

    public boolean isPinyin() { return needsPinyin(); }

    /** Shows the word as an ordinary one, e.g. a Chinese word of a pinyin list. */
    public void resetDisplayMode() { specialLanguage = false; }

    // ------------------------------------------------------------------------- media and article

    public int getPictureIndex() { return pictureIndex; }
    public void setPictureIndex(int pictureIndex) { this.pictureIndex = pictureIndex; }
    public int getIconId() { return pictureIndex; }
    public boolean hasImage() { return pictureIndex >= 0; }
    public boolean hidesIcon() { return pictureIndex < 0; }
    public int getSoundIndex() { return soundIndex; }
    public void setSoundIndex(int soundIndex) { this.soundIndex = soundIndex; }
    public void setNotSortedGlobalIndex(int index) { soundIndex = index; }
    public boolean hasSound() { return soundIndex >= 0; }

    /** Entry that holds only a sound. */
    public boolean isSound() { return !isArticle() && hasSound(); }

    /** -1: the row's sound button has no action. */
    public int getClickMode() { return hasSound() ? 0 : -1; }

    /** The sound is played from the list's sound base when the list has one. */
    public boolean usesSoundProvider() { return hasSound(); }
    public void setHasTranslation(boolean hasTranslation) { articleCount = hasTranslation ? 1 : 0; }

    public int getArticleCount() { return articleCount; }
    public boolean isArticle() { return articleCount > 0; }
    public boolean hasArticle() { return isArticle(); }
    public boolean hasContent() { return isHierarchy(); }
    public boolean isTranslatable() { return isArticle(); }
    public boolean isSingleEntry() { return articleCount == 1; }

    /** In a demo base an entry whose article is withheld. */
    public boolean isLocked() { return !isArticle() && !folder && !isHierarchy() && !isReference(); }
    public boolean isAccessible() { return !isLocked(); }
    public boolean isFree() { return !isLocked(); }
    public int getArticleId() { return articleId; }
    public void setArticleId(int articleId) { this.articleId = articleId; }
    public void setArticleIndex(int articleIndex) { articleId = articleIndex; }

    /** The engine's locator of the entry, stored with history and favourites. */
    public byte[] getEngine() { return historyData; }
    public void setEngine(byte[] data) { historyData = data; }
    public void setHistoryData(byte[] data) { historyData = data; }
    public ArticleEntry getArticle() { return article; }
    public void setArticle(ArticleEntry article) { this.article = article; }
    public ArticleEntry getArticleEntry() { return article; }
    public void setArticleEntry(ArticleEntry article) { this.article = article; }

    public boolean hasMorphology() {
        return article != null && article.getMorphology() != null && article.getMorphology().length > 0;
    }

    /** Found through one of its word forms. */
    public boolean isMorphoForm() { return hasMorphology(); }
    public List<Dictionary.WordLocation> getLocations() { return interactiveLocations; }
    public void setInteractiveLocations(List<Dictionary.WordLocation> locations) { interactiveLocations = locations; }
    public void setTranslateArgs(TranslateArgs translateArgs) { this.translateArgs = translateArgs; }

    /** Located in its list and not waiting to be resolved. */
    public boolean isResolved() { return index >= 0 && !needsResolve; }
    public boolean isInvalid() { return !isValid(this); }
    public boolean isDirect() { return direct; }
    public void setDirect(boolean direct) { this.direct = direct; }
    public boolean isDerived() { return derived; }
    public void setDerived(boolean derived) { this.derived = derived; }
    public WordItem getSourceItem() { return this; }
    public void setRefreshed(boolean refreshed) { this.refreshed = refreshed; }

    /** Looked up for another dictionary's article. */
    public boolean isExternal() { return translationOnly; }

    /** Popups, lookups and additional-info pages take no word actions. */
    public boolean isReadOnly() { return popup || translationOnly || additionalInfo; }
    public boolean canShare() { return isArticle(); }
    public boolean canAddToFavorites() { return !folder && globalIndex >= 0; }
    public SearchState getSearchState() { return searchState; }
    public void setSearchState(SearchState searchState) { this.searchState = searchState; }
    public ItemStatus getStatus() { return status; }
    public void setStatus(ItemStatus status) { this.status = status; }
    public boolean isFlagged() { return status.isFlagged(); }
    public void setFlag(boolean flag) { status.setFlagged(flag); }
    public FavoriteInfo getFavoriteInfo() { return favoriteInfo; }
    public SearchOptions getSearchOptions() { return searchOptions; }
    public boolean highlightsChildren() { return searchOptions.isHighlightEnabled(); }
    public boolean scrollsToHighlight() { return searchOptions.isScrollEnabled(); }
    public FlashFlags getFlashFlags() { return flashFlags; }

    // ----------------------------------------------------------------------------------- display

    public void setExpanded(boolean expanded) { this.expanded = expanded; }
    public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }
    public boolean isHighlighted() { return highlighted; }
    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
    public void setHighlight(boolean highlighted) { this.highlighted = highlighted; }
    public void setFavourite(boolean favourite) { favoriteInfo.setFromFavorites(favourite); }

    /** Id of the favourites row of the item; -1 when it is not a favourite. */
    public int getBookmarkId() { return favoriteInfo.isFromFavorites() ? globalIndex : -1; }
    public boolean isMarked() { return marked; }
    public void setMarked(boolean marked) { this.marked = marked; }

    public WordItem setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    public void setSelected(boolean selected) { this.selected = selected; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public void setRevealed(boolean revealed) { this.revealed = revealed; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public void setPopup(boolean popup) { this.popup = popup; }
    public boolean isPreview() { return popup; }
    public boolean isFullView() { return !popup; }
    public boolean hasDisplayIndex() { return displayIndex; }
    public void setDisplayIndex(boolean displayIndex) { this.displayIndex = displayIndex; }
    public void setDisplayable(boolean displayable) { this.displayable = displayable; }
    public boolean isDisplayable() { return displayable; }
    public void setShowInfo(boolean showInfo) { this.showInfo = showInfo; }
    public void setHeaderVisible(boolean headerVisible) { this.headerVisible = headerVisible; }
    public void setShowTranslation(boolean showTranslation) { this.showTranslation = showTranslation; }
    public boolean hasHint() { return showHint; }
    public void setShowHint(boolean showHint) { this.showHint = showHint; }
    public void setShowButtons(boolean showButtons) { this.showButtons = showButtons; }
    public void setShowMorphology(boolean showMorphology) { this.showMorphology = showMorphology; }
    public void setShowNavigation(boolean showNavigation) { this.showNavigation = showNavigation; }
    public void setShowPictures(boolean showPictures) { this.showPictures = showPictures; }

    public WordItem setSettingsHidden(boolean settingsHidden) {
        this.settingsHidden = settingsHidden;
        return this;
    }

    public boolean isFlashCard() { return flashCard; }
    public void setFlashCard(boolean flashCard) { this.flashCard = flashCard; }
    public void setAddToHistory(boolean addToHistory) { this.addToHistory = addToHistory; }
    public void setLookup(boolean lookup) { this.lookup = lookup; }
    public void setSoundIconAllowed(boolean allowed) { soundIconAllowed = allowed; }
    public void setWordFormsIconAllowed(boolean allowed) { wordFormsIconAllowed = allowed; }
    public void setHasHideBlocks(boolean hideBlocks) { this.hideBlocks = hideBlocks; }
    public boolean hasSwitchBlocks() { return switches; }
    public void setHasSwitches(boolean switches) { this.switches = switches; }
    public boolean hasDemoHeader() { return demoHeader; }
    public void setHasDemoHeader(boolean demoHeader) { this.demoHeader = demoHeader; }
    public boolean isLinksEnabled() { return linksEnabled; }
    public boolean isInListView() { return listPosition >= 0; }
    public boolean isMergeTextBlocks() { return mergeTextBlocks; }
    public boolean showsDictionaryTitle() { return headerVisible; }
    public boolean hidesRunningHeads() { return runningHeadsHidden; }
    public boolean hasExtraHtml() { return extraHtml; }
    public void setAnchor(String anchor) { this.anchor = anchor; }
    public void setSavedTime(long savedTime) { this.savedTime = savedTime; }
}
