/*
 * Renders every block of a RenderContext through one internal HtmlRenderer, following nextBlock
 * from getFirstBlock() until null. This happens after render() has run the base emit step, which
 * forwards to that same renderer.
 */
package com.evrivo.translation.html;

import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.RenderContext;
import com.evrivo.translation.block.BaseBlock;

import java.util.List;

public class PlainTextRenderer extends BaseRenderer {

    private final HtmlRenderer generator;

    public PlainTextRenderer(HtmlBuilder context, RenderContext target) {
        super(target);
        generator = new HtmlRenderer(context, target);
    }

    @Override
    public void flush() {
        // NOP
    }

    @Override
    public void begin(List<String> overlapBoundaries) {
    }

    @Override
    public void emit() {
        generator.emit();
    }

    public void render() {
        super.render();
        BaseBlock tb = target.getFirstBlock();
        // The chain is followed through nextBlock from getFirstBlock until null.
        while (tb != null) {
            generator.renderBlock(tb);
            tb = tb.nextBlock;
        }
    }

}
