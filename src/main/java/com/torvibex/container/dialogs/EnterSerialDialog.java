/*
 * Dialog for typing a four-part serial: a six-character capitalised first part followed by three
 * five-digit parts, each in its own field. Typing a full part moves focus to the next field, and
 * OK stays enabled only while every part has its exact length; OK or the keyboard's Done action
 * joins the parts with dashes, uppercases them and passes them to GameDialogs.registerSerial. The
 * dialog registers with the activity for configuration changes and as its current dialog, and
 * reports its dismissal through onDialogDismissed. On a configuration change the layout is
 * inflated again, and the old fields' saved state, focus and OK flag are carried over through
 * EditTextState.
 */
package com.torvibex.container.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.QRCodeScanner;
import com.evrivo.branding.BrandSpecs;

import java.util.Arrays;
import java.util.Locale;

public class EnterSerialDialog extends Dialog implements DialogInterface.OnDismissListener, TextWatcher, ActionBarActivity.OnConfigurationChangedListener {

    private final ActionBarActivity activity;

    private EditText part1;
    private EditText part2;
    private EditText part3;
    private EditText part4;

    private TextView okButton;

    public EnterSerialDialog(ActionBarActivity activity) {
        super(activity, R.style.ContainerDialogTheme);
        this.activity = activity;
        this.activity.addOnConfigurationChangedListener((ActionBarActivity.OnConfigurationChangedListener) this);
        this.activity.setDialog((Dialog) this);
        setCancelable(true);// the back key cancels the dialog
        setCanceledOnTouchOutside(false);// disabled exit from dialog boundaries tap
        setOnDismissListener(this);
        // null means there is no saved state: the fields start empty and OK is wired up when the
        // dialog is first shown.
        buildLayout(null);
    }

    /**
     * Runs after every text change in the four fields; the null check skips the call while
     * okButton is unset.
     */
    private void updateOkButton() {
        if (okButton != null) {
            okButton.setEnabled(isSerialComplete());
        }
    }

    private void initViews(View view, EditTextState editTextState) {
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.shdd_register);
        okButton = (TextView) view.findViewById(R.id.ok);
        TextView cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A fresh dialog waits for onShow to attach the OK handler and compute its enabled state.
        // On a rebuild after a configuration change the dialog is already showing, so the handler
        // is attached directly and the enabled flag is copied from the saved state instead.
        if (editTextState == null) {
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EnterSerialDialog.this.submitSerial();
                        }
                    });
                    updateOkButton();
                }
            });
        } else {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EnterSerialDialog.this.submitSerial();
                }
            });
            // This runs before inflateEntryView restores the texts; restoring part4's text can
            // then recheck the flag through its watcher.
            editTextState.applyOkEnabled(okButton);
        }

        final ImageButton qrButton = (ImageButton) view.findViewById(R.id.qr_code);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startQrScan(new QRCodeScanner.ScanRequest(activity, qrButton));
            }
        });
        // With no camera or no scanner support the button is made INVISIBLE rather than GONE, so
        // it keeps its space in the layout.
        if (Camera.getNumberOfCameras() == 0 || !QRCodeScanner.isSupported()) {
            qrButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters: initViews assigns okButton before inflateEntryView attaches watchers that
     * call updateOkButton, and the entry view replaces whatever the frame's scroll container
     * holds.
     */
    private void buildLayout(EditTextState editTextState) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View frame = layoutInflater.inflate(R.layout.dlg_enter_serial_frame, null);
        initViews(frame, editTextState);
        View view = inflateEntryView(editTextState);
        ViewGroup scroll = (ViewGroup) frame.findViewById(R.id.scroll);
        scroll.removeAllViews();
        scroll.addView(view);
        setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View inflateEntryView(EditTextState editTextState) {

		View view;
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // The entry layout comes from BrandSpecs, so it must contain views with the ids part1 to
        // part4.
        view = layoutInflater.inflate(BrandSpecs.getInstance().getRegisterDialogLayout(), null);

        part1 = (EditText) view.findViewById(R.id.part1);
        part1.setNextFocusDownId(R.id.part2);
        part1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The first part accepts capitalised text; the other three parts take numbers only.
        part1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        part1.setText("");

        part2 = (EditText) view.findViewById(R.id.part2);
        part2.setNextFocusDownId(R.id.part3);
        part2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        part2.setInputType(InputType.TYPE_CLASS_NUMBER);

        part3 = (EditText) view.findViewById(R.id.part3);
        part3.setNextFocusDownId(R.id.part4);
        part3.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        part3.setInputType(InputType.TYPE_CLASS_NUMBER);

        part4 = (EditText) view.findViewById(R.id.part4);
        part4.setImeOptions(EditorInfo.IME_ACTION_DONE);
        part4.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Done submits only a complete serial, but returns true either way so the action counts as
        // handled; other actions return false for default handling.
        part4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (isSerialComplete()) {
                        submitSerial();
                    }
                    return true;
                }
                return false;
            }
        });

        // part4's OK-state watcher is added before the restore so restoring its text updates the
        // OK button, while the auto-advance watchers on parts 1 to 3 are added after it so
        // restoring full-length text does not move focus away from the field EditTextState
        // restores.
        part4.addTextChangedListener(this);

        if (editTextState != null) {
            editTextState.restoreTexts(new EditText[]{part1, part2, part3, part4});
        }

        part1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly six characters triggers the jump to part2; a longer text does not.
                if (s.length() == 6) {
                    part2.requestFocus();
                }
            }
        });
        part1.addTextChangedListener(this);

        part2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Parts 2 and 3 count as complete at five digits, matching isSerialComplete.
                if (s.length() == 5) {
                    part3.requestFocus();
                }
            }
        });
        part2.addTextChangedListener(this);

        part3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 5) {
                    part4.requestFocus();
                }
            }
        });
        part3.addTextChangedListener(this);
        return view;
    }

    private boolean isSerialComplete() {
        // Exact lengths 6, 5, 5 and 5 are required, 21 characters in all; any shorter or longer
        // part leaves the serial incomplete.
        return part1.length() == 6 && part2.length() == 5 && part3.length() == 5 && part4.length() == 5;
    }

    private void submitSerial() {
        // For the parts abc123, 12345, 67890 and 11111 this builds abc123-12345-67890-11111, which
        // is sent as ABC123-12345-67890-11111; Locale.ENGLISH keeps the uppercasing independent of
        // the device language.
        StringBuilder sb = new StringBuilder().append(part1.getText()).append('-').append(part2.getText()).append('-').append(part3.getText()).append('-').append(part4.getText());
        registerSerial(sb.toString().toUpperCase(Locale.ENGLISH));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // State must be captured from the current views before buildLayout replaces them with new
        // ones.
        buildLayout(new EditTextState(okButton, new EditText[]{part1, part2, part3, part4}));
    }

    public void registerSerial(String serial) {
        GameDialogs.registerSerial(activity, this, serial);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateOkButton();
    }

    /**
     * Pairs with the registration in the constructor: the activity is told this dialog was
     * dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        activity.onDialogDismissed(this);
    }

    /**
     * Snapshot of the entry fields taken just before a rebuild: each field's saved instance state,
     * which field had focus and whether OK was enabled.
     */
    private class EditTextState {

        private final boolean okEnabled;
        /**
         * MIN_VALUE marks that no field had focus; it never equals an index, so restoreTexts then
         * requests focus on none.
         */
        private int focusedIndex = Integer.MIN_VALUE;
        private Parcelable[] savedTexts;

        EditTextState(TextView ok, EditText[] textViews) {
            this.okEnabled = ok.isEnabled();
            // With null or empty input savedTexts stays null, and a later restoreTexts throws. If
            // several fields report focus, the last one wins.
            if (textViews != null && textViews.length > 0) {
                savedTexts = new Parcelable[textViews.length];
                for (int i = 0; i < textViews.length; i++) {
                    EditText tv = textViews[i];
                    if (tv.isFocused()) {
                        focusedIndex = i;
                    }
                    savedTexts[i] = tv.onSaveInstanceState();
                }
            }
        }

        void applyOkEnabled(TextView ok) {
            ok.setEnabled(okEnabled);
        }

        void restoreTexts(EditText[] views) {
            // The saved and new arrays must be non-empty and the same length, because states are
            // restored by position: state i goes to views[i].
            if (savedTexts == null || savedTexts.length <= 0 || views == null || views.length <= 0 || savedTexts.length != views.length) {
                throw new IllegalStateException("Cant restore state for edit texts");
            }
            for (int i = 0; i < savedTexts.length; i++) {
                EditText tv = views[i];
                tv.onRestoreInstanceState(savedTexts[i]);
                if (focusedIndex == i) {
                    tv.requestFocus();
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("RotationState");
            sb.append("{isOkEnabled=").append(okEnabled);
            sb.append(", focusedIndex=").append(focusedIndex);
            sb.append(", texts=").append(Arrays.toString(savedTexts));
            sb.append('}');
            return sb.toString();
        }
    }
}
