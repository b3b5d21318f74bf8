/*
 * Holds nothing beyond the style index, content and type passed to its base.
 */
package com.evrivo.translation.block;

/**
 * An invisible word separator.
 */
public class SeparatorBlock extends BaseBlock {

    public SeparatorBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
