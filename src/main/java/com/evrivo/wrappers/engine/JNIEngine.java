/*
 * Wraps a native dictionary engine for Java callers: most methods forward to the Native object,
 * passing the engine id from getId() as the first argument, and return its result unchanged or
 * mapped from a raw code to one of the nested enums. The constructor builds Native around an
 * ArticleBlockBuilder, and the callback setters route the renderer, event and data handlers into
 * that builder. openDictionary records the path, opens the native engine and sets the opened flag,
 * which close clears again. getWordBitmap and getStyleInfoList do their work in Java: one decodes
 * and scales a word picture, the other turns native style maps into SldStyleInfo objects.
 * getListInfo returns a view that reads a word list's header fields from native on each call.
 */
package com.evrivo.wrappers.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.jni.ArticleBlockBuilder;
import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.jni.engine.BrandInfo;
import com.evrivo.jni.engine.EngineCallback;
import com.evrivo.jni.engine.Native;
import com.evrivo.translation.SldStyleInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

  public class JNIEngine {

    /**
     * Holds the native engine handle; its getId() value is the first argument of almost every
     * native call in this class.
     */
    private final Native nativeEngine;
    /**
     * Created during field initialisation, before the constructor body runs, so it already exists
     * when Native is built around it; the callback setters below store their handlers in it.
     */
    private final ArticleBlockBuilder callbacks = new ArticleBlockBuilder();
    public String name;
    private String path;
    /**
     * Set only after a successful native open and cleared by close; read under the instance lock
     * in isOpened.
     */
    private boolean opened;

    public JNIEngine() {
      // Native receives the callback builder here, so native callbacks are tied to the same
      // builder that setCallback, setEventCallback and setDataCallback fill later.
      nativeEngine = new Native(callbacks);
    }

    public int getDictionaryId() {
      // The native dictionary id is returned with its byte order swapped by
      // DictionaryUtils.swapByteOrder.
      return DictionaryUtils.swapByteOrder(nativeEngine.getDictionaryID(getId()));
    }

    public int getWordCount() {
      return nativeEngine.getNumberOfWords(getId());
    }

    public int getListCount() {
      return nativeEngine.getNumberOfList(getId());
    }

    public int getTotalWordCount(int i) {
      return nativeEngine.getTotalWordCount(getId(), i);
    }

    public int getLocalizationCount() {
      return nativeEngine.getNumberOfLocalization(getId());
    }

    public int getLocalizationCodeByIndex(int i) {
      return nativeEngine.getLocalizationCodeByIndex(getId(), i);
    }

    public int setLocalizationByIndex(int i) {
      return nativeEngine.setLocalizationByIndex(getId(), i);
    }

    public char[] getCurrentAlphabet(int i) {
      return nativeEngine.getCurrentAlphabetForList(getId(), i);
    }

    public String getArticlesJavaScript() {
      return nativeEngine.getArticlesJavaScript(getId());
    }

    public int createCustomList() {
      return nativeEngine.createCustomList(getId());
    }

    public int getScrollIndex(int i, String s) {
      return nativeEngine.getScrollIndex(getId(), i, s);
    }

    public int prepareWildCardSearch(int i, String s1, int i1, boolean b, Object obj) {
      return nativeEngine.prepareQueryAndDoWildCardSearch(getId(), i, s1, i1, b, obj);
    }

    public int sortSearchListRelevant(int i, String s1, Object[] obj, int i1) {
      return nativeEngine.sortSearchListRelevant(getId(), i, s1, obj, i1);
    }

    public int searchCollocations(String text, int dictionary, Object listener) {
      return nativeEngine.collocationsSearch(getId(), text, dictionary, listener);
    }

    public int compareStrings(final String text1, final String text2) {
      // Unlike compareStringsIgnoreCase, this comparison passes no engine id, so it does not
      // depend on which dictionary this engine has open.
      return nativeEngine.strCmpA(text1, text2);
    }

    public int compareStringsIgnoreCase(String text1, String text2) {
      return nativeEngine.strICmp(text1, text2, getId());
    }

    public int findWordByTextPair(String s1, String s2, boolean b1) {
      // Variant types 0 and 1 are paired by position with s1 and s2, so s1 is matched as type 0
      // and s2 as type 1.
      return getWordByVariants(new int[] { 0, 1 }, new String[] { s1, s2 }, b1);
    }

    public int findWordByText(String s, boolean b) {
      return getWordByVariants(new int[] { 0 }, new String[] { s }, b);
    }

    public int findWordByHeadwordVariant(String s) {
      // Searches only variant type 2 and always passes true for the exact flag of
      // getWordByVariants.
      return getWordByVariants(new int[] { 2 }, new String[] { s }, true);
    }

    public int getWordByTextExtended(String s, boolean b1, int i) {
      return nativeEngine.getWordByTextExtended(getId(), s, b1, i);
    }

    public int getWordByText(String text) {
      return nativeEngine.getWordByText(getId(), text);
    }

    public int getMostSimilarWordByText(String s) {
      return nativeEngine.getMostSimilarWordByText(getId(), s);
    }

    public int translateWord(int globalIndex) {
      return nativeEngine.translateWord(getId(), globalIndex);
    }

    public void clearTranslate() {
      nativeEngine.clearTranslate(getId());
    }

    public String getMassString(String path, int index, int count) {
      return nativeEngine.getStrOfMass(getId(), path, index, count);
    }

    public int getVisibleVariantCount(boolean real) {
      return nativeEngine.getVisibleNumberOfVariants(getId(), real);
    }

    public int getRealVariantCount() {
      return nativeEngine.getRealNumberOfVariants(getId());
    }

    public int getRealVariantIndexByTypeVariant(int i) {
      return nativeEngine.getRealVariantIndexByTypeVariant(getId(), i);
    }

    public Object[] getCurrentWordStylizedVariant(int i) {
      return nativeEngine.getCurrentWordStylizedVariant(getId(), i);
    }

    public String getCurrentWord(int i) {
      return nativeEngine.getCurrentWord(getId(), i);
    }

    public int getTranslationCount(int i) {
      return nativeEngine.getNumberOfTranslations(getId(), i);
    }

    public int checkHistoryElement(byte[] path) {
      return nativeEngine.checkHistoryElementRaw(getId(), path);
    }

    /**
     * langs and words are parallel arrays: langs[k] is the variant type that words[k] is matched
     * against.
     */
    public int getWordByVariants(int[] langs, String[] words, boolean exact) {
      return nativeEngine.getWordByVariants(getId(), langs, words, exact);
    }

    public AlphabetType getAlphabetType(int i) {
      return AlphabetType.fromCode(nativeEngine.getAlphabetType(getId(), i));
    }

    public AlphabetType getAlphabetTypeByText(String s) {
      return AlphabetType.fromCode(nativeEngine.getAlphabetTypeByText(getId(), s));
    }

    public Bitmap getWordBitmap(Context context, WordItem word) {
      // Requests the picture at size 0, unlike getWordPicture, which lets the caller choose the
      // size; a null result means no picture and gives a null bitmap.
      byte[] pictureData = nativeEngine.getWordPicture(getId(), word.getPictureIndex(), 0);
      if (pictureData == null) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      // The decoded bitmap from this call is discarded; only outWidth and outHeight, which it
      // fills in options, are used below.
      BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length, options);
      int sourceWidth = options.outWidth;
      int sourceHeight = options.outHeight;
      // perform first check - picture params are valid, otherwise return nothing
      if ((sourceWidth <= 0) || (sourceHeight <= 0)) return null;
      // A positive brand size limits the longer side of the picture;
      // otherwise the picture is scaled by the screen density.
      int desiredHeight = 0;
      // Example with a positive limit of 100: a 400x200 landscape source gives 100x50 (100 * 200 /
      // 400); a 200x400 portrait source gives height 100 and width 100 * 200 / 400 = 50.
      int desiredWidth = BrandSpecs.getInstance().getIconSize(context, word, options);
      if (desiredWidth > 0) {
        if (sourceWidth > sourceHeight) {
          // The product is taken in long so that a large limit times a large source side cannot
          // overflow int before the division.
          long w2 = desiredWidth;
          desiredHeight = (int)(w2 * sourceHeight / sourceWidth);
        } else {
          long h2 = desiredWidth;
          desiredHeight = desiredWidth;
          desiredWidth = (int)(h2 * sourceWidth / sourceHeight);
        }
      } else {
        float density = context.getResources().getDisplayMetrics().density;
        // With no brand limit the source keeps its pixel size in density-independent units; for
        // example a 100x50 picture at density 2.0 becomes 200x100.
        desiredWidth = Math.round(sourceWidth * density);
        desiredHeight = Math.round(sourceHeight * density);
      }
      // Integer division in the brand branch can round a side to 0, for example a limit of 1 on a
      // 400x200 source gives height 0, so such sizes return null instead of reaching
      // createScaledBitmap.
      if ((desiredWidth <= 0) || (desiredHeight <= 0)) return null;
      // determine scale factor for source picture so it can be decimated to desired picture
      // size. If desired size is more than source.size / 2, then do bilinear filtering only;
      // if this condition is not met, than firstscale by 1/2, 1/4, 1/8, etc. until
      // source / 2^n < desired * 2, then perform final bilinear interpolation
      int w2 = sourceWidth / 2;
      int h2 = sourceHeight / 2;
      int desW = desiredWidth;
      int desH = desiredHeight;
      int scaling = 1;
      while ( (w2 / scaling > desW) && (h2 / scaling > desH) ) scaling *= 2;
      options.inJustDecodeBounds = false;
      options.inSampleSize = scaling;
      // This second decode reuses the same options, so it keeps the RGB_565 config and now applies
      // the power-of-two sample size.
      Bitmap decodedBitmap = BitmapFactory.decodeByteArray(
        pictureData, 0, pictureData.length, options);
      if (decodedBitmap == null) return null;
      // Now, we finally have valid source picture and dimensions.
      Bitmap result = Bitmap.createScaledBitmap(decodedBitmap, desiredWidth, desiredHeight, true);
      // createScaledBitmap can return its input when the sizes already match; recycling only a
      // distinct bitmap keeps the returned one usable.
      if (decodedBitmap != result) decodedBitmap.recycle();
      return result;
    }

    public byte[] getWordPicture(int index, int size) {
      return nativeEngine.getWordPicture(getId(), index, size);
    }

    public int getIdByLink(int i, int i1, int i2) {
      return nativeEngine.getIdByLink(getId(), i, i1, i2);
    }

    public int groupSearchResultByHeadwords(int depth) {
      return nativeEngine.groupSearchResultByHeadwords(getId(), depth);
    }

    public int getSoundIndexByText(String text) {
      return nativeEngine.getSoundIndexByText(getId(), text);
    }

    public int playSoundByIndex(int index, int i2) {
      // Passes the fixed values 1 and -1 to the native call; only the index and the last argument
      // come from the caller.
      return nativeEngine.playSoundByIndex(getId(), index, 1, -1, i2);
    }

    public int playSoundByIndex(int index) {
      // Same as the two-argument form with 0 as the second argument.
      return playSoundByIndex(index, 0);
    }

    public boolean hasSound(String word) {
      return nativeEngine.IsWordHasSound(getId(), word);
    }

    public boolean playSoundByText(String text) {
      return nativeEngine.PlaySoundByText(getId(), text);
    }

    public int[] getMorphoTips(int globalIndex, String headword, com.evrivo.morphology.jni.Native morphology) {
      return nativeEngine.getMorphoTips(getId(), globalIndex, headword, morphology);
    }

    public String getHeaderString(int videoList, int what) {
      return nativeEngine.getHeaderString(getId(), videoList, what);
    }

    public HeaderStringProvider getHeaderStringProvider() {
      // The provider holds this engine, so each call reaches the native engine at call time
      // instead of returning values captured when the provider was made.
      return new HeaderStringProvider() {
        @Override
        public String getHeaderString(int i, int i1) {
          return JNIEngine.this.getHeaderString(i, i1);
        }
      };
    }

    public boolean isListSorted(int videoList) {
      return nativeEngine.isListSorted(getId(), videoList);
    }

    public int getId() {
      return nativeEngine.getId();
    }

    public int sortResultByVariantType(int field, int type) {
      return nativeEngine.sortResultByVariantType(getId(), field, type);
    }

    public int getCurrentGlobalIndex() {
      return nativeEngine.getCurrentGlobalIndex(getId());
    }

    public int setCurrentWordList(int index) {
      return nativeEngine.setCurrentWordlist(getId(), index);
    }

    public int getCurrentWordListIndex() {
      return nativeEngine.getCurrentWordList(getId());
    }

    public int goToByGlobalIndex(int global, int index) {
      return nativeEngine.goToByGlobalIndex(getId(), global, index);
    }

    public int getCurrentWordPictureIndex() {
      return nativeEngine.getCurrentWordPictureIndex(getId());
    }

    public int getCurrentWordSoundIndex() {
      return nativeEngine.getCurrentWordSoundIndex(getId());
    }

    public int getSubWordsCount(int wordListIndex, int realGlobalIndex) {
      return nativeEngine.getSubWordsCount(getId(), wordListIndex, realGlobalIndex);
    }

    public int searchByDictionaryForSearchList(String word, Object obj) {
      return nativeEngine.searchByDictionaryForSearchList(getId(), word, obj);
    }

    public int searchByAuxiliarySearchList(String text, int i, int i1) {
      // The last native argument is always 0 here.
      return nativeEngine.searchByAuxiliarySearchList(getId(), text, i, i1, 0);
    }

    public String getWordByIndexInList(int i, int i1, int i2) {
      return nativeEngine.getWordByIndexByListIndex(getId(), i, i1, i2);
    }

    public int uncoverHierarchy(int i, int i1) {
      return nativeEngine.uncoverHierarchy(getId(), i, i1);
    }

    public boolean isSeparator(int i) {
      return nativeEngine.isSeparator(getId(), i);
    }

    public boolean switchDirection(String currLang) {
      return nativeEngine.switchDirection(getId(), currLang);
    }

    public boolean switchCurrentDirection() {
      return nativeEngine.switchCurrentDirection(getId());
    }

    public int getLanguageFrom() {
      return nativeEngine.getLanguageFrom(getId());
    }

    public int getLanguageTo() {
      return nativeEngine.getLanguageTo(getId());
    }

    public void setRegistrationMode(int mode) {
      nativeEngine.setRegistrationMode(getId(), mode);
    }

    public byte[] getHistoryElement(int i) {
      return nativeEngine.getHistoryElementRaw(getId(), i);
    }

    public int doSpellingSearch(String query) {
      return nativeEngine.doSpellingSearch(getId(), query);
    }

    public int doFuzzySearch(String wordText, int useSpelledForm, int searchAboveFoundWord) {
      return nativeEngine.doFuzzySearch(getId(), wordText, useSpelledForm, searchAboveFoundWord);
    }

    public int doFullTextSearch(String text, int listIndex) {
      return nativeEngine.doFullTextSearch(getId(), text, listIndex);
    }

    public int advancedHeadwordSearch(String text, int condition, Object listener) {
      return nativeEngine.advancedHeadwordSearch(getId(), text, condition, listener);
    }

    public int doAnagramSearch(String s) {
      return nativeEngine.doAnagramSearch(getId(), s);
    }

    public void resetSearch() {
      nativeEngine.resetSearch(getId());
    }

    public int getCurrentIndex() {
      return nativeEngine.getCurrentIndex(getId());
    }

    public int getRealGlobalIndex(int variantIndex) {
      return nativeEngine.getRealGlobalIndex(getId(), variantIndex);
    }

    public int getRealListIndex(int variantIndex) {
      return nativeEngine.getRealListIndex(getId(), variantIndex);
    }

    public int getNotSortedRealGlobalIndex(int i, int i1) {
      return nativeEngine.getNotSortedRealGlobalIndex(getId(), i, i1);
    }

    public int localToGlobalIndex(int index) {
      return nativeEngine.localIndex2GlobalIndex(getId(), index);
    }

    public Object[] prepareSortingResultsByObject(String s, Object obj) {
      return nativeEngine.prepareQueryForSortingSearchResults(getId(), s, obj);
    }

    public Object[] prepareSortingResults(String s, int i) {
      return nativeEngine.prepareQueryForSortingSearchResults(getId(), s, i);
    }

    public String prepareFullTextSearchQuery(String s, int i, Object obj, HashSet<String> hashSet) {
      return nativeEngine.prepareQueryForFullTextSearch(getId(), s, i, obj, hashSet);
    }

    public Object[] getWordFormsInternalMorpho(String word, int gramPos) {
      return nativeEngine.getWordFormsInternalMorpho(getId(), word, gramPos);
    }

    public Object[] getWordFormsInternalMorpho(String word, com.evrivo.morphology.jni.Native morphology) {
      return nativeEngine.getWordFormsInternalMorpho(getId(), word, morphology);
    }

    public Object[] getWordFormsExternalMorpho(String word, Object empty) {
      return nativeEngine.getWordFormsExternalMorpho(getId(), word, empty);
    }

    public boolean isMixedList(int listIndex) {
      return nativeEngine.isMixedList(getId(), listIndex);
    }

    public String getMixedLanguages(int listIndex) {
      return nativeEngine.getMixedLanguages(getId(), listIndex);
    }

    private String getListHeaderString(int index, int key, int keyInt) {
      return nativeEngine.getListHeaderString(getId(), index, key, keyInt);
    }

    /**
     * The returned view captures index and queries native on every call without caching, so its
     * values follow the engine's current state and need the dictionary to be open when they are
     * read.
     */
    public ListInfo getListInfo(final int index) {
      // Header keys are fixed offsets from 10: key 10 is the source language, 11 the target
      // language (both with swapped byte order) and 12 the type code.
      final int key = 10;
      return new ListInfo() {
        @Override
        public int getLanguageFrom() {
          return nativeEngine.getListHeaderInt(getId(), index, key);
        }

        @Override
        public int getHeaderInt(int keyInt) {
          return nativeEngine.getListHeaderInt(getId(), index, keyInt);
        }

        @Override
        public String getHeaderString(int key, int keyInt) {
          return JNIEngine.this.getListHeaderString(index, key, keyInt);
        }

        @Override
        public int getLanguageTo() {
          return nativeEngine.getListHeaderInt(getId(), index, key + 1);
        }

        @Override
        public eWordListType getType() {
          // getType, getFullTextType and getAdditionalType all read the same key 12 and only
          // interpret the code differently.
          return eWordListType.fromCode(nativeEngine.getListHeaderInt(getId(), index, key + 2));
        }

        @Override
        public FullTextSearchType getFullTextType() {
          return FullTextSearchType.fromFtsCode(
                  nativeEngine.getListHeaderInt(getId(), index, key + 2));
        }

        @Override
        public AdditionalType getAdditionalType() {
          return AdditionalType.fromAdditionalCode(
                  nativeEngine.getListHeaderInt(getId(), index, key + 2));
        }
      };

    }

    /**
     * Uses the instance lock, the same one as isOpened, so a caller of isOpened sees the flag as
     * close left it.
     */
    public synchronized void close() {
      nativeEngine.close(getId());
      opened = false;
    }

    public String getPath() {
      return path;
    }

    public JNIEngine openDictionary(String path, long startOffset, long endOffset) throws Exception {
      // Locks on the class, so opens are serialised across every JNIEngine instance, not just this
      // one.
      synchronized (JNIEngine.class) {
        // The path is stored before the native open, so getPath reports it even when opening fails
        // and an exception is thrown.
        this.path = path;
        int errorId = nativeEngine.open(path, getId(), startOffset, endOffset);
        // Any nonzero native result is an error: it is formatted in hex into the message, e.g. 258
        // becomes 0x102, printed and then thrown, leaving opened unchanged.
        if (errorId != 0) {
          Exception exception = new Exception(
                  String.format(Locale.US, "errorId = 0x%X, path = %s, offset = %d", errorId, path,
                          startOffset));
          exception.printStackTrace();
          throw exception;
        }
        opened = true;
        return this;
      }
    }

    public synchronized boolean isOpened() {
      return opened;
    }

    /**
     * Runs the grammar search for text in the language; returns the index of the result list.
     */
    public int searchGrammar(String text, int languageId, com.evrivo.morphology.jni.Native morphology) {
      return nativeEngine.searchGrammar(getId(), text, languageId, morphology);
    }

    /**
     * Returns text with the occurrences of forms (and, with a module, their word forms) marked.
     */
    public String markWordForms(String text, int flags, com.evrivo.morphology.jni.Native morphology,
                                HashSet<String> forms) {
      return nativeEngine.markWordForms(getId(), text, flags, morphology, forms);
    }

    public int findWordByFields(int listIndex, String word, Object[] fields, int flags) {
      return nativeEngine.findWordByFields(getId(), listIndex, word, fields, flags);
    }

    public int getWordIndexInList(String word, int listIndex) {
      return nativeEngine.getWordIndexInList(getId(), word, listIndex);
    }

    public int getCatalogIndex(boolean global) {
      return nativeEngine.getCatalogIndex(getId(), global);
    }

    public int getStartOfBlock(int index, int level) {
      return nativeEngine.getStartOfBlock(getId(), index, level);
    }

    public String getDescription() {
      return nativeEngine.getDescription(getId());
    }

    public int getSubWordLevel(int index) {
      return nativeEngine.getSubWordLevel(getId(), index);
    }

    public boolean hasHierarchy(int index) {
      return nativeEngine.hasHierarchy(getId(), index);
    }

    public int getDictionaryMajorVersion() {
      return nativeEngine.getDictionaryMajorVersion(getId());
    }

    public int getDictionaryMinorVersion() {
      return nativeEngine.getDictionaryMinorVersion(getId());
    }

    public int getMarketingTotalWordsCount() {
      return nativeEngine.getMarketingTotalWordsCount(getId());
    }

    public boolean hasTranslation(int index) {
      return nativeEngine.hasTranslation(getId(), index);
    }

    public int checkSubwordsState(int wordListIndex, int realGlobalIndex) {
      return nativeEngine.checkSubwordsState(getId(), wordListIndex, realGlobalIndex);
    }

    public int removeCustomList(int index) {
      return nativeEngine.removeCustomList(getId(), index);
    }

    public LinkedList<Integer> getCurrentPath() {
      return nativeEngine.getCurrentPath(getId());
    }

    public LinkedList<Integer> getPathsByGlobalIndex(int globalIndex) {
      return nativeEngine.getPathsByGlobalIndex(getId(), globalIndex);
    }

    public String getPathByGlobalIndexAndList(int nativeGlobalIndex, int listIndex,
                                              String dictionaryName, int dictionaryId) {
      return nativeEngine
              .getPathByGlobalIndexAndList(getId(), nativeGlobalIndex, listIndex, dictionaryName,
                      dictionaryId);
    }

    public String getWordByIndex(int sheetIndex, int index) {
      return nativeEngine.getWordByIndex(getId(), sheetIndex, index);
    }

    public LinkedList<Integer> getPathsByGlobalIndexAndList(int globalIndex, int listIndex) {
      return nativeEngine.getPathsByGlobalIndexAndList(getId(), globalIndex, listIndex);
    }

    public int setCatalog(int newList) {
      return nativeEngine.setCatalog(getId(), newList);
    }

    public void resetCatalog() {
      // -1 is the catalog value this class uses to reset the catalog.
      setCatalog(-1);
    }

    public String convertCase(boolean b, String s) {
      return nativeEngine.toLowerUpperStr(getId(), b, s);
    }

    public String trimDelimiters(String s) {
      return nativeEngine.trimStartEndDelimiters(getId(), s);
    }

    public LinkedList<String> tokenizeString(String s) {
      // A null string yields a new empty list without calling native; any other string is split
      // using the dictionary's own delimiters.
      return s == null ? new LinkedList<String>() :
              nativeEngine.tokenizeStringByDatabaseDelims(getId(), s);
    }

    public String getBrandName(String[] names) {
      // The native brand code is used directly as an index, so names must have an entry at every
      // brand code the engine can return.
      return names[nativeEngine.getBrand(getId())];
    }

    public BrandInfo.Brand getBrandType() {
      // Maps the brand code by ordinal, so the order of BrandInfo.Brand constants must match the
      // native brand codes.
      return BrandInfo.Brand.values()[nativeEngine.getBrand(getId())];
    }

    public DictionaryManager2 getCallback() {
      return callbacks.getRenderer();
    }

    public void setCallback(DictionaryManager2 callback) {
      callbacks.setRenderer(callback);
    }

    public void setEventCallback(EngineCallback callback) {
      callbacks.setEngineCallback(callback);
    }

    public void setDataCallback(BlockHandler callback) {
      // Passes the handler to the shared callback builder, the same object Native was constructed
      // with.
      callbacks.dispatchBlock(callback);
    }

    public void setSpeexData(byte[] data, int offset) {
      nativeEngine.setSpeexBuffer(data, offset);
    }

    public ArrayList<SldStyleInfo> getStyleInfoList() {
      // Each native TreeMap describes one style; the list is converted in order into SldStyleInfo
      // objects.
      final ArrayList<TreeMap> list = nativeEngine.getStyleInfo(getId());
      final ArrayList<SldStyleInfo> result = new ArrayList<SldStyleInfo>(list.size());
      for (final TreeMap map : list) {
        final SldStyleInfo item = new SldStyleInfo();
        // Every map key is the name of the SldStyleInfo setter that receives its value.
        item.setStyleUsage(DictionaryUtils.getIntValue(map, "setStyleUsage"));
        item.setTextSizeInt(DictionaryUtils.getIntValue(map, "setTextSizeInt"));
        item.setTextSizeStr(DictionaryUtils.getStringValue(map, "setTextSizeStr"));
        item.setBold(DictionaryUtils.getIntValue(map, "setBold"));
        item.setItalic(DictionaryUtils.getIntValue(map, "setItalic"));
        item.setUnderline(DictionaryUtils.getIntValue(map, "setUnderline"));
        item.setColor(DictionaryUtils.getIntValue(map, "setColor"));
        item.setBackgroundColor(DictionaryUtils.getIntValue(map, "setBackgroundColor"));
        item.setLevel(DictionaryUtils.getIntValue(map, "setLevel"));
        item.setStyleMetaType(DictionaryUtils.getIntValue(map, "setStyleMetaType"));
        // Visibility is true only when the stored value is exactly 1; any other value, including
        // 0, gives false.
        item.setVisible(DictionaryUtils.getIntValue(map, "setVisible") == 1);
        item.setLanguage(DictionaryUtils.getIntValue(map, "setLanguage"));
        item.setBackgroundColorAlpha(DictionaryUtils.getIntValue(map, "setBackgroundColorAlpha"));
        item.setColorAlpha(DictionaryUtils.getIntValue(map, "setColorAlpha"));
        item.setStrikethrough(DictionaryUtils.getIntValue(map, "setStrikethrough"));
        item.setFontFamely(DictionaryUtils.getIntValue(map, "setFontFamely"));
        item.setFontName(DictionaryUtils.getIntValue(map, "setFontName"));
        item.setLineHeightInt(DictionaryUtils.getIntValue(map, "setLineHeightInt"));
        item.setLineHeightStr(DictionaryUtils.getStringValue(map, "setLineHeightStr"));
        result.add(item);
      }
      return result;
    }

    public static enum AdditionalType {
      NotAdditional,
      RegularAdditional,
      SpecialAdditional;

      /**
       * Code 3 gives RegularAdditional; a code in 0x300 to 0x3FF gives SpecialAdditional only when
       * BrandSpecs marks it as a special list. Everything else is logged and gives NotAdditional,
       * for example 0x305 when BrandSpecs does not mark it.
       */
      static AdditionalType fromAdditionalCode(int code) {
        if (code == 3 /*ADDITIONAL_INFO*/) {
          return RegularAdditional;
        } else if ((code >= 0x300) && (code <= 0x3FF) && (BrandSpecs.getInstance().isSpecialAdditionalList(code))) {
          return SpecialAdditional;
        } else {
          Log.e("shdd", String.format("eWordListTypeAdditional error. Only Additional list types available (type >= 0x100 && type <= 0x1FF) now type is(hex):%x", code));
          return NotAdditional;
        }
      }
    }

    public static enum FullTextSearchType {
      FullTextSearchBase,
      FullTextSearchHeadword,
      FullTextSearchContent,
      FullTextSearchTranslation,
      FullTextSearchExample,
      FullTextSearchDefinition,
      FullTextSearchPhrase,
      FullTextSearchIdiom,
      FullTextSearchLast,
      FullTextSearchUndefined,
      NotFullTextSearch;

      /**
       * Codes outside 0x100 to 0x1FF are logged and give NotFullTextSearch. Inside the range,
       * multiples of 0x10 from 0x100 to 0x170 and the value 0x1FF have their own constants; any
       * other code, such as 0x105, gives FullTextSearchUndefined.
       */
      static FullTextSearchType fromFtsCode(int code) {
        if ((code < 0x100) || (code > 0x1FF)) {
          Log.e("shdd", String.format("eWordListTypeFts error. Only FTS list types available (type >= 0x100 && type <= 0x1FF) now type is(hex):%x", code));
          return NotFullTextSearch;
        }
        switch (code) {
          case 0x100:
            return FullTextSearchBase;
          case 0x110:
            return FullTextSearchHeadword;
          case 0x120:
            return FullTextSearchContent;
          case 0x130:
            return FullTextSearchTranslation;
          case 0x140:
            return FullTextSearchExample;
          case 0x150:
            return FullTextSearchDefinition;
          case 0x160:
            return FullTextSearchPhrase;
          case 0x170:
            return FullTextSearchIdiom;
          case 0x1FF:
            return FullTextSearchLast;
          default:
            return FullTextSearchUndefined;
        }
      }
    }

    /**
     * Declaration order does not follow the numeric codes, so ordinals cannot be used as list type
     * codes; fromCode is the only mapping.
     */
    public static enum eWordListType {
      UNKNOWN,
      DICTIONARY,
      CATALOG,
      ADDITIONAL_INFO,
      REGULAR_SEARCH,
      FULL_SEARCH_TEXT, //0x0100
      HIDDEN, //0x0200
      GRAMMATICTEST, //0x0204
      DICTIONARY_FOR_SEARCH, //0x0201
      MORPHOLOGY_BASE_FORM,
      MORPHOLOGY_INFLECTION_FORM,
      MORPHOLOGY_ARTICLES,
      ARTICLES_HIDE_INFO,
      FLASH_CARDS_FRONT,
      FLASH_CARDS_BACK,
      GAME_ARTICLES,
      IN_APP,
      FULL_TEXT_AUXILIARY,
      POPUP_ARTICLES,
      INTERACTIVE_INFO,
      CUSTOM,
      AUXILIARY_SEARCH;
      /**
       * Checks run top to bottom. Examples: 0x150 falls in 0x100 to 0x1FF and gives
       * FULL_SEARCH_TEXT; 0x305 gives ADDITIONAL_INFO if BrandSpecs marks it special, otherwise
       * UNKNOWN; 0x520 gives INTERACTIVE_INFO; 0 and any unmatched code give UNKNOWN.
       */
      static eWordListType fromCode(int code) {
        return code == 0x1 ? DICTIONARY :
                code == 0x2 ? CATALOG :
                        code == 0x3 ? ADDITIONAL_INFO :
                                code == 0x4 ? REGULAR_SEARCH :
                                        code >= 0x100 && code <= 0x1FF ? FULL_SEARCH_TEXT :
                                                code == 0x200 ? HIDDEN :
                                                        code == 0x201 ? DICTIONARY_FOR_SEARCH :
                                                                code == 0x202 ? MORPHOLOGY_BASE_FORM :
                                                                        code == 0x203 ? MORPHOLOGY_INFLECTION_FORM :
                                                                                code == 0x204 ? GRAMMATICTEST :
                                                                                        code >= 0x300 && code <= 0x3FF ?
                                                                                                ( BrandSpecs.getInstance().isSpecialAdditionalList(code) ? ADDITIONAL_INFO : UNKNOWN ) :
                                                                                                code >= 0x500 && code <= 0x5FF ? INTERACTIVE_INFO :
                                                                                                        code == 0x600 ? MORPHOLOGY_ARTICLES :
                                                                                                                code == 0x601 ? ARTICLES_HIDE_INFO :
                                                                                                                        code == 0x602 ? GAME_ARTICLES :
                                                                                                                                code == 0x603 ? FLASH_CARDS_FRONT :
                                                                                                                                        code == 0x604 ? FLASH_CARDS_BACK :
                                                                                                                                                code == 0x605 ? IN_APP :
                                                                                                                                                        code == 0x606 ? FULL_TEXT_AUXILIARY :
                                                                                                                                                                code == 0x60a ? POPUP_ARTICLES :
                                                                                                                                                                        code == 0x60d ? CUSTOM :
                                                                                                                                                                                code == 0x629 ? AUXILIARY_SEARCH :
                                                                                                                                                                                        UNKNOWN;
      }

      /**
       * Compares by identity; with no arguments it returns false.
       */
      public boolean isOneOf(eWordListType... types) {
        for (eWordListType item : types) if(this==item) return true;
        return false;
      }
    }

    public static final List<AlphabetType> chineseAlphabets = Arrays.asList(AlphabetType.EAlphabet_Chin_Pinyin, AlphabetType.EAlphabet_Chin_Hierogliph);
    public static final List<AlphabetType> koreanAlphabets = Arrays.asList(AlphabetType.EAlphabet_Kore_Pinyin, AlphabetType.EAlphabet_Kore_Hangul);
    public static final List<AlphabetType> japaneseAlphabets = Arrays.asList(AlphabetType.EAlphabet_Japa_Romanji, AlphabetType.EAlphabet_Japa_Kana, AlphabetType.EAlphabet_Japa_Kanji);
    /**
     * alphabetGroups and languages list Chinese, Korean and Japanese in the same order, so
     * position i in one lines up with position i in the other.
     */
    public static final List<List<AlphabetType>> alphabetGroups = Arrays.asList(chineseAlphabets, koreanAlphabets, japaneseAlphabets);
    public static final List<LanguageSettings> languages = Arrays.asList(LanguageSettings.Chinese, LanguageSettings.Korean, LanguageSettings.Japanese);

    public static enum AlphabetType {
      EAlphabet_Standard,
      EAlphabet_Chin_Hierogliph,
      EAlphabet_Chin_Pinyin,
      EAlphabet_Japa_Kana,
      EAlphabet_Japa_Kanji,
      EAlphabet_Japa_Romanji,
      EAlphabet_Kore_Hangul,
      EAlphabet_Kore_Pinyin,
      EAlphabet_Unknown;

      /**
       * Codes 0 to 7 map to the constants in declaration order; every other code, including
       * negative ones, gives EAlphabet_Unknown.
       */
      static AlphabetType fromCode(int code) {
        switch(code) {
          case 0: return EAlphabet_Standard;
          case 1: return EAlphabet_Chin_Hierogliph;
          case 2:return EAlphabet_Chin_Pinyin;
          case 3:return EAlphabet_Japa_Kana;
          case 4:return EAlphabet_Japa_Kanji;
          case 5:return EAlphabet_Japa_Romanji;
          case 6:return EAlphabet_Kore_Hangul;
          case 7:return EAlphabet_Kore_Pinyin;
          default:return EAlphabet_Unknown;
        }
      }
    }

    /**
     * Immutable pair of ints, used to return the two values from getRealIndexes.
     */
    public static class IndexPair {
      public final int first;
      public final int second;
      public IndexPair(int i1, int i2) {
        this.first = i1;
        this.second = i2;
      }
    }

    public IndexPair getRealIndexes(int index, int parameter) {
      // The native array must have at least two elements; only the first two are used.
      final int[] indexes = nativeEngine.getRealIndexes(getId(), index, parameter);
      return new IndexPair(indexes[0], indexes[1]);
    }
  }
