package com.evrivo.translation.block;

/**
 * Opens or closes a table; width, padding and borderSpacing are CSS lengths.
 */
public class TableBlock extends BaseBlock {

    public String width;
    public String padding;
    public String borderSpacing;

    public TableBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
