package com.evrivo.core;

import android.content.Context;

import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.translation.block.BaseBlock;

/**
 * Collects the plain text of one article while the engine replays it: its text runs, a line per
 * paragraph.
 */
public class TranslationBuilder implements BlockHandler {

    private final StringBuilder text = new StringBuilder();
    private WordItem wordItem;

    public TranslationBuilder(Context context, Dictionary dictionary) {
    }

    /**
     * The item whose article is collected.
     */
    public void setWordItem(WordItem wordItem) {
        this.wordItem = wordItem;
    }

    @Override
    public boolean handleBlock(BaseBlock block) {
        if (wordItem == null) {
            return false;
        }
        if (block.type == BaseBlock.BlockType.BlockTypeText || block.type == BaseBlock.BlockType.BlockTypePhonetic) {
            text.append(block.content);
        } else if (block.type == BaseBlock.BlockType.EBlockTypeParagraph && block.closeFlag && text.length() > 0) {
            text.append('\n');
        }
        return true;
    }

    @Override
    public void handleEngineEvent(int eventType) {
        if (eventType == 0) {
            text.setLength(0);
        }
    }

    /**
     * The text collected, without leading or trailing blanks.
     */
    public String getResult() {
        return text.toString().trim();
    }
}
