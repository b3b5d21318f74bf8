package com.evrivo.translation.block;

/**
 * Opens or closes a link to a web or mail address.
 */
public class UrlBlock extends BaseBlock {

    public String url;

    public UrlBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
