package com.evrivo.translation.block;

/**
 * Opens or closes a link to an entry: the list, the entry in it, the link type (an ordinal of
 * HtmlBuilder.LinkModel.LinkType) and the target anchor in the article. Only the opening block
 * carries the label. selfFlag 1 marks a link inside the shown article.
 */
public class LinkBlock extends BaseBlock {

    public int listIndex;
    public int linkType;
    public int entryIndex;
    public String linkTarget;
    public String label;
    public int dictionaryIndex;
    public int selfFlag;

    public LinkBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
