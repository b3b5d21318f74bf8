package com.evrivo.translation.block;

/**
 * Opens or closes a block that can be hidden; blockId numbers its body. A suppressed block is
 * written without its hiding span.
 */
public class HideBlock extends BaseBlock {

    public enum HideMode {
        Open,
        Close
    }

    public enum HideType {
        SimpleHblock,
        ControllableHblock
    }

    public String label;
    public boolean collapsed;
    public int blockId;
    public boolean suppressed;

    public HideBlock(int styleIndex, String content, BlockType type) {
        super(styleIndex, content, type);
    }
}
