package com.evrivo.translation.block;

/**
 * Opens or closes a list item. The walker sets the enclosing list, the item's zero-based number
 * in it (counter) and the list's nesting level (index). shade 1 marks a highlighted row.
 */
public class ListItemBlock extends BaseBlock {

    public BlockList list;
    public int counter;
    public int index;
    public int shade;

    public ListItemBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
