/*
 * Extends TagWriter so a highlighted current block gets an extra highlight span. It is opened
 * inside the base span and closed before that span closes, which keeps the tags nested.
 */
package com.evrivo.translation.html;

import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.block.BaseBlock;

class HighlightTagWriter extends TagWriter {

    public HighlightTagWriter(HtmlBuilder app, boolean span, boolean refOpen) {
        super(app, span, refOpen);
    }

    @Override
    void closeSpan() {
        if (current().highlighted) {
            output.appendString("</span>");
        }
        super.closeSpan();
    }

    @Override
    void openSpan(BaseBlock tb) {
        super.openSpan(tb);
        if (current().highlighted) {
            output.appendString("<span shdd-hl>");
        }
    }
}
