package com.evrivo.translation.block;

import com.evrivo.translation.SldStyleInfo;

/**
 * Opens or closes a paragraph with its margins (CSS lengths), depth and alignment. A paragraph
 * with newline starts a new line in plain text output.
 */
public class ParagraphBlock extends BaseBlock {

    public String marginTop;
    public String marginBottom;
    public String marginLeft;
    public String marginRight;
    public int depth;
    public SldStyleInfo.Alignment alignment;
    public SldStyleInfo.TextDirection direction;
    public String textIndent;
    public boolean newline;

    public ParagraphBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
