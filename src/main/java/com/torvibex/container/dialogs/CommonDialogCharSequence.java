/*
 * Fills a common dialog with one message, given either as styled text or as a string resource.
 * CharSequenceArgs keeps the text as an HTML string so that the args stay Serializable.
 * setupMessage parses that string back, replaces icon placeholders, formats lists and passes the
 * result to showText. The base class calls createContentView while it builds its view, and its
 * args must already hold a CharSequenceArgs.
 */
package com.torvibex.container.dialogs;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;

public class CommonDialogCharSequence extends CommonDialogFragment {

    public static class CharSequenceArgs extends DialogArgs {
        private String html = "";
        private int textResId;
        private FontProvider.StyleTarget linkStyle;

        SpannableStringBuilder toSpannable() {
            return (SpannableStringBuilder) Html.fromHtml(html);
        }

        /**
         * The HTML text is left in place. Because showText prefers non-empty text, the resource is
         * shown only while the HTML parses to nothing.
         */
        public <T extends CharSequenceArgs> T setTextResId(int textResId) {
            this.textResId = textResId;
            return (T) this;
        }

        public <T extends CharSequenceArgs> T setLinkStyle(FontProvider.StyleTarget linkStyle) {
            this.linkStyle = linkStyle;
            return (T) this;
        }

        public <T extends CharSequenceArgs> T setHtmlText(CharSequence htmlText) {
            if (htmlText == null) {
                htmlText = "";
            }
            // Null counts as empty text, and textResId is reset so that the new text is the one
            // shown.
            this.html = Html.toHtml(new SpannableString(htmlText));
            this.textResId = 0;
            return (T) this;
        }

        int getTextResId() {
            return textResId;
        }

        FontProvider.StyleTarget getLinkStyle() {
            return linkStyle;
        }

        @Override
        protected int computeHash() {
            // Adds the HTML hash times 31 and textResId times 961 to the title hash; for example,
            // a textResId of 2 adds 2*31*31 = 1922. The base class uses this value as the fragment
            // tag when no DialogTag is given.
            return super.computeHash() + (hashOf(html)*31 + (textResId*31*31));
        }
    }

    private CharSequenceArgs getCharSequenceArgs() {
        return (CharSequenceArgs) args;
    }

    protected void setupMessage(TextView view) {
        SpannableStringBuilder content = getCharSequenceArgs().toSpannable();
        // Icon placeholders are replaced before list formatting runs on the same builder.
        IconPlaceholderSpans.replaceIconPlaceholders(getActivity(), content);
        ListFormatter.format(content);
        showText(view, content, getCharSequenceArgs().getTextResId());
    }

    // Shows the text if present, else the string resource; hides the view when neither is set.
    void showText(TextView view, CharSequence text, int textResId) {
        if (text == null || text.length() <= 0) {
            if (textResId == 0) {
                view.setVisibility(View.GONE);
                return;
            } else {
                view.setText(textResId);
            }
        } else {
            view.setText(text);
        }
        // The link style is applied only when FontProvider has one, and the view is made visible
        // in either text case.
        if (FontProvider.hasStyle(getCharSequenceArgs().getLinkStyle())) {
            FontProvider.applyStyle(getCharSequenceArgs().getLinkStyle(), view);
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View view = inflater.inflate(ResourceHelper.getLayoutId("common_dialog_text"), container, false);
        setupMessage((TextView) view.findViewById(R.id.common_dialog_message));
        return view;
    }

}
