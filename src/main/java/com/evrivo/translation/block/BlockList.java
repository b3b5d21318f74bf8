package com.evrivo.translation.block;

/**
 * Opens or closes a list. listType 0 is unordered, 1 ordered, 2 ordered and reversed. style is a
 * CSS list-style-type name, or several names separated by '|' that the markers cycle through;
 * bulletStyleIndex is the article style of the markers; start is the first number (0 or less
 * counts from 1).
 */
public class BlockList extends BaseBlock {

    public int listType;
    public String style;
    public int bulletStyleIndex;
    public int start;

    public BlockList(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
