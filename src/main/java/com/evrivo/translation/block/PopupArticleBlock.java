package com.evrivo.translation.block;

/**
 * Opens or closes a link that shows another entry in a popup; title is the popup's title.
 */
public class PopupArticleBlock extends LinkBlock {

    public String title;

    public PopupArticleBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
