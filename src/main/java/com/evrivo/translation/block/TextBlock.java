/*
 * Text block with an extra index, plus a constructor that makes a copy holding only the text from
 * a cut position onward.
 */
package com.evrivo.translation.block;

public class TextBlock extends BaseBlock {

    public int index;

    public TextBlock(int styleIndex, String content, BlockType type, int index) {
        super( styleIndex, content, type );
        this.index = index;

    }

    public TextBlock() {}

    /**
     * Copies the style, text, type, word and link flags, length, language, highlight and index.
     * CSS fields, hidden, selected, closeFlag and the chain links keep their defaults.
     */
    private TextBlock(TextBlock source) {
        styleIndex = source.styleIndex;
        content = source.content;
        type = source.type;
        isWord = source.isWord;
        allowLink = source.allowLink;
        wwwLink = source.wwwLink;
        length = source.length;
        language = source.language;
        highlighted = source.highlighted;
        index = source.index;
    }

    /**
     * For content hello of length 5 and cutPosition 2, the copy holds llo with length 3.
     * cutPosition must lie within the content, and length is reduced from the source's length
     * rather than recomputed.
     */
    public TextBlock( TextBlock source, int cutPosition ) {
        this(source);
        length = source.length - cutPosition;
        content =  source.content.substring(cutPosition);
    }


}
