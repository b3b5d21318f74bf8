package com.evrivo.core;

import android.content.Context;

import com.evrivo.translation.block.BaseBlock;

/**
 * Renders an article keeping only the blocks accept lets through.
 */
public class BlockFilter extends BaseBlockHandler {

    public BlockFilter(Context context, Dictionary dictionary) {
        super(context, dictionary);
    }

    public boolean accept(BaseBlock block) {
        return true;
    }

    @Override
    public boolean filterBlock(BaseBlock block) {
        return !accept(block);
    }
}
