/*
 * Holds the views of a price label, hidden at first; a view that is itself a TextView serves as
 * the main text with no extra text, otherwise both texts are looked up among its children.
 */
package com.torvibex.container.widget;

import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

public class PriceLabel {
	public final View view;
	public final TextView text;
	public final TextView extraText;

	public PriceLabel(View view) {
		this.view = view;
		view.setVisibility(View.GONE);
		this.text = (view instanceof TextView) ? (TextView) view : view.findViewById(R.id.text);
		this.extraText = view instanceof TextView ? null : view.findViewById(R.id.text_extra);
	}
}
