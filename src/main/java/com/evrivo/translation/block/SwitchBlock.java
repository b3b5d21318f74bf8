/*
 * Base for switch blocks. It has no text content, turns the int checked and read-only inputs into
 * booleans where any nonzero value means true, and validates thematic. switchIndex and title stay
 * mutable, while the other switch settings are final.
 */
package com.evrivo.translation.block;

import android.util.Log;

/**
 * Holds common properties of switch blocks
 */
public abstract class SwitchBlock extends BaseBlock {

    public int switchIndex;

    public String title = null;
    public final boolean defaultChecked;
    public final boolean readOnly;
    public final int thematic;
    public final int variant;

    SwitchBlock( int styleIndex, BlockType blockType, int defaultChecked, int readOnly, int thematic, int variant ) {
        super( styleIndex, null, blockType );
        this.defaultChecked = defaultChecked != 0;
        this.readOnly = readOnly != 0;

        // Only thematic values 0 to 16 are kept. Any other value, such as 20, is logged as a
        // warning and stored as 0. variant is stored unchecked.
        switch ( thematic ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                this.thematic = thematic;
                break;
            default:
                Log.w( getClass().getName(), "Unknown switch thematic: " + thematic );
                this.thematic = 0;
                break;
        }

        this.variant = variant;
    }

}
