/*
 * Base of the content block classes. It holds the style index, text, block type and display flags,
 * and links blocks into a doubly linked chain through nextBlock and previousBlock. Subclasses add
 * their own data and may override isLinkable and isInteractive, which both answer false here.
 * Almost every field is public and mutable; length alone is derived, once, from the text given to
 * the constructor.
 */
package com.evrivo.translation.block;

import android.text.TextUtils;

public abstract class BaseBlock
{
    public int styleIndex;
    public String content;
    public BlockType type;
    /**
     * Set from content at construction and not updated if content changes later; TextBlock's cut
     * constructor adjusts both together.
     */
    public int length;
    public int language;
    public boolean wwwLink;
    public boolean isWord;
    public boolean allowLink;
    public boolean hidden;
    public boolean highlighted;
    public boolean selected;
    public boolean highlightable;
    /**
     * True on the closing block of a pair (a list, link, table ... end).
     */
    public boolean closeFlag;
    public int cssId;
    public String cssEntry = null;
    public int highlightLabel = 0;

    public BaseBlock nextBlock;
    public BaseBlock previousBlock;

    /**
     * Both constructors are package-private, so subclasses must live in this package. This one
     * leaves type, content and length at their defaults.
     */
    BaseBlock() {}

    BaseBlock( int styleIndex, String content, BlockType type ) {
        this.styleIndex = styleIndex;
        this.content = content;
        this.type = type;
        this.length = textLength();
    }

    private int textLength()
    {
        // Null and empty content both count as length 0.
        return TextUtils.isEmpty( content ) ? 0 : content.length();
    };

    public boolean isLinkable() {
       return false;
    };

    public boolean isInteractive() {
       return false;
    }

    /**
     * True when both blocks share the type, the style index and the two link flags; content,
     * length and the other flags are ignored. that must not be null.
     */
    public boolean matchesStyle( BaseBlock that )
    {
        return this.type == that.type && styleIndex == that.styleIndex && wwwLink == that.wwwLink &&
                allowLink == that.allowLink;
    }


    public String getText()
    {
        return content;
    }

    /**
     * Lets subclasses make linkability depend on having a non-empty cssEntry.
     */
    final boolean hasCssEntry()
    {
        return !TextUtils.isEmpty( cssEntry );
    }


    @Override
    public int hashCode() {
        // the combined value is computed but the identity hash is returned
        int result = 31 + (content != null ? content.hashCode() : 0);
        result = 31 * result + styleIndex;
        result = 31 * result + (isWord ? 1 : 0);
        result = 31 * result + (allowLink ? 1 : 0);
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "BaseBlockAbstract{" +
                "styleIndex=" + styleIndex +
                ", text='" + content + '\'' +
                ", type=" + type +
                ", mLength=" + length +
                ", mLanguage=" + language +
                ", isWWWLink=" + wwwLink +
                ", isText=" + isWord +
                ", allowLink=" + allowLink +
                ", inHideControl=" + hidden +
                ", isHighlighted=" + highlighted +
                ", cssId=" + cssId +
                ", cssEntry='" + cssEntry + '\'' +
                ", isHighlightedLabel=" + highlightLabel +
                '}';
    }

    public static enum BlockType {
        BlockTypeText,
        BlockTypePhonetic,
        EBlockTypeLink,
        EBlockTypeFlashCardLink,
        EBlockTypeImage,
        EBlockTypeSound,
        EBlockTypeTable,
        EBlockTypeTableRow,
        EBlockTypeTableColumn,
        EBlockTypeParagraph,
        EBlockTypeLabel,
        EBlockTypeHide,
        EBlockTypeHideControl,
        EBlockTypeInvisibleSeparator,
        EBlockTypeTest,
        EBlockTypeTestInput,
        EBlockTypeTestToken,
        EBlockPopupImage,
        EBlockUrl,
        EUiElement,
        EBlockPopupArticle,
        EInfoBlock,
        EBlockNoBr,
        EBlockList,
        EBlockLi,
        EBlockMediaContainer,
        EBlockTypeDividerHorizontal,
        EBlockTypeSwitch,
        EBlockTypeSwitchControl,
        EBlockTypeSwitchState,
        EBlockTypeManagedSwitch,
        EBlockTypeDiv,
        EBlockTypeArticleEventHandler,
    }
}
