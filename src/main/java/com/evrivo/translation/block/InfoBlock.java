package com.evrivo.translation.block;

import android.text.TextUtils;

/**
 * Information about the article that is not shown as text (an "inapp" value marks a demo entry).
 */
public class InfoBlock extends BaseBlock {

    public String infoText;

    public InfoBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }

    /**
     * True when the block carries information text.
     */
    public boolean textLength() {
        return !TextUtils.isEmpty(infoText);
    }
}
