package com.evrivo.translation;

import com.evrivo.translation.block.BaseBlock;

/**
 * The blocks of one article in arrival order, linked through nextBlock and previousBlock. Blocks
 * that renderers split stay reachable; a block that replaces merged ones is reported through
 * replace.
 */
public class RenderContext {

    private BaseBlock first;
    private BaseBlock last;

    /**
     * Links the block after the last one.
     */
    public void addBlock(BaseBlock block) {
        if (last == null) {
            first = block;
        } else {
            last.nextBlock = block;
            block.previousBlock = last;
        }
        last = block;
    }

    public BaseBlock getFirstBlock() {
        while (first != null && first.previousBlock != null) {
            first = first.previousBlock;
        }
        return first;
    }

    public BaseBlock getLastBlock() {
        while (last != null && last.nextBlock != null) {
            last = last.nextBlock;
        }
        return last;
    }

    /**
     * Tells that old has left the chain and replacement took its place.
     */
    public void replace(BaseBlock old, BaseBlock replacement) {
        if (first == old) {
            first = replacement;
        }
        if (last == old) {
            last = replacement;
        }
    }

    /**
     * Drops the chain once the page is written.
     */
    public void complete() {
        first = null;
        last = null;
    }
}
