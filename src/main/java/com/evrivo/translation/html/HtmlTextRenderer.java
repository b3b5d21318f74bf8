/*
 * Writes the block chain of a RenderContext as HTML into an HtmlBuilder, walking the blocks with a
 * HighlightTagWriter that tracks which span and ref tags are open. render() first runs emit(),
 * which forwards to an internal HtmlRenderer. It then uses renderTextBlocks for morphology word
 * lists and renderWithBreaks for everything else. Text is escaped character by character in
 * writeEscaped, and linkable text is split into per-word spans by writeWordsWrapped. Any block
 * that is not written as text first closes the open ref and span and is then handed to the
 * internal HtmlRenderer. begin() turns on search mode, which changes which text blocks are
 * written.
 */
package com.evrivo.translation.html;

import android.text.TextUtils;

import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.RenderContext;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.wrappers.engine.JNIEngine;

import java.util.List;
import java.util.Map;

public class HtmlTextRenderer extends BaseRenderer {

    /**
     * Built on the same builder and target in the constructor. It receives each block passed to
     * endSegment, and its hasNoBr() decides whether writeEscaped adds <wbr/> break hints.
     */
    private final HtmlRenderer wordBreaker;

    private final HtmlBuilder context;

    /**
     * Looked up before the built-in escapes in writeEscaped, so a character found here overrides
     * them, including '<' and '>'.
     */
    private final Map<Character, String> entityMap = BrandSpecs.getInstance().getCharReplacements(this);

    /**
     * Set only by begin() and never cleared in this class, so it stays on for every later render
     * of this instance.
     */
    private boolean searchMode;

    public HtmlTextRenderer(HtmlBuilder context, RenderContext target) {
        super(target);
        this.context = context;
        wordBreaker = new HtmlRenderer(context, target);
    }

    /**
     * Scans backward from start-1 down to offset while characters are separators and returns the
     * index just after the last non-separator, which is where a trailing separator run begins.
     * Example: offset 0, start 4, with text[3] and text[2] separators and text[1] not: it returns
     * 2. If all of [offset, start) are separators, it returns offset.
     */
    private int findBreakIndex(String text, int offset, int start) {
        for (int i = start - 1; i >= offset; i--) {
            if (context.isSeparator(text.charAt(i))) {
                continue;
            }
            return i + 1;
        }
        return offset;
    }

    /**
     * Morphology path: each text block becomes one ref span holding its escaped text, with no word
     * splitting, and every other block goes through endSegment. The do/while handles the current
     * block before advancing, so the first block must be non-null.
     */
    private void renderTextBlocks(TagWriter tw) {

        do {
            switch (tw.current().type) {
                case BlockTypeText:
                    writeTextRun(tw);
                    break;
                default:
                    endSegment(tw);
            }
        } while (tw.advance());
    }

    /**
     * Opens the span and then the ref inside it, the reverse of the order closeAndEnd uses.
     */
    private void startBlock(TagWriter tw, BaseBlock tb) {
        tw.openSpan(tb);
        tw.openRef();
    }

    /**
     * Writes text[start, end) inside a ref, opening one only if none is open, and leaves the ref
     * closed. It is used for separator runs between words.
     */
    private void writeSegment(TagWriter tw, String text, int start, int end) {
        if (!tw.isRefOpen()) {
            tw.openRef();
        }
        writeEscaped(text, start, end);
        tw.closeRef();
    }

    private void writeText(String text) {
        writeEscaped(text, 0, text.length());
    }

    /**
     * In search mode, text that is neither a word nor hidden is skipped.
     */
    private boolean skipInSearch(BaseBlock b) {
        return (searchMode && !b.isWord && !b.hidden);
    }

    /**
     * Main path: each block is classified and written, and any ref or span left open by a final
     * text block is closed after the loop.
     */
    private void renderWithBreaks(TagWriter tw) {
        do {
            switch (tw.current().type) {
                case BlockTypeText:
                    // A text block is written when the item is in full view, or when search mode
                    // does not skip it and it is either linkable or not highlighted. Otherwise it
                    // is treated like a non-text block.
                    if ((context.getCurrentItem().isFullView()) || (!skipInSearch(tw.current()) && (tw.needsRef() || !tw.current().highlighted))) {
                        BaseBlock tb = tw.current();
                        // A block whose whole text is one CR or LF becomes at most a <br/>, not a
                        // text span.
                        if (isLineBreak(tb)) {
                            writeLineBreakIfNeeded(tb);
                        } else if (tw.needsRef()) {
                            writeWordsWrapped(tw);
                        } else {
                            // Non-linkable text must not sit inside a previous word's ref or span,
                            // so both are closed before its own ref opens.
                            if (tw.isRefOpen()) {
                                tw.closeRef();
                            }
                            if (tw.isInSpan()) {
                                tw.closeSpan();
                            }
                            tw.openRef();
                            writeText(tw.current().getText());
                            tw.closeRef();
                        }
                    } else {
                        endSegment(tw);
                    }
                    break;
                default:
                    endSegment(tw);
            }
        } while (tw.advance());

        // A non-text last block already closed its tags in endSegment, so only a final text block
        // needs this cleanup.
        if (tw.current().type == BaseBlock.BlockType.BlockTypeText) {
            if (tw.isRefOpen()) {
                tw.closeRef();
            }
            if (tw.isInSpan()) {
                tw.closeSpan();
            }
        }
    }

    /**
     * Copies s[begin, end) into the builder. Before each replaced character, the unchanged run is
     * flushed with appendSpan; offset is relative to begin and marks where that run starts.
     * Example: s = "a<b", begin 0, end 3. At i = 1, "a" is flushed, "&lt;" is appended and offset
     * becomes 2; the final appendSpan then writes "b".
     */
    private void writeEscaped(String s, int begin, int end) {
        if ((end - begin) > 0) {
            int offset = 0;
            int length = (end - begin);
            for (int i = 0; i < length; i++) {
                char ch = s.charAt(begin + i);
                if (entityMap.containsKey(ch)) {
                    context.appendSpan(s, begin + offset, begin + i);
                    offset = i + 1;
                    context.appendString(entityMap.get(ch));
                } else {
                    switch (ch) {
                        case '<':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("&lt;");
                            break;
                        case '>':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("&gt;");
                            break;
                        // When this combining mark follows one of the two listed characters, the
                        // run up to and including that character is flushed and the mark itself is
                        // dropped. Otherwise the mark stays in the run unchanged.
                        case 0x323:
                            if (offset < i && (s.charAt(begin + i - 1) == '\u00C4' || s.charAt(begin + i - 1) == '\u00D6')) {
                                context.appendSpan(s, begin + offset, begin + i);
                                offset = i + 1;
                            }
                            break;
                        // '/' is kept and followed by a <wbr/> break hint unless the internal
                        // renderer reports hasNoBr().
                        case '/':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("/");
                            if (!wordBreaker.hasNoBr()) {
                                context.appendString("<wbr/>");
                            }
                            break;
                        case '\u2000':
                        case '\u2002':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("&nbsp;&nbsp;&nbsp;");
                            break;
                        case '\u2001':
                        case '\u2003':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("&nbsp;&nbsp;&nbsp;&nbsp;");
                            break;
                        case '\u2004':
                            // Replaced by &nbsp; only when DeviceUtils.hasNoHardwareKeys() is
                            // true; otherwise the character stays in the run unchanged.
                            if (DeviceUtils.hasNoHardwareKeys()) {
                                context.appendSpan(s, begin + offset, begin + i);
                                offset = i + 1;
                                context.appendString("&nbsp;");
                            }
                            break;
                        case '\u2005':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("&nbsp;");
                            break;
                        case '\u2009':
                            //Thin space
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("\u202F");
                            break;
                        case '\u200B':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("\u200B<wbr/>");
                            break;
                        case '\u061E':
                        case '\uE001':
                        case '\u060C':
                        case '\u061B':
                        case '\u061F':
                            // These characters are kept: the flush end is begin+i+1, so it
                            // includes the character. A <wbr/> is added after it when allowed.
                            context.appendSpan(s, begin + offset, begin + i + 1);
                            offset = i + 1;
                            if (!wordBreaker.hasNoBr()) {
                                context.appendString("<wbr/>");
                            }
                            break;
                        // CR and LF are each replaced on their own, so a CRLF pair produces two
                        // <br/> tags.
                        case '\r':
                        case '\n':
                            context.appendSpan(s, begin + offset, begin + i);
                            offset = i + 1;
                            context.appendString("<br/>");
                            break;
                        default:
                            break;
                    }

                }
            }
            // Writes the tail after the last replacement; when offset equals the length, this is
            // an empty span.
            if ((begin + offset) <= end) {
                context.appendSpan(s, begin + offset, end);
            }
        }
    }

    private boolean isLineBreak(BaseBlock bb) {
        String str = bb.getText();
        if (str.length() == 1) {
            char ch = str.charAt(0);
            if (ch == '\n' || ch == '\r') {
                return true;
            }
        }
        return false;
    }

    /**
     * bb.nextBlock.nextBlock is read only after nextBlock has passed the instanceof check, so a
     * null next block simply leads to a <br/>.
     */
    private void writeLineBreakIfNeeded(BaseBlock bb) {
        // No <br/> is written when the next two blocks are InfoBlocks and the second one's text is
        // in-app.
        if (!((bb.nextBlock instanceof InfoBlock) && (bb.nextBlock.nextBlock instanceof InfoBlock)
                && (HtmlRenderer.isInApp(((InfoBlock) bb.nextBlock.nextBlock).infoText)))) {
            context.appendString("<br/>");
        }
    }

    /**
     * Closes the ref before the span so the tags nest correctly, then hands the block to the
     * internal renderer.
     */
    private void endSegment(TagWriter tw) {
        if (tw.isRefOpen()) {
            tw.closeRef();
        }
        if (tw.isInSpan()) {
            tw.closeSpan();
        }
        wordBreaker.renderBlock(tw.current());
    }

    private void writeTextRun(TagWriter tw) {
        tw.openRef();
        writeText(tw.current().getText());
        tw.closeRef();
    }

    /**
     * An empty block text writes nothing, since its first and last characters are read. Each word
     * gets its own span and ref; separator runs are written between words.
     */
    private void writeWordsWrapped(TagWriter tw) {
        BaseBlock tb = tw.current();
        String text = tb.getText();
        int length = text.length();
        if (length == 0) {
            return;
        }

        // When the next block is also text, the ref is closed. The span is closed as well if the
        // two blocks differ in font, if this text starts with a separator, or if the next text
        // ends with one. Otherwise the span stays open so a word can continue across blocks.
        if (tb.nextBlock != null && tb.nextBlock.type == BaseBlock.BlockType.BlockTypeText) {
            if (tw.isRefOpen()) {
                tw.closeRef();
            }
            boolean iSameFace = context.sameFont(tb.styleIndex, tb.nextBlock.styleIndex);
            String nextText = tb.nextBlock.getText();

            if (tw.isInSpan()
                    && (!iSameFace
                    || (context.isSeparator(text.charAt(0)))
                    || (!TextUtils.isEmpty(nextText) && context.isSeparator(nextText.charAt(nextText.length() - 1))))) {
                tw.closeSpan();
            }
        }

        // A span is opened only when none is open and the text starts with a non-separator. A ref
        // is opened in every case.
        if (!tw.isInSpan() && !context.isSeparator(text.charAt(0))) {
            tw.openSpan(tb);
        }
        tw.openRef();

        int startOfWord = 0;

        // The inSpan flag marks being inside a word. The first separator only clears the flag; the
        // next non-separator writes the finished word and the separator run. Example with text "ab
        // cd" and ' ' a separator: at i = 3, findBreakIndex returns 2, so "ab" is written and
        // closed, " " gets its own ref, and a new span and ref open for "cd" with startOfWord 3.
        for (int i = 0; i < length; i++) {
            if (tw.isInSpan()) {
                if (context.isSeparator(text.charAt(i))) {
                    tw.setInSpan(false);
                }
            } else {
                if (context.isSeparator(text.charAt(i))) {
                    // consecutive separators are skipped
                } else {
                    int contiguousSeparator = findBreakIndex(text, startOfWord, i);
                    // An equal index means the run from startOfWord is all separators, as when the
                    // text begins with them outside a span. That run is written as its own ref
                    // before the word's span opens.
                    if (contiguousSeparator == startOfWord) {
                        writeSegment(tw, text, startOfWord, i);
                        startBlock(tw, tb);
                    } else {
                        writeEscaped(text, startOfWord, contiguousSeparator);
                        closeAndEnd(tw);
                        writeSegment(tw, text, contiguousSeparator, i);
                        startBlock(tw, tb);
                    }
                    startOfWord = i;
                }
            }
        }

        // If the text ends in separators, any word before them is closed and the separator tail
        // gets its own ref. Otherwise the last word is left open, and is closed here only when the
        // previous block is non-text or when this block starts a highlighted run under
        // highlighting.
        int contiguousSeparator = findBreakIndex(text, startOfWord, length);
        if (context.isSeparator(text.charAt(length - 1))) {
            if (contiguousSeparator > startOfWord) {
                writeEscaped(text, startOfWord, contiguousSeparator);
                closeAndEnd(tw);
            }
            writeSegment(tw, text, contiguousSeparator, length);
        } else {
            writeEscaped(text, startOfWord, length);
            if (tb.previousBlock != null) {
                if (tb.previousBlock.type != BaseBlock.BlockType.BlockTypeText) {
                    closeAndEnd(tw);
                } else if (tw instanceof HighlightTagWriter && tb.highlighted && (!tb.previousBlock.highlighted)) {
                    closeAndEnd(tw);
                }
            }
        }
    }

    private void closeAndEnd(TagWriter tw) {
        tw.closeRef();
        tw.closeSpan();
    }

    @Override
    public void flush() {
    }

    @Override
    public void begin(List<String> overlapBoundaries) {
        // Search mode is set before the internal renderer gets flush() and the overlap boundaries.
        searchMode = true;
        wordBreaker.flush();
        wordBreaker.begin(overlapBoundaries);
    }

    @Override
    public void emit() {
        wordBreaker.emit();
    }

    /**
     * emit() runs through super.render() before the chain is walked. A new HighlightTagWriter
     * starts with no span or ref open, at the first block of the target.
     */
    public void render() {
        super.render();
        BaseBlock tb = target.getFirstBlock();
        TagWriter tw = new HighlightTagWriter(context, false, false);
        tw.setCurrent(tb);
        if (context.getCurrentItem().getWordListType() == JNIEngine.eWordListType.MORPHOLOGY_ARTICLES) {
            renderTextBlocks(tw);
        } else {
            renderWithBreaks(tw);
        }
    }

}
