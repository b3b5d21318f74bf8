package com.evrivo.translation.block;

/**
 * Opens or closes one state (branch) of a switch.
 */
public class EmptyBlock extends BlockWithSwitch {

    public EmptyBlock(int styleIndex, int closing) {
        super(styleIndex, null, BlockType.EBlockTypeSwitchState);
        closeFlag = closing != 0;
    }
}
