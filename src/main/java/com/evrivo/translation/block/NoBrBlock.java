package com.evrivo.translation.block;

/**
 * A run written without line breaks (nobr), opened and closed.
 */
public class NoBrBlock extends BaseBlock {

    public NoBrBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
