/*
 * Describes the calls the native engine makes while it replays an article: one add call per block,
 * each carrying the block's text, its style id and the fields of its kind. Paired blocks take a
 * closing argument, so an opening call and a closing call bracket the content between them. The
 * phonetic, text and UI element calls take no closing argument. isEngineActive lets the engine ask
 * whether to go on.
 */
package com.evrivo.jni.engine;

/**
 * What the dictionary engine calls back while it replays an article (event 0, the blocks, event
 * 65535), polls during long searches, and uses to hand over decoded sound. A closing value of 1
 * marks the closing half of a block pair; the add methods return true when a receiver took the
 * block.
 */
public interface ArticleEventListener {

    void setPendingHeader(int id, String text);

    void writeBytes(byte[] buf, int offset, int count);

    /**
     * Has the same shape as EngineCallback.isEngineActive, so one object can answer both polls.
     */
    boolean isEngineActive(int version);

    void onEngineEvent(int eventType);

    boolean addFlashCardLinkBlock(int listIndex, int entryIndex, int variantIndex, int cardIndex, int styleId, int closing);

    /**
     * The size arrives twice, as pixels and as the source strings, with widthUnits and heightUnits
     * giving the units; extKey and fullExtKey address the picture and its full version in an
     * external picture base.
     */
    boolean addImageBlock(int styleId, int imageIndex, int fullImageIndex, int closing, int showWidthPx,
            String showWidthStr, int showHeightPx, String showHeightStr, int widthUnits, int heightUnits,
            TMetadataExtKey extKey, TMetadataExtKey fullExtKey);

    boolean addSoundBlock(int styleId, int soundIndex, int closing, String language, String fileName, int listIndex, String key);

    boolean addPhoneticBlock(String text, int styleId);

    boolean addTextBlock(String text, int textType, int styleId);

    boolean addTestBlock(String text, int styleId, int closing, int testType);

    boolean addBrandingBlock(String text, int styleId, int closing, int controlIndex, int stateIndex);

    /**
     * Carries one table cell: rowSpan and columnSpan let it cover several cells, and its border
     * can be given as a whole or side by side through topBorder, bottomBorder and sideBorder.
     */
    boolean addTableColumnBlock(String text, int styleId, int closing, int rowSpan,
            int columnSpan, int width, int widthUnits, String backgroundColor, int borderSize,
            String borderColor, int textAlign, int verticalAlign, String borderStyle, String topBorder,
            String bottomBorder, String sideBorder);

    boolean addBlockList(String text, int styleId, int closing, int listType, int markerType, String markerImage, int startNumber);

    boolean addStyleBlock(String tagName, int styleId, int closing, int styleIndex, int flags, String styleName, int rangeStart, int rangeEnd);

    /**
     * The target can be given by list and entry index, by linkTarget, by labelName or with
     * dictionaryIndex.
     */
    boolean addLinkBlock(String text, int styleId, int closing, int listIndex, int linkType, String linkTarget, int entryIndex, String labelName, int dictionaryIndex);

    boolean addPopupArticleBlock(String text, int styleId, int closing, int listIndex, int entryIndex, String target, String title);

    boolean addTextLinkBlock(String text, int styleId, int closing, int eventType, String eventData);

    boolean addTestTokenBlock(String text, int styleId, int closing, int tokenType, String group, String answer);

    boolean addTestInputBlock(String text, int styleId, int closing, int inputType, String group, String answerList, String initValue);

    boolean addMediaContainerBlock(String text, int styleId, int closing, Object attributesVal);

    /**
     * Unlike most add calls, this one gets no style id and no closing value; offset and flag stand
     * in their place.
     */
    boolean addLabelBlock(String tagName, int offset, int flag, String label, int subtype);

    boolean addTableBlock(String text, int styleId, int closing, String width, String cellPadding, String cellSpacing);

    boolean addParagraphBlock(String text, int styleId, int closing,
            String marginTop, String marginBottom, String marginLeft, String marginRight, int depth,
            int alignment);

    boolean addUrlBlock(String text, int styleId, String url, int closing);

    boolean addTableRowBlock(String text, int styleId, int closing);

    boolean addPopupImageBlock(String text, int styleId, int closing, int imageIndex);

    boolean addHideBlock(String text, int styleId, int closeFlag, String label, int subtype);

    boolean addUiElementBlock(String text, int styleId, String soundName, int state);

    boolean addHideControlBlock(String text, int styleId, int closeFlag);

    boolean addInfoBlock(String text, int styleId, String infoText, int closing);

    boolean addNoBreakBlock(String text, int styleId, int closing);

    boolean addListItemBlock(String text, int styleId, int closing);

    boolean addEmptyBlock(String text, int styleId, int closing);

    boolean addCommentBlock(String text, int styleId, int closing);

    boolean addExtraBlock(String text, int styleId, int closing);
}
