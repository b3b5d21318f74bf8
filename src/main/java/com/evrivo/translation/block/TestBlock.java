package com.evrivo.translation.block;

/**
 * Opens or closes an in-article test of the given type.
 */
public class TestBlock extends BaseBlock {

    public int testType;

    public TestBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
