package com.evrivo.translation.block;

/**
 * Opens or closes a switch: a block whose states (branches) are shown one at a time. styleIndex
 * is the switch's thematic; flags bit 0 says it is managed by its thematic (1) rather than by its
 * label (0), bit 1 that it is read-only; the states are numbered rangeStart (inclusive) to
 * rangeEnd (exclusive), at least one.
 */
public class StyleBlock extends SwitchBlock {

    public final String label;
    public final int managedBy;

    public StyleBlock(int styleId, int closing, int styleIndex, int flags, String styleName, int rangeStart, int rangeEnd) {
        super(styleId, BlockType.EBlockTypeSwitch, closing, (flags >> 1) & 1, styleIndex, Math.max(1, rangeEnd - rangeStart));
        this.label = styleName;
        this.managedBy = flags & 1;
    }
}
