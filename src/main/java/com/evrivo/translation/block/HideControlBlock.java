package com.evrivo.translation.block;

/**
 * Opens or closes the head of a hidden block: tapping head headId shows or hides body bodyId.
 */
public class HideControlBlock extends BaseBlock {

    public String label;
    public int headId;
    public int bodyId;

    public HideControlBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
