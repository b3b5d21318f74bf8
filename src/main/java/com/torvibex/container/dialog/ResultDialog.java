/*
 * Shows a message dialog with an optional title and an optional bracketed tag drawn after the
 * message; the OK button dismisses it. A single optional listener learns once whether the dialog
 * ended by cancel or by a plain dismissal. The setters return the dialog, so calls can be chained
 * before show().
 */
package com.torvibex.container.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

public class ResultDialog extends Dialog {

	private ResultDialogListener listener;

	private final TextView messageView;

	public ResultDialog(final Activity activity,
	                    final CharSequence message) {
		this(activity, message, null, null);
	}

	public ResultDialog(final Activity activity,
	                    final CharSequence message,
	                    final String tag,
	                    final CharSequence title) {
		super(activity, R.style.ContainerDialogTheme);

		setCancelable(true);
		setCanceledOnTouchOutside(false);

		// Android's cancel() also dismisses the dialog, so clearing the listener here stops the
		// dismiss listener below from reporting the same close a second time with canceled set to
		// false.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				if (listener != null) {
					listener.onDismissed(ResultDialog.this, true);
					listener = null;
				}
			}
		});

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialogInterface) {
				if (listener != null) {
					listener.onDismissed(ResultDialog.this, false);
				}
			}
		});

		final View view = LayoutInflater.from(activity).inflate(R.layout.ivs_result, null);

		final TextView titleView = (TextView) view.findViewById(R.id.title);
		if (!TextUtils.isEmpty(title))
			titleView.setText(title);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

		messageView = (TextView) view.findViewById(R.id.message);

		CharSequence stat = null;
		if (tag != null) {
			// Тег в квадратных скобках выводится цветом текста с половинной прозрачностью
			final String userStr = "[" + tag + "]";
			// Example: message "Saved" and tag "x" give "Saved [x]". lastIndexOf finds the tag at
			// index 6 even if the message itself contains the same bracketed text, and the span
			// covers indexes 6 to 9.
			final SpannableStringBuilder ssb = new SpannableStringBuilder(message + " " + userStr);
			final String ststr = ssb.toString();
			final int st = ststr.lastIndexOf(userStr);
			// Halves the alpha byte of the current text color and keeps its RGB. For 0xFF333333,
			// alpha 255 times 0.5 is 127.5, which truncates to 127 (0x7F), giving 0x7F333333.
			final ForegroundColorSpan sp = new ForegroundColorSpan((int) (0.5 * ((messageView.getCurrentTextColor() >>> 24) & 0xff)) << 24
					| (messageView.getCurrentTextColor() & 0xffffff));
			ssb.setSpan(sp, st, st + userStr.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			stat = ssb;
		}

		messageView.setText(stat != null ? stat
				: message);

		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ResultDialog.this.dismiss();
			}
		});

		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Needed for the message to react to touches, for example link clicks when a link movement
	 * method is given.
	 */
	public ResultDialog setMovementMethod(final MovementMethod movementMethod) {
		messageView.setMovementMethod(movementMethod);

		return this;
	}

	public ResultDialog setListener(final ResultDialogListener listener) {
		this.listener = listener;

		return this;
	}
}
