/*
 * Interactive switch block of type EBlockTypeManagedSwitch whose checked state comes from an int,
 * where any nonzero value means checked.
 */
package com.evrivo.translation.block;

public class ManagedSwitchBlock extends BaseBlock {

    public final boolean checked;

    public ManagedSwitchBlock( int styleIndex, String content, int checked ) {
        super( styleIndex, content, BlockType.EBlockTypeManagedSwitch );
        this.checked = checked != 0;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }
}
