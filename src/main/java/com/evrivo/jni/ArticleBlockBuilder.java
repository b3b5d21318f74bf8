/*
 * Turns the article engine's callbacks, received through the ArticleEventListener methods, into
 * typed block objects, and passes each one through addBlock to up to two receivers: the renderer
 * set by setRenderer and the handler set by dispatchBlock. Each add method copies its arguments
 * onto a new block. Most methods map a closing value of 1 to a close flag, so the opening and
 * closing of an element arrive as separate blocks. Fields shared across calls carry context from
 * one callback to the next: a pending header consumed by the next block, flags for being inside a
 * link, a hide control or a popup image, and counters that number hide blocks and hide controls.
 * onEngineEvent with type 0 clears most of that state, and the receivers should be set before
 * callbacks arrive, since writeBytes needs a renderer.
 */
package com.evrivo.jni;

import android.text.TextUtils;

import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.jni.engine.ArticleEventListener;
import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.jni.engine.EngineCallback;
import com.evrivo.jni.engine.TMetadataExtKey;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.ArticleEventBlock;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.BlockList;
import com.evrivo.translation.block.DivBlock;
import com.evrivo.translation.block.EmptyBlock;
import com.evrivo.translation.block.FlashCardLinkBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.HideControlBlock;
import com.evrivo.translation.block.ImageBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.translation.block.InputBlock;
import com.evrivo.translation.block.LabelBlock;
import com.evrivo.translation.block.LinkBlock;
import com.evrivo.translation.block.ListItemBlock;
import com.evrivo.translation.block.ManagedSwitchBlock;
import com.evrivo.translation.block.MediaContainerBlock;
import com.evrivo.translation.block.NoBrBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.block.PopupArticleBlock;
import com.evrivo.translation.block.PopupImageBlock;
import com.evrivo.translation.block.SoundBlock;
import com.evrivo.translation.block.SoundBlock2;
import com.evrivo.translation.block.StyleBlock;
import com.evrivo.translation.block.SwitchControlBlock;
import com.evrivo.translation.block.TableBlock;
import com.evrivo.translation.block.TableCellBlock;
import com.evrivo.translation.block.TableRowBlock;
import com.evrivo.translation.block.TestBlock;
import com.evrivo.translation.block.TestTokenBlock;
import com.evrivo.translation.block.TextBlock;
import com.evrivo.translation.block.UrlBlock;

/**
 * Holds per-article parsing state, so one instance should serve one callback stream at a time; the
 * fields below are read and written by successive add calls without synchronization.
 */
public class ArticleBlockBuilder implements ArticleEventListener{

    private BlockHandler blockHandler;
    private EngineCallback engineCallback;

    private DictionaryManager2 renderer;

    /**
     * Running count of opened hide blocks. It only grows until event 0 resets it, and it gives
     * hide blocks their blockId and hide controls their bodyId.
     */
    private int hideDepth = 0;

    /**
     * Count of opened hide controls, used as each control's headId; reset only by event 0.
     */
    private int hideControlCount = 0;

    /**
     * True from an opening hide control until its closing one. While set, text blocks are marked
     * hidden and may not carry links.
     */
    private boolean inHideControl = false;

    /**
     * Label of the most recently opened hide block, copied onto the next opening hide control.
     */
    private String hideLabel;

    /**
     * Header id from setPendingHeader. It is stamped on every later block, because addBlock never
     * clears it.
     */
    private int pendingId;

    /**
     * Header text from setPendingHeader. addBlock clears it, so only the first block after the
     * call gets it.
     */
    private String pendingText;

    /**
     * True while a popup image is open, so text inside it is not made linkable.
     */
    private boolean inPopupImage = false;

    /**
     * Set when a link, popup article or URL opens and cleared when one closes. It is a single
     * flag, not a depth, so any closing clears it.
     */
    private boolean afterLink = false;

    /**
     * Single exit point for every block. It stamps the pending header, then offers the block to
     * each receiver that is set. It returns true if either receiver accepts the block, and false
     * when neither receiver is set.
     */
    private boolean addBlock(BaseBlock block) {
        boolean result = false;
        block.cssId = pendingId;
        block.cssEntry = pendingText;
        // Clearing here makes the header text a one-shot value. Without it, every following block
        // would repeat the header entry.
        pendingText = null;
        if (getRenderer() != null) {
            result = getRenderer().addBlock(block);
        }
        if (getBlockHandler() != null) {
            // both receivers always get the block
            boolean handled = getBlockHandler().handleBlock(block);
            result = (result || handled);
        }
        return result;
    }

    public DictionaryManager2 getRenderer() {
        return renderer;
    }

    @Override
    public void setPendingHeader(int id, String text) {
        pendingId = id;
        pendingText = text;
    }

    public void setRenderer(DictionaryManager2 renderer) {
        this.renderer = renderer;
    }

    public void setEngineCallback(EngineCallback engineCallback) {
        this.engineCallback = engineCallback;
    }

    /**
     * Only stores the handler that addBlock and onEngineEvent forward to; nothing is sent at this
     * point.
     */
    public void dispatchBlock(BlockHandler handler) {
        blockHandler = handler;
    }

    /**
     * Raw engine output goes to the renderer's message handler, not through addBlock, so
     * setRenderer must have been called first.
     */
    @Override
    public void writeBytes(byte[] buf, int offset, int count) {
        getRenderer().getMessageHandler().write(buf, offset, count);
    }

    /**
     * With no callback set, every version is reported active.
     */
    @Override
    public boolean isEngineActive(int version) {
        if (engineCallback != null) return engineCallback.isEngineActive(version);
        return true;
    }

    @Override
    public  boolean addFlashCardLinkBlock(int listIndex, int entryIndex, int variantIndex, int cardIndex, int styleId, int closing) {
        FlashCardLinkBlock block = new FlashCardLinkBlock(styleId, null, BaseBlock.BlockType.EBlockTypeFlashCardLink);
        block.closeFlag = closing == 1;
        block.frontList = listIndex;
        block.frontIndex = entryIndex;
        block.backList = variantIndex;
        block.backIndex = cardIndex;
        return addBlock(block);
    }

    @Override
    public boolean addImageBlock(int styleId, int imageIndex, int fullImageIndex, int closing, int showWidthPx,
            String showWidthStr, int showHeightPx, String showHeightStr, int widthUnits, int heightUnits,
            TMetadataExtKey extKey, TMetadataExtKey fullExtKey) {

        // The show sizes are stored both as pixels and as the engine's strings; the unit arguments
        // are not copied onto the block.
        ImageBlock block = new ImageBlock(styleId, null, BaseBlock.BlockType.EBlockTypeImage);
        block.closeFlag = closing == 1;
        block.imageIndex = imageIndex;
        block.fullImageIndex = fullImageIndex;
        block.showWidthPx = showWidthPx;
        block.showWidthStr = showWidthStr;
        block.showHeightPx = showHeightPx;
        block.showHeightStr = showHeightStr;
        block.extKey = extKey;
        block.fullExtKey = fullExtKey;
        return addBlock(block);
    }

    @Override
    public boolean addSoundBlock(int styleId, int soundIndex, int closing, String language, String fileName, int listIndex, String key) {
        // The sound index, language, list index and key are copied as given, so the receivers
        // resolve the sound from them.
        SoundBlock2 block = new SoundBlock2(styleId, null, BaseBlock.BlockType.EBlockTypeSound);
        block.closeFlag = closing == 1;
        block.soundIndex = soundIndex;
        block.language = language;
        block.fileName = fileName;
        // a sound of another dictionary comes with that dictionary's id
        block.extDictId = fileName;
        block.listIndex = listIndex;
        block.key = key;
        return addBlock(block);
    }

    @Override
    public boolean addPhoneticBlock(String text, int styleId) {
        TextBlock block = new TextBlock(styleId, text, BaseBlock.BlockType.BlockTypePhonetic, 1);
        return addBlock(block);
    }

    @Override
    public boolean addTextBlock(String text, int textType, int styleId) {
        boolean result = true;
        if (!TextUtils.isEmpty(text)) {
            TextBlock block = new TextBlock(styleId, text, BaseBlock.BlockType.BlockTypeText, textType);
            // Linking is refused inside a link, a hide control or a popup image. For example,
            // after addLinkBlock opens a link, afterLink is true and the text gets allowLink false
            // until the link closes.
            block.allowLink = !afterLink && !inHideControl && !inPopupImage;
            block.hidden = inHideControl;
            result = addBlock(block);
        }
        return result;
    }

    @Override
    public boolean addTestBlock(String text, int styleId, int closing, int testType) {
        TestBlock block = new TestBlock(styleId, text, BaseBlock.BlockType.EBlockTypeTest);
        block.testType = testType;
        block.closeFlag = closing == 1;
        return addBlock(block);
    }

    @Override
    public boolean addBrandingBlock(String text, int styleId, int closing, int controlIndex, int stateIndex) {
        // The switch state comes from the BrandSpecs singleton for this control index, not from
        // the callback arguments; the text is not used.
        SwitchControlBlock block = new SwitchControlBlock(styleId, closing, controlIndex, stateIndex, BrandSpecs.getInstance().getSwitchState(controlIndex));
        return addBlock(block);
    }

    @Override
    public boolean addTableColumnBlock(String text, int styleId, int closing, int rowSpan,
            int columnSpan, int width, int widthUnits, String backgroundColor, int borderSize,
            String borderColor, int textAlign, int verticalAlign, String borderStyle, String topBorder,
            String bottomBorder, String sideBorder) {

        // Every cell attribute is copied unchanged; widths keep their separate unit code for the
        // receivers to interpret.
        TableCellBlock block = new TableCellBlock(styleId, null, BaseBlock.BlockType.EBlockTypeTableColumn);
        block.closeFlag = closing == 1;
        block.rowSpan = rowSpan;
        block.columnSpan = columnSpan;
        block.width = width;
        block.widthUnits = widthUnits;
        block.backgroundColor = backgroundColor;
        block.borderStyle = borderStyle;
        block.topBorder = topBorder;
        block.bottomBorder = bottomBorder;
        block.sideBorder = sideBorder;
        block.borderSize = borderSize;
        block.textAlign = textAlign;
        block.verticalAlign = verticalAlign;
        block.borderColor = borderColor;
        return addBlock(block);
    }

    @Override
    public boolean addBlockList(String text, int styleId, int closing, int listType, int markerType, String markerImage, int startNumber) {
        // The marker type becomes the bullet style index and the marker image is stored in the
        // style field.
        BlockList block = new BlockList(styleId, text, BaseBlock.BlockType.EBlockList);
        block.closeFlag = closing == 1;
        block.bulletStyleIndex = markerType;
        block.listType = listType;
        block.style = markerImage;
        block.start = startNumber;
        return addBlock(block);
    }

    @Override
    public boolean addStyleBlock(String tagName, int styleId, int closing, int styleIndex, int flags, String styleName, int rangeStart, int rangeEnd) {
        // The style values are handed to the constructor, which receives the raw closing int.
        StyleBlock block = new StyleBlock(styleId, closing, styleIndex, flags, styleName, rangeStart, rangeEnd);
        return addBlock(block);
    }

    @Override
    public boolean addLinkBlock(String text, int styleId, int closing, int listIndex, int linkType, String linkTarget,int entryIndex, String labelName, int dictionaryIndex) {
        // afterLink follows this block: true after an opening link, false after a closing one. The
        // label is copied only on the opening block.
        boolean closeFlag = (closing == 1);
        afterLink = closeFlag ? false : true;
        LinkBlock block = new LinkBlock(styleId, null, BaseBlock.BlockType.EBlockTypeLink);
        block.closeFlag = closeFlag;
        block.listIndex = listIndex;
        block.linkType = linkType;
        block.entryIndex = entryIndex;
        block.linkTarget = linkTarget;
        if (!closeFlag) block.label = labelName;
        block.dictionaryIndex = dictionaryIndex;
        return addBlock(block);
    }

    @Override
    public boolean addPopupArticleBlock(String text, int styleId, int closing, int listIndex, int entryIndex, String target, String title) {
        // A popup article counts as a link for afterLink, so text inside it is not linkable
        // either.
        boolean closeFlag = (closing == 1);
        afterLink = closeFlag ? false : true;
        PopupArticleBlock block = new PopupArticleBlock(styleId, null, BaseBlock.BlockType.EBlockPopupArticle);
        block.closeFlag = closeFlag;
        block.listIndex = listIndex;
        block.entryIndex = entryIndex;
        block.title = title;
        block.linkTarget = target;
        return addBlock(block);
    }

    @Override
    public boolean addTextLinkBlock(String text, int styleId, int closing, int eventType, String eventData) {
        // Here any non-zero closing value closes, unlike the methods that test for exactly 1.
        ArticleEventBlock block = new ArticleEventBlock(styleId, text, closing != 0, eventType, eventData);
        return addBlock(block);

    }

    @Override
    public boolean addTestTokenBlock(String text, int styleId, int closing, int tokenType, String group, String answer) {
        TestTokenBlock block = new TestTokenBlock(styleId, text, BaseBlock.BlockType.EBlockTypeTestToken);
        block.closeFlag = closing == 1;
        block.tokenType = tokenType;
        block.group = group;
        block.answer = answer;
        return addBlock(block);
    }

    @Override
    public boolean addTestInputBlock(String text, int styleId, int closing, int inputType, String group, String answerList, String initValue) {
        InputBlock block = new InputBlock(styleId, text, BaseBlock.BlockType.EBlockTypeTestInput);
        block.closeFlag = closing == 1;
        block.inputType = inputType;
        block.group = group;
        block.answerList = answerList;
        block.initValue = initValue;
        return addBlock(block);
    }

    @Override
    public boolean addMediaContainerBlock(String text, int styleId, int closing, Object attributesVal) {
        // Attributes arrive as an opaque object and are read by key. Sizes such as width, height,
        // margins, paddings and border size are kept as strings, and the other values are read as
        // ints.
        MediaContainerBlock block = new MediaContainerBlock(styleId, text, BaseBlock.BlockType.EBlockMediaContainer);
        block.closeFlag = closing == 1;
        block.kind = DictionaryUtils.getIntValue(attributesVal, "Type");
        block.colour = DictionaryUtils.getIntValue(attributesVal, "Colour");
        block.background = DictionaryUtils.getIntValue(attributesVal, "Background");
        block.bgRepeat = DictionaryUtils.getIntValue(attributesVal, "Tiling");
        block.flowMode = DictionaryUtils.getIntValue(attributesVal, "Flow");
        block.width = DictionaryUtils.getStringValue(attributesVal, "Width");
        block.height = DictionaryUtils.getStringValue(attributesVal, "Height");
        block.expansion = DictionaryUtils.getIntValue(attributesVal, "Expansion");
        block.zoomToFull = DictionaryUtils.getIntValue(attributesVal, "ZoomToFull");
        block.interactivity = DictionaryUtils.getIntValue(attributesVal, "Interactivity");
        block.verticalAlign = DictionaryUtils.getIntValue(attributesVal, "AlignVertical");
        block.horizontalAlign = DictionaryUtils.getIntValue(attributesVal, "AlignHorizont");
        block.marginTop = DictionaryUtils.getStringValue(attributesVal, "MarginTop");
        block.marginRight = DictionaryUtils.getStringValue(attributesVal, "MarginRight");
        block.marginBottom = DictionaryUtils.getStringValue(attributesVal, "MarginBottom");
        block.marginLeft = DictionaryUtils.getStringValue(attributesVal, "MarginLeft");
        block.paddingTop = DictionaryUtils.getStringValue(attributesVal, "PaddingTop");
        block.paddingRight = DictionaryUtils.getStringValue(attributesVal, "PaddingRight");
        block.paddingBottom = DictionaryUtils.getStringValue(attributesVal, "PaddingBottom");
        block.paddingLeft = DictionaryUtils.getStringValue(attributesVal, "PaddingLeft");
        block.gradientStart = DictionaryUtils.getIntValue(attributesVal, "ColourBegin");
        block.gradientEnd = DictionaryUtils.getIntValue(attributesVal, "ColourEnd");
        block.gradient = DictionaryUtils.getIntValue(attributesVal, "Gradient");
        block.shadow = DictionaryUtils.getIntValue(attributesVal, "Shadow");
        block.overlaySrc = DictionaryUtils.getIntValue(attributesVal, "OverlaySrc");
        block.overlayPos = DictionaryUtils.getIntValue(attributesVal, "OverlayPos");
        block.baseline = DictionaryUtils.getIntValue(attributesVal, "Baseline");
        block.borderStyle = DictionaryUtils.getIntValue(attributesVal, "BorderStyle");
        block.borderSize = DictionaryUtils.getStringValue(attributesVal, "BorderSize");
        block.borderColor = DictionaryUtils.getIntValue(attributesVal, "BorderColor");
        block.displayMode = DictionaryUtils.getIntValue(attributesVal, "Display");
        block.floatMode = DictionaryUtils.getIntValue(attributesVal, "Float");
        block.clearMode = DictionaryUtils.getIntValue(attributesVal, "ClearType");
        return addBlock(block);
    }

    @Override
    public boolean addLabelBlock(String tagName, int offset, int flag, String label, int subtype) {
        // The offset goes where other methods pass a style id, and the label becomes the anchor
        // name.
        LabelBlock block = new LabelBlock(offset, null, BaseBlock.BlockType.EBlockTypeLabel);
        block.closeFlag = flag == 1;
        block.anchorName = label;
        block.labelType = subtype;
        return addBlock(block);
    }

    @Override
    public boolean addTableBlock(String text, int styleId, int closing, String width, String cellPadding, String cellSpacing) {
        // Cell spacing is stored as the block's border spacing.
        TableBlock block = new TableBlock(styleId, null, BaseBlock.BlockType.EBlockTypeTable);
        block.closeFlag = closing == 1;
        block.width = width;
        block.padding = cellPadding;
        block.borderSpacing = cellSpacing;
        return addBlock(block);
    }

    @Override
    public boolean addParagraphBlock(String text, int styleId, int closing,
            String marginTop, String marginBottom, String marginLeft, String marginRight, int depth,

            int alignment) {
        // The alignment int is converted with SldStyleInfo.Alignment.fromValue; the margins and
        // depth are copied as given.
        ParagraphBlock block = new ParagraphBlock(styleId, null, BaseBlock.BlockType.EBlockTypeParagraph);
        block.closeFlag = closing == 1;
        block.marginTop = marginTop;
        block.marginBottom = marginBottom;
        block.depth = depth;
        block.alignment = SldStyleInfo.Alignment.fromValue(alignment);
        block.marginLeft = marginLeft;
        block.marginRight = marginRight;

        return addBlock(block);
    }

    @Override
    public boolean addUrlBlock(String text, int styleId, String url, int closing) {
        // A URL also sets afterLink while it is open, so text inside it is not linkable.
        UrlBlock block = new UrlBlock(styleId, null, BaseBlock.BlockType.EBlockUrl);
        block.closeFlag = closing == 1;
        block.url = url;
        afterLink = !block.closeFlag;
        return addBlock(block);
    }

    public BlockHandler getBlockHandler() {
        return blockHandler;
    }

    @Override
    public void onEngineEvent(int eventType) {
        // event 0 resets the link and hide nesting state
        if (eventType == 0) {
            afterLink = false;
            inHideControl = false;
            hideLabel = null;
            hideDepth = 0;
            hideControlCount = 0;
        }
        if (getRenderer() != null) {
            getRenderer().onEngineEvent(eventType);
        }
        if (getBlockHandler() != null) {
            getBlockHandler().handleEngineEvent(eventType);
        }
    }

    @Override
    public boolean addTableRowBlock(String text, int styleId, int closing) {
        TableRowBlock block = new TableRowBlock(styleId, null, BaseBlock.BlockType.EBlockTypeTableRow);
        block.closeFlag = closing == 1;
        return addBlock(block);
    }

    @Override
    public boolean addPopupImageBlock(String text, int styleId, int closing, int imageIndex) {
        // The flag is set for every call and cleared again only on a closing block, so it ends
        // true after an opening block and false after a closing one.
        PopupImageBlock block = new PopupImageBlock(styleId, null, BaseBlock.BlockType.EBlockPopupImage);
        inPopupImage = true;
        block.closeFlag = closing == 1;
        if (block.closeFlag) {
            inPopupImage = false;
        }
        block.imageIndex = imageIndex;
        // The popup image's own link permission depends only on afterLink, not on the hide or
        // popup state.
        block.allowLink = !afterLink;
        return addBlock(block);
    }

    @Override
    public boolean addHideBlock(String text, int styleId, int closeFlag, String label, int subtype) {
        HideBlock block = new HideBlock(styleId, null, BaseBlock.BlockType.EBlockTypeHide);
        block.closeFlag = closeFlag == 1;
        if (!block.closeFlag) {
            block.label = label;
            hideLabel = block.label;
        }
        block.collapsed = subtype == 1;
        if (!block.closeFlag) hideDepth++;
        block.blockId = hideDepth;
        return addBlock(block);
    }

    @Override
    public boolean addUiElementBlock(String text, int styleId, String soundName, int state) {
        // A UI element is carried as a SoundBlock. A state of 1 enables it, and any other value
        // disables it.
        SoundBlock block = new SoundBlock(styleId, null, BaseBlock.BlockType.EUiElement);
        block.enabled = state == 1;
        block.soundName = soundName;
        return addBlock(block);
    }

    @Override
    public boolean addHideControlBlock(String text, int styleId, int closeFlag) {
        HideControlBlock block = new HideControlBlock(styleId, null,  BaseBlock.BlockType.EBlockTypeHideControl);
        block.closeFlag = closeFlag == 1;
        block.bodyId = hideDepth;
        if (!block.closeFlag) {
            inHideControl = true;
            hideControlCount++;
            block.label = hideLabel;
        } else {
            inHideControl = false;
        }
        block.headId = hideControlCount;
        return addBlock(block);
    }

    @Override
    public boolean addInfoBlock(String text, int styleId, String infoText, int closing) {
        // The info text is copied onto both the opening and the closing block.
        InfoBlock block = new InfoBlock(styleId, null,  BaseBlock.BlockType.EInfoBlock);
        block.closeFlag = closing == 1;
        block.infoText = infoText;
        return addBlock(block);
    }

    @Override
    public boolean addNoBreakBlock(String text, int styleId, int closing) {
        // Carries no data beyond its style and its open or close flag.
        NoBrBlock block = new NoBrBlock(styleId, null,  BaseBlock.BlockType.EBlockNoBr);
        block.closeFlag = closing == 1;
        return addBlock(block);
    }

    @Override
    public boolean addListItemBlock(String text, int styleId, int closing) {
        // Unlike most container blocks, the list item keeps the callback's text.
        ListItemBlock block = new ListItemBlock(styleId, text,  BaseBlock.BlockType.EBlockLi);
        block.closeFlag = closing == 1;
        return addBlock(block);
    }

    @Override
    public boolean addEmptyBlock(String text, int styleId, int closing) {
        // The raw closing int goes to the constructor instead of being turned into a flag here.
        EmptyBlock block = new EmptyBlock(styleId, closing);
        return addBlock(block);
    }

    @Override
    public boolean addCommentBlock(String text, int styleId, int closing) {
        // A comment callback is turned into a ManagedSwitchBlock that keeps its text and raw
        // closing value.
        ManagedSwitchBlock block = new ManagedSwitchBlock(styleId, text, closing);
        return addBlock(block);
    }

    @Override
    public boolean addExtraBlock(String text, int styleId, int closing) {
        // Any non-zero closing value marks the div as closing.
        DivBlock block = new DivBlock(styleId, text, closing != 0);
        return addBlock(block);
    }
}
