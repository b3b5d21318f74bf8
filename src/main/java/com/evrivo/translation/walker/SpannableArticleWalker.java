package com.evrivo.translation.walker;

import android.text.SpannableStringBuilder;

import com.evrivo.core.Dictionary;
import com.evrivo.translation.RenderContext;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.html.SpannedTextRenderer;

/**
 * prepare() must come before visit(), because it creates the context that visit feeds. endBuilding()
 * needs the Dictionary constructor, because the renderer reads style data from the dictionary.
 */
public class SpannableArticleWalker extends BlockWalker {

    private SpannedTextRenderer renderer;

    private RenderContext translator;

    private Dictionary dictionary;

    public SpannableArticleWalker() {
    }

    public SpannableArticleWalker(Dictionary dict) {
        this.dictionary = dict;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    @Override
    public boolean visit(BaseBlock b) {
        // Linking runs before the content is unescaped and handed to the render context.
        super.visit(b);
        b.content = unescapeHex(b.content);
        translator.addBlock(b);
        return true;
    }

    @Override
    public BlockWalker prepare() {
        translator = new RenderContext();
        return this;
    }

    @Override
    public BlockWalker endBuilding() {
        renderer = new SpannedTextRenderer(this, translator);
        renderer.render();
        renderer.finish();
        return this;
    }

    @Override
    public SpannableStringBuilder getResult() {
        // Returns null until endBuilding() has run.
        if (renderer != null) {
            return renderer.getResult();
        } else {
            return null;
        }
    }

    @Override
    public String getCaption() {
        return null;
    }

    @Override
    public void reset() {
        super.reset();
    }

}
