package com.evrivo.translation.block;

/**
 * A table row, opened and closed.
 */
public class TableRowBlock extends BaseBlock {

    public TableRowBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
