package com.evrivo.translation.block;

/**
 * Opens or closes a link that shows a picture of the dictionary full screen.
 */
public class PopupImageBlock extends BaseBlock {

    public int imageIndex;

    public PopupImageBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
