package com.evrivo.jni.engine;

import com.evrivo.translation.block.BaseBlock;

/**
 * Receives the blocks of an article while the engine replays it, and the engine events around
 * them (0 = start, 65535 = end).
 */
public interface BlockHandler {
    /**
     * Returns true when the block was taken.
     */
    boolean handleBlock(BaseBlock block);

    void handleEngineEvent(int eventType);
}
