/*
 * Carries only the style index, content and type given to its base block.
 */
package com.evrivo.translation.block;

/**
 * A horizontal divider line.
 */
public class DividerBlock extends BaseBlock {

    public DividerBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
