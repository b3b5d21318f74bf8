/*
 * Builds styled Android text from the blocks of a RenderContext instead of HTML. render() walks
 * the chain once: text and phonetic blocks are appended with spans taken from the SldStyleInfo at
 * their styleIndex, and paragraph blocks with newline set add a line feed. Other block types add
 * nothing. Everything goes into one SpannableStringBuilder returned by getResult(), so a second
 * render() appends the article again.
 */
package com.evrivo.translation.html;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.translation.RenderContext;
import com.evrivo.translation.SldStyleInfo;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.ParagraphBlock;
import com.evrivo.translation.walker.SpannableArticleWalker;

import java.util.List;

public class SpannedTextRenderer extends BaseRenderer {

    private final SpannableArticleWalker owner;

    private final SpannableStringBuilder output = new SpannableStringBuilder();

    /**
     * Indexed by BaseBlock.styleIndex and fetched once in the constructor from the owner's
     * dictionary, so the owner must have a dictionary by then.
     */
    private final List<SldStyleInfo> styles;

    public SpannedTextRenderer(SpannableArticleWalker owner, RenderContext target) {
        super(target);
        this.owner = owner;
        this.styles = this.owner.getDictionary().getStyleInfos();
    }

    /**
     * Does nothing when b.length is 0. Each span covers exactly the appended text, and
     * SPAN_EXCLUSIVE_EXCLUSIVE stops later appends from extending it.
     */
    private void appendStyled(BaseBlock b) {
        if (b.length != 0) {
            SldStyleInfo sty = styles.get(b.styleIndex);
            String text = b.getText();
            int start = output.length();
            int end = start + text.length();
            output.append(text);
            // OR-ing in full alpha forces the color opaque; for example, 0x336699 becomes
            // 0xFF336699.
            output.setSpan(new ForegroundColorSpan(sty.getColor() | 0xFF000000), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (sty.isBold()) {
                output.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (sty.isItalic()) {
                output.setSpan(new StyleSpan(Typeface.ITALIC), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // sizeType 2 scales the text by 1.25 and sizeType 1 by 0.8; any other value leaves the
            // size unchanged.
            if (sty.getSizeType() == 2) {
                output.setSpan(new RelativeSizeSpan(1.25f), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (sty.getSizeType() == 1) {
                output.setSpan(new RelativeSizeSpan(0.8f), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (sty.getVerticalAlign() == 1) {
                output.setSpan(new SubscriptSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Underline is applied only when vertical align is not 2, so superscript text is never
            // underlined but subscript text can be.
            if (sty.getVerticalAlign() == 2) {
                output.setSpan(new SuperscriptSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (sty.isUnderline()) {
                output.setSpan(new UnderlineSpan(), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void flush() {
    }

    @Override
    public void begin(List<String> overlapBoundaries) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void emit() {

    }

    @Override
    public void render() {
        super.render();
        BaseBlock b = target.getFirstBlock();
        while (b != null) {
            switch (b.type) {
                case EBlockTypeParagraph:
                    if (((ParagraphBlock) b).newline) {
                        output.append("\n");
                    }
                    break;
                case BlockTypePhonetic:
                    appendStyled(b);
                    break;
                case BlockTypeText:
                    appendStyled(b);
                    break;
            }
            b = b.nextBlock;
        }
    }

    public SpannableStringBuilder getResult() {
        return output;
    }

}
