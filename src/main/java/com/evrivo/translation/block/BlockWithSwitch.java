package com.evrivo.translation.block;

/**
 * A block that belongs to the innermost open switch, which the walker sets.
 */
public abstract class BlockWithSwitch extends BaseBlock {

    public SwitchBlock switchBlock;

    BlockWithSwitch(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
