package com.evrivo.translation.block;

/**
 * A flash card of the article: the front side (list and entry) and the back side.
 */
public class FlashCardLinkBlock extends BaseBlock {

    public int frontList;
    public int frontIndex;
    public int backList;
    public int backIndex;

    public FlashCardLinkBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }

    public FlashCardLinkBlock(int frontList, int frontIndex, int backList, int backIndex) {
        this(0, null, BlockType.EBlockTypeFlashCardLink);
        this.frontList = frontList;
        this.frontIndex = frontIndex;
        this.backList = backList;
        this.backIndex = backIndex;
    }
}
