/*
 * Div block that counts as linkable only with a non-empty cssEntry and a hidden flag left false at
 * construction.
 */
package com.evrivo.translation.block;

public class DivBlock extends BaseBlock
{

    /**
     * Declared as its own final field, separate from BaseBlock.hidden; isLinkable reads this one.
     */
    public final boolean hidden;

    public DivBlock( int styleIndex, String content, boolean hidden )
    {
        super( styleIndex, content, BlockType.EBlockTypeDiv );
        this.hidden = hidden;
    }

    @Override
    public boolean isLinkable()
    {
        return hasCssEntry() && !hidden;
    }
}
