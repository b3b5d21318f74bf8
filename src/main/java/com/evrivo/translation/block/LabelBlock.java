package com.evrivo.translation.block;

/**
 * An anchor in the article that links can scroll to. labelType 1 also opens a highlighted
 * area, 2 closes it.
 */
public class LabelBlock extends BaseBlock {

    public String anchorName;
    public int labelType;

    public LabelBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
