/*
 * Writes the HTML wrapper tags around the current block while a renderer walks a block chain.
 * There are two nesting levels: an outer span from openSpan/closeSpan and an inner ref span from
 * openRef/closeRef, with inSpan and refOpen recording which are open. The methods only write tags
 * and set flags, so callers must close the ref before the span to keep nesting valid. advance()
 * steps along nextBlock and reports whether it moved, which drives the renderers' do/while loops.
 */
package com.evrivo.translation.html;

import android.text.TextUtils;

import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.TextBlock;

class TagWriter {

    private String pendingClose = null;

    private String crefOpenTag = "";

    private String closeTag = "";

    final HtmlBuilder output;

    private BaseBlock current;

    private boolean inSpan;

    private boolean refOpen;

    public TagWriter(HtmlBuilder app, boolean span, boolean refOpen) {
        this.output = app;
        this.inSpan = span;
        this.refOpen = refOpen;
        pendingClose = "</span>";
        crefOpenTag = "<span shdd-cref>";
        closeTag = "</span>";
    }

    private void setRefOpen(boolean refOpen) {
        this.refOpen = refOpen;
    }

    void closeSpan() {
        output.appendString(pendingClose);
        setInSpan(false);
    }

    void openSpan(BaseBlock tb) {
        // A TextBlock with index 1 gets a bare span; every other block gets the cref-marked span.
        if (tb instanceof TextBlock && ((TextBlock) tb).index == 1) {
            output.appendString("<span>");
        } else {
            output.appendString(crefOpenTag);
        }
        pendingClose = closeTag;
        setInSpan(true);
    }

    public void setInSpan(boolean inSpan) {
        this.inSpan = inSpan;
    }

    void setCurrent(BaseBlock current) {
        this.current = current;
    }

    public boolean isInSpan() {
        return inSpan;
    }

    public boolean isRefOpen() {
        return refOpen;
    }

    boolean advance() {
        boolean retval = false;
        if (current.nextBlock != null) {
            current = current.nextBlock;
            setCurrent(current);
            retval = true;
        }
        return retval;
    }

    BaseBlock current() {
        return current;
    }

    /**
     * BrandSpecs.onBlockRendered can write to the builder while the class attribute value is still
     * open. An inline style is added only when getBlockText returns non-empty text.
     */
    void openRef() {
        String bgdColor = BrandSpecs.getInstance().getBlockText(current,
                output.getCurrentItem() != null && output.getCurrentItem().isFullView());
        output.appendString("<span class=\"S").appendInt(current.styleIndex);
        BrandSpecs.getInstance().onBlockRendered(current, output);
        if (!TextUtils.isEmpty(bgdColor)) {
            output.appendString("\" style='").appendString(bgdColor).appendString("'>");
        } else {
            output.appendString("\">");
        }
        setRefOpen(true);
    }

    void closeRef() {
        output.appendString("</span>");
        setRefOpen(false);
    }

    /**
     * True when the block allows links and either there is no current item or that item has links
     * enabled.
     */
    boolean needsRef() {
        return current.allowLink
                && (output.getCurrentItem() == null || output.getCurrentItem().isLinksEnabled());
    }
}
