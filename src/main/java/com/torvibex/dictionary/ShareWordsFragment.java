/*
 * Shows the shared text with each recognised word turned into a tappable styled span, and reports
 * the chosen word to ShareActivity. setWords stores the matches and the padded text. buildSpans
 * then finds each word in order, attaches a WordClickableSpan, and selects the first one. It runs
 * on the first onResume, and later on every setWords. Every span style is a ReplacementSpan set on
 * the one shared SpannableStringBuilder, so after any style change the text is set on the TextView
 * again to redraw. selectWord keeps the active span in step with a word item chosen in the
 * activity. onAttach must run before any span is built, because selection calls back into the
 * activity.
 */
package com.torvibex.dictionary;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.morphology.analysis.MorphMatch;

import java.util.Iterator;
import java.util.LinkedList;

public class ShareWordsFragment extends Fragment {

	private ShareActivity shareActivity;
	/**
	 * Rebuilt by each buildSpans; inner WordClickableSpan instances add and remove their style
	 * spans on it directly.
	 */
	private SpannableStringBuilder spannable;
	private ScrollView scrollView;
	private TextView textView;
	private LinkedList<WordClickableSpan> spans;
	/**
	 * Null when no word is selected: before the first build, when no match has items, or after
	 * selectWord finds no matching item.
	 */
	WordClickableSpan activeSpan;
	private LinkedList<MorphMatch> matches;
	private String text;
	private boolean initialized;

	/**
	 * scrollToText is false for the automatic first selection and true for a user tap.
	 */
	private void selectSpan(WordClickableSpan span, boolean scrollToText) {
		if (activeSpan != null)
			activeSpan.applyStyle(false);
		activeSpan = span;
		activeSpan.applyStyle(true);
		// Setting the same builder again is what makes the new style spans appear.
		textView.setText(spannable);
		shareActivity.showMatch(activeSpan.match, scrollToText);
	}
	
	private void enableLinks() {
		// LinkMovementMethod is what routes taps to ClickableSpan.onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		buildSpans();
	}

	private void buildSpans() {
		activeSpan = null;
		spannable = new SpannableStringBuilder(text);
		spans = new LinkedList<ShareWordsFragment.WordClickableSpan>();
		WordClickableSpan fistClickableSpan = null;
		int start = 0;
		for (MorphMatch m : matches) {
			// The search starts after the previous match, so repeated words map to successive
			// occurrences. In "a cat and a dog", the second "a" is found at 10 rather than 0,
			// because start is 9 after "and".
			int idx = text.indexOf(m.word, start);
			WordClickableSpan span = null;
			// Matches without items get no span, but the search position still moves past them.
			if (!m.items.isEmpty()) {
				span = new WordClickableSpan(m, idx, idx + m.word.length());
				spannable.setSpan(span, idx, idx + m.word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spans.add(span);
			}
			start = idx + m.word.length();
			if (fistClickableSpan == null && span != null)
				fistClickableSpan = span;
		}
		// The last character is the space that setWords appends; scaling it to 1% keeps the
		// trailing line nearly invisible.
		float spanScale = 0.01f;
		// shrink the trailing padding character
		spannable.setSpan(new RelativeSizeSpan(spanScale), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		scrollView.scrollTo(0, 0);
		// When no match has items, the activity is told instead of selecting a span.
		if (fistClickableSpan == null) {
			textView.setText(spannable);
			shareActivity.onNoWordsFound();
		} else {
			selectSpan(fistClickableSpan, false);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume is the earliest point where the views exist and the words are expected
		// to be set. After that, setWords rebuilds directly.
		if (!initialized) {
			enableLinks();
			initialized = true;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_words, null);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		// A software layer lets the shadow layer drawn by RoundedBackgroundSpan render under the
		// rounded rectangle.
		scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		textView = (TextView) view.findViewById(R.id.text);
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Held for showMatch and onNoWordsFound callbacks.
		shareActivity = (ShareActivity) activity;
	}
	
	/**
	 * Covers the characters [start, end) of one match in the shared text and owns one replaceable
	 * style span for that range.
	 */
	class WordClickableSpan extends ClickableSpan {
		/**
		 * The chosen entry among match.items: reset to the first on activation, then replaced by
		 * selectWord.
		 */
		WordItem wordItem;
		final MorphMatch match;
		private final int start;
		private final int end;
		private ReplacementSpan spanStyle;

		private WordClickableSpan(MorphMatch match, int start, int end) {
			this.match = match;
			this.start = start;
			this.end = end;
			applyStyle(false);
		}
		
		@SuppressWarnings("deprecation")
		private void applyStyle(boolean active) {
			if (active) //select first word item
				wordItem = match.items.getFirst();

			if (spanStyle != null)
				spannable.removeSpan(spanStyle);


			ReplacementSpan newSpanStyle = null;
			// In the underline brand style, inactive words get an underlined look with 4dp
			// padding. Active words, and every word in other styles, get a rounded background: 4dp
			// or 10dp padding, colours picked by active state, 4dp corners.
			if (!active && BrandSpecs.getInstance().isUnderlineShareStyle()) {
				newSpanStyle = new StrikeThroughSpan(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()), Color.parseColor("#002c70"));
			}
			else {
				newSpanStyle = new RoundedBackgroundSpan(
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BrandSpecs.getInstance().isUnderlineShareStyle() ? 4 : 10, getResources().getDisplayMetrics()),
						Color.parseColor(active ? "#ffffff" : "#393939"), 
						Color.parseColor(active ? "#002c70" : "#eaeaea"),
								Color.parseColor("#666666"),
								TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics())); 
			}
			spanStyle = newSpanStyle;
			spannable.setSpan(spanStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		
		@Override
		public void onClick(View widget) {
			// Tapping the already active word does nothing, so the activity is not notified twice.
			if (activeSpan != this)
				selectSpan(this, true);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// remove underline
		}
	}
	
	/**
	 * Reserves extra width around the replaced text: its measured width, plus the padding on both
	 * sides, plus one dp.
	 */
	private static abstract class PaddedReplacementSpan extends ReplacementSpan {
		/**
		 * Computed once from the application's display metrics when the class loads.
		 */
		static final float unitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, LaunchApplication.getInstance().getResources().getDisplayMetrics());
		final float padding;
		final int color;

		PaddedReplacementSpan(float padding, int color) {
			this.padding = padding;
			this.color = color;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			// The font metrics are left untouched, so line height follows the font. Example: text
			// 50px, padding 20px, unitPx 2 gives 2 + 40 + 50 = 92px.
			return (int)(unitPx + padding * 2 + paint.measureText(text.subSequence(start, end).toString()));
		}
	}

	private static class RoundedBackgroundSpan extends PaddedReplacementSpan {
		private final int backgroundColor;
		private final int shadowColor;
		private final float corners;

		private RoundedBackgroundSpan(float padding, int color, int backgroundColor, int shadowColor, float corners) {
			super(padding, color);
			this.backgroundColor = backgroundColor;
			this.shadowColor = shadowColor;
			this.corners = corners;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			float textWidth = paint.measureText(text.subSequence(start, end).toString());
			paint.setColor(backgroundColor);
			// The shadow is a 2dp blur offset 1dp down. It is cleared before the text is drawn, so
			// only the background casts it.
			paint.setShadowLayer(2 * unitPx, 0, unitPx, shadowColor);
			// The rectangle stops 4dp above the line bottom, leaving room for the shadow.
			canvas.drawRoundRect(new RectF(unitPx + x, top, x + textWidth + 2 * padding, bottom - 4 * unitPx), corners, corners, paint);
			paint.clearShadowLayer();

			paint.setColor(color);
			canvas.drawText(text, start, end, x + padding, y + 1 * unitPx, paint);
		}
	}

	private static class StrikeThroughSpan extends PaddedReplacementSpan {
		private StrikeThroughSpan(float padding, int color) {
			super(padding, color);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			paint.setColor(color);
			// The underline comes from the paint flag; the text itself is drawn unchanged apart
			// from the colour and padding offset.
			paint.setFlags(paint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
			canvas.drawText(text, start, end, x + padding, y, paint);
		}
	}
	
	void selectWord(WordItem item) {
		// An item counts as the same word when both its list id and its word index match.
		if (activeSpan == null || item == null) return;
		for (WordItem wi : activeSpan.match.items) {
			if (item.getListId() == wi.getListId() && item.getWordIndex() == wi.getWordIndex()) {
				activeSpan.wordItem = wi;
				return;
			}
		}
		// An item outside the active match clears the selection and redraws the word as inactive.
		activeSpan.applyStyle(false);
		activeSpan = null;
		textView.setText(spannable);
	}

	void setWords(LinkedList<MorphMatch> m, String t) {
		matches = m;
		// "\n " adds a line holding a single space, which buildSpans shrinks; the search for words
		// never reaches it.
		text = t + "\n ";
		// Before the first resume, only the data is stored; onResume builds the spans.
		if (initialized) {
			buildSpans();
		}
	}
	
	
	
	void setTextEnabled(boolean state) {
		textView.setEnabled(state);
	}

	public LinkedList<MorphMatch> getWords() {
		// Returns the stored list itself, not a copy.
		return matches; 
	}
}
