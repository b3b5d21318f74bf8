package com.evrivo.translation;

import android.text.TextUtils;
import android.util.Pair;

import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.HideBlock;
import com.evrivo.translation.block.LabelBlock;
import com.evrivo.translation.block.TextBlock;
import com.evrivo.translation.html.HtmlRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Marks the blocks of an article before it is written: the words searched for, and the hidden
 * blocks a favourite saved as open.
 */
public class BlockTagger {

    private final HtmlBuilder builder;
    private final HtmlRenderer renderer;

    public BlockTagger(HtmlBuilder builder, HtmlRenderer renderer) {
        this.builder = builder;
        this.renderer = renderer;
    }

    /**
     * Highlights every word of the article that is one of the words of the given phrases, case
     * ignored. An empty list stands for the query of the current item. The text blocks must be
     * split into words already.
     */
    public void tagWords(List<String> phrases, BaseBlock first) {
        List<String> targets = phrases;
        if (targets.isEmpty() && !TextUtils.isEmpty(builder.getCurrentItem().getQuery())) {
            targets = new ArrayList<String>();
            targets.add(builder.getCurrentItem().getQuery());
        }
        Set<String> words = new HashSet<String>();
        for (String phrase : targets) {
            StringBuilder word = new StringBuilder();
            for (int i = 0; i <= phrase.length(); i++) {
                if (i == phrase.length() || builder.isSeparator(phrase.charAt(i))) {
                    if (word.length() > 0) {
                        words.add(word.toString().toLowerCase(Locale.ROOT));
                    }
                    word.setLength(0);
                } else {
                    word.append(phrase.charAt(i));
                }
            }
        }
        BaseBlock current = first;
        while (current != null) {
            if (current.type == BaseBlock.BlockType.BlockTypeText && current.isWord) {
                String text = renderer.collectText((TextBlock) current, false);
                current = renderer.markBlocks(current, words.contains(text.toLowerCase(Locale.ROOT)));
            } else {
                current = current.nextBlock;
            }
        }
    }

    /**
     * Each pair names the labels that open and close a part of the article; the hidden blocks
     * opened inside such a part are shown.
     */
    public void expandHiddenBlocks(List<Pair<String, String>> labels, BaseBlock first) {
        String closingLabel = null;
        for (BaseBlock current = first; current != null; current = current.nextBlock) {
            if (current instanceof LabelBlock && !current.closeFlag) {
                String name = ((LabelBlock) current).anchorName;
                if (closingLabel == null) {
                    for (Pair<String, String> pair : labels) {
                        if (TextUtils.equals(pair.first, name)) {
                            closingLabel = pair.second;
                            break;
                        }
                    }
                } else if (TextUtils.equals(closingLabel, name)) {
                    closingLabel = null;
                }
            } else if (closingLabel != null && current instanceof HideBlock && !current.closeFlag) {
                ((HideBlock) current).suppressed = true;
            }
        }
    }
}
