package com.evrivo.core;

import android.content.Context;

import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.block.BaseBlock;

import java.util.ArrayList;

/**
 * Renders one article of a dictionary to HTML while the engine replays it: attached as the
 * engine's data callback around one translation. Subclasses drop blocks through filterBlock.
 */
public class BaseBlockHandler implements BlockHandler {
    protected final Context context;
    protected final Dictionary dictionary;
    private final HtmlBuilder builder;
    private WordItem wordItem;
    private String html;

    public BaseBlockHandler(Context context, Dictionary dictionary) {
        this.context = context;
        this.dictionary = dictionary;
        builder = new HtmlBuilder(context);
    }

    public void setWordItem(WordItem wordItem) {
        this.wordItem = wordItem;
    }

    /**
     * True drops the block from the article; the base keeps every block.
     */
    public boolean filterBlock(BaseBlock block) {
        return false;
    }

    @Override
    public boolean handleBlock(BaseBlock block) {
        return !filterBlock(block) && builder.visit(block);
    }

    /**
     * Event 0 starts the article, 65535 ends it.
     */
    @Override
    public void handleEngineEvent(int eventType) {
        if (eventType == 0) {
            if (wordItem != null) {
                builder.prepareItem(dictionary, wordItem);
            }
            builder.setStyleInfosFromList(new ArrayList<SldStyleInfo>(dictionary.getStyleInfos()));
            builder.prepare();
        } else if (eventType == 65535) {
            html = builder.buildHtml();
        }
    }

    /**
     * The HTML of the last article rendered; null before one ended.
     */
    public String getHtml() {
        return html;
    }
}
