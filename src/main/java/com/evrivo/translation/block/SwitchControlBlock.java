/*
 * Switch control block that is never read-only, since it passes 0 for readOnly, and that gathers
 * labels in a sorted set.
 */
package com.evrivo.translation.block;

import java.util.Set;
import java.util.TreeSet;

public class SwitchControlBlock extends SwitchBlock {

    /**
     * The TreeSet keeps labels sorted and free of duplicates; it starts empty.
     */
    public final Set<String> labels = new TreeSet<>();

    public SwitchControlBlock( int styleIndex, int defaultChecked, int thematic, int variant, String title ) {
        super( styleIndex, BlockType.EBlockTypeSwitchControl, defaultChecked, 0, thematic, variant );
        this.title = title;
    }
}
