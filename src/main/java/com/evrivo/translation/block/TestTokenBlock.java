package com.evrivo.translation.block;

/**
 * An answer token of an in-article test: its type, the question group and the right answer.
 */
public class TestTokenBlock extends BaseBlock {

    public int tokenType;
    public String group;
    public String answer;

    public TestTokenBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
