/*
 * Base for dialogs whose settings travel as a Serializable DialogArgs and whose events reach
 * listeners through LocalBroadcastManager. show dismisses any dialog under the same tag, gives the
 * args a fresh request id and stores them in the fragment arguments. It then registers the
 * receiver for an action built from that id and adds the fragment. onCreate reads the args back,
 * and onCreateView lays out the title, the buttons and the subclass's content. Show, cancel,
 * button and dismiss events are each broadcast on the request's action, with ARG_LISTENER_TYPE
 * naming the event, and onDismiss unregisters the collected receivers.
 */
package com.torvibex.container.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.evrivo.branding.BrandSpecs;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommonDialogFragment extends DialogFragment
        implements DialogInterface.OnShowListener, View.OnClickListener {

    /**
     * A host activity that implements this interface gets each button press directly, before the
     * broadcast goes out.
     */
    public static interface ButtonListener {
        void onButton(DialogTag dialogType, int id, Bundle args);
    }

    /**
     * A button fills one of the three AlertDialog slots and is labelled by a string or, when
     * textResId is non-zero, by a resource.
     */
    public static class DialogButton implements Serializable {
        final int buttonId;
        final String text;
        final int textResId;

        private DialogButton(int id, String text) {
            super();
            buttonId = id;
            this.text = text;
            textResId = 0;
        }

        private DialogButton(int id, int textResId) {
            super();
            buttonId = id;
            text = null;
            this.textResId = textResId;
        }

        static DialogButton positive(int status) {
            return new DialogButton(AlertDialog.BUTTON_POSITIVE, status);
        }

        public static DialogButton positive(String text) {
            return new DialogButton(AlertDialog.BUTTON_POSITIVE, text);
        }

        static DialogButton negative(int status) {
            return new DialogButton(AlertDialog.BUTTON_NEGATIVE, status);
        }

        public static DialogButton negative(String text) {
            return new DialogButton(AlertDialog.BUTTON_NEGATIVE, text);
        }

        public static DialogButton neutral(int status) {
            return new DialogButton(AlertDialog.BUTTON_NEUTRAL, status);
        }

        public static DialogButton neutral(String text) {
            return new DialogButton(AlertDialog.BUTTON_NEUTRAL, text);
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only buttonId, so a button set holds at most one button per
            // slot. For example, setButtons(YES, OK) keeps only YES, because a HashSet keeps the
            // first of two equal elements.
            return this == o || (o instanceof DialogButton && buttonId == ((DialogButton) o).buttonId);
        }

        @Override
        public int hashCode() {
            return buttonId;
        }

        public static final DialogButton YES = positive(R.string.yes);
        public static final DialogButton NO = negative(R.string.no);
        public static final DialogButton OK =  positive(R.string.ok);
        public static final DialogButton CANCEL =  negative(R.string.cancel);

    }

    public static class DialogArgs implements Serializable {
        /**
         * Null until show assigns a value; toBundle refuses to run without it.
         */
        private Integer requestId;
        private String title;
        private int titleResId;
        /**
         * Values below 2 make the buttons single-line; 2 or more fix the button height at that
         * many lines.
         */
        private int maxLines = 1;
        private boolean cancelable = true;
        private boolean dismissOnClick = true;
        private Set<DialogButton> buttons = Collections.emptySet();

        /**
         * Private, so only show can assign the request id.
         */
        private <T extends DialogArgs> T setRequestId(int id) {
            this.requestId = id;
            return (T) this;
        }

        final int hashOf(Object o) {
            return (o != null) ? o.hashCode() : 0;
        }

        public <T extends DialogArgs> T setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return (T) this;
        }

        public <T extends DialogArgs> T setButtons(DialogButton... buttons) {
          // Null gives no buttons. Otherwise the buttons are copied into an unmodifiable set, and
          // any buttons that share a slot are merged.
          this.buttons = buttons == null ? Collections.<DialogButton>emptySet() :
                  Collections.unmodifiableSet(new HashSet<>(Arrays.asList(buttons)));
            return (T) this;
        }

        public <T extends DialogArgs> T setTitleResId(int titleResId) {
            // The title and the title resource id exclude each other; each setter clears the other
            // field.
            this.titleResId = titleResId;
            this.title = null;
            return (T) this;
        }

        public <T extends DialogArgs> T setTitle(String title) {
            this.title = title;
            this.titleResId = 0;
            return (T) this;
        }

        public <T extends DialogArgs> T setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return (T) this;
        }

        public <T extends DialogArgs> T setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return (T) this;
        }

        /**
         * Only the title feeds the base hash; subclasses add their own fields.
         */
        int computeHash() {
            return hashOf(title);
        }

        Bundle toBundle() {
            if (requestId == null) {
                throw new IllegalStateException("You should set Args.id");
            }
            Bundle b = new Bundle();
            // The args object itself is stored, and onCreate reads it back under the same key.
            b.putSerializable(ARG_DIALOG_ARGS, this);
            return b;
        }
    }

    private static final String ARG_DIALOG_ARGS = String.valueOf(CommonDialogFragment.class) + ".dialog_args";
    public static final String ARG_LISTENER_TYPE = String.valueOf(CommonDialogFragment.class) + ".listener_type";
    public static final String ACTION_CANCEL = String.valueOf(CommonDialogFragment.class) + ".oncancel";
    public static final String ACTION_SHOW = String.valueOf(CommonDialogFragment.class) + ".onshow";
    public static final String ACTION_DISMISS = String.valueOf(CommonDialogFragment.class) + ".ondismiss";
    public static final String ACTION_BUTTONS = String.valueOf(CommonDialogFragment.class) + ".buttons";
    public static final String EXTRA_SENDER_ARGS = String.valueOf(CommonDialogFragment.class) + ".sender_args";
    public static final String EXTRA_BUTTON_TYPE = String.valueOf(CommonDialogFragment.class) + ".button_type";

    protected DialogArgs args;

    /**
     * Unlike the keys above, getName gives the bare class name with no prefix.
     */
    private static final String BASE_NAME = CommonDialogFragment.class.getName();
    /**
     * Shared by every dialog in the process; each show takes the next value, starting at 1.
     */
    private static final AtomicInteger REQUEST_COUNTER = new AtomicInteger();
    /**
     * Weak keys let the set hold receivers without keeping them alive; each receiver still in the
     * set is unregistered in onDismiss.
     */
    private final Set<BroadcastReceiver> receivers = Collections.newSetFromMap(new WeakHashMap<BroadcastReceiver, Boolean>());

    public static CommonDialogFragment findFragment(FragmentActivity activity, DialogTag type) {
        // UNKNOWN dialogs are tagged with a hash instead, so there is no tag to look up.
        if (DialogTag.UNKNOWN == type) {
            return null;
        } else {
            return (CommonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.toString());
        }
    }

    private String getFragmentTag(DialogArgs args, DialogTag type) {
        if (DialogTag.UNKNOWN.equals(type)) {
            // A dialog without a DialogTag is tagged with the decimal string of its args hash; any
            // other dialog is tagged with its enum name.
            return String.valueOf(args.computeHash());
        } else {
            return type.toString();
        }
    }

    private void setupButtons(LinearLayout view) {
        if (args.buttons.size() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            final SparseArray<TextView> buttonViews = findButtons(view);
            for (DialogButton button : args.buttons) {
                final TextView buttonView = buttonViews.get(button.buttonId);
                if (button.textResId != 0) {
                    buttonView.setText(button.textResId);
                } else {
                    buttonView.setText(button.text);
                }
                buttonView.setVisibility(View.VISIBLE);
                buttonView.setOnClickListener(this);
                // For example, maxLines of 1, 0 or a negative value gives a single line, while 3
                // gives exactly three lines.
                if (args.maxLines < 2) {
                    buttonView.setSingleLine();
                } else {
                    buttonView.setLines(args.maxLines);
                }
                // a lone positive button takes the whole row
                if (args.buttons.size() == 1 && button.buttonId == AlertDialog.BUTTON_POSITIVE) {
                    ((LinearLayout.LayoutParams) buttonView.getLayoutParams()).weight = 1;
                }
                // Removing each used slot leaves only the unused ones in the map, and the next
                // loop hides those.
                buttonViews.remove(button.buttonId);
            }
            for (int i = 0; i < buttonViews.size(); i++) {
                buttonViews.valueAt(i).setVisibility(View.GONE);
            }
        }
    }

    protected void setupTitle(TextView view) {
        // The title is hidden when neither a title nor a title resource is set, and brand styling
        // is applied only to a title that is shown.
        if (args.title == null && args.titleResId == 0) {
            view.setVisibility(View.GONE);
        } else {
            if (args.titleResId != 0) {
                view.setText(args.titleResId);
            } else {
                view.setText(args.title);
            }
            view.setVisibility(View.VISIBLE);
            BrandSpecs.getInstance().styleDialogTitle(view);
        }
    }

    private void applyArgs(DialogArgs args) {
        this.args = args;
        // The arguments must be set before the fragment is added, which show ensures by calling
        // this first.
        setArguments(args.toBundle());
    }

    /**
     * Registers the receiver with a dialog already shown under this tag and reports whether one
     * was found; UNKNOWN always gives false.
     */
    public static boolean attachIfShowing(FragmentActivity activity, DialogTag type, BroadcastReceiver receiver) {
        CommonDialogFragment dialog = findFragment(activity, type);
        if (dialog != null) {
            dialog.registerReceiver(activity, receiver);
            return true;
        } else {
            return false;
        }
    }

    private DialogTag getDialogTag() {
        DialogTag type;
        try {
            final String tag = getTag();
            // Dialogs tagged with a hash fail valueOf and are reported as UNKNOWN.
            type = DialogTag.valueOf(tag);
        } catch (IllegalArgumentException ignored) {
            type = DialogTag.UNKNOWN;
        }
        return type;
    }

    private SparseArray<TextView> findButtons(LinearLayout view) {
        final SparseArray<TextView> buttons = new SparseArray<>(3);
        buttons.put(AlertDialog.BUTTON_POSITIVE, (TextView) view.findViewById(R.id.common_dialog_btn_positive));
        buttons.put(AlertDialog.BUTTON_NEGATIVE, (TextView) view.findViewById(R.id.common_dialog_btn_negative));
        buttons.put(AlertDialog.BUTTON_NEUTRAL, (TextView) view.findViewById(R.id.common_dialog_btn_neutral));
        return buttons;
    }

    /**
     * All intents of one request share an action, so receivers tell the events apart by this
     * extra, which here holds one of the ACTION_ constants or ON_ITEM_ACTION.
     */
    public static String getListenerType(Intent intent) {
        return intent.getStringExtra(ARG_LISTENER_TYPE);
    }

    private void dismissExisting(FragmentActivity activity, DialogTag type) {
        final CommonDialogFragment dlg = findFragment(activity, type);
        // An earlier dialog under the same DialogTag is dismissed so that the new one replaces it.
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    // Broadcast action shared by one dialog request and its receivers.
    private static String actionForRequest(int id) {
        // Request id 7 gives "com.torvibex.container.dialogs.CommonDialogFragment7".
        return BASE_NAME + id;
    }

    /**
     * The subclass hook runs first, then the activity callback with the dialog's tag and
     * arguments, then the broadcast carrying the button's AlertDialog constant.
     */
    private void handleButton(int which) {
        onButtonPressed(which);
        if (getActivity() instanceof ButtonListener) {
            ((ButtonListener) getActivity()).onButton(getDialogTag(), which, getArguments());
        }
        broadcast(buildActionIntent(ACTION_BUTTONS).putExtra(EXTRA_BUTTON_TYPE, which));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.common_dialog_fragment, container, false);
        setupButtons((LinearLayout) view.findViewById(R.id.cmn_dlg_btns_lnr_lt));
        setupTitle((TextView) view.findViewById(R.id.common_dialog_title));
        FrameLayout contentFrame = (FrameLayout) view.findViewById(R.id.content_frame);
        // The subclass builds its content inside the frame; a null result leaves the frame empty.
        View contentView = createContentView(inflater, contentFrame, savedInstanceState);
        if (contentView != null) {
            contentFrame.addView(contentView);
        }
        return view;
    }

    public <T extends CommonDialogFragment> T show(FragmentActivity activity, DialogArgs args, BroadcastReceiver receiver) {
        return show(activity, args, DialogTag.UNKNOWN, receiver);
    }

    public <T extends CommonDialogFragment> T show(FragmentActivity activity, DialogArgs args, DialogTag type, BroadcastReceiver receiver) {
        dismissExisting(activity, type);
        // The id must be set before applyArgs, whose toBundle throws without it, and before
        // registerReceiver, which builds the action from it. For example, the third show in a
        // process gets id 3 and so the action BASE_NAME followed by 3.
        args.setRequestId(REQUEST_COUNTER.incrementAndGet());
        applyArgs(args);
        registerReceiver(activity, receiver);
        // Calls the superclass show directly, because this class's two-argument show throws.
        super.show(activity.getSupportFragmentManager(), getFragmentTag(args, type));
        return (T) this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The args come back from the fragment arguments, so they are available again after the
        // system recreates the fragment.
        args = (DialogArgs) getArguments().getSerializable(ARG_DIALOG_ARGS);
        setCancelable(args.cancelable);
        // The window title is removed and the layout's own title view is used instead; the theme
        // comes from getThemeResId, which subclasses can override.
        setStyle(DialogFragment.STYLE_NO_TITLE, getThemeResId());
    }

    public void registerReceiver(FragmentActivity activity, BroadcastReceiver receiver) {
        if (receiver != null) {
            // args must already be set, because the filter uses its request id, so receivers hear
            // only the intents of this dialog's request.
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(actionForRequest(args.requestId)));
            this.receivers.add(receiver);
        }
    }

    @Override
    @Deprecated
    public void show(FragmentManager manager, String tag) {
        // Blocked so that every dialog is shown through the show overloads above, which set the
        // args and the request id first.
        throw new UnsupportedOperationException("show(FragmentManager, String) is not supported in CommonDialogFragment");
    }

    protected int getThemeResId() {
        return R.style.ContainerDialogTheme;
    }

    void dismissIfNeeded() {
        // With dismissOnClick set to false, the dialog stays open after a button or list item is
        // pressed.
        if (args.dismissOnClick) {
            dismiss();
        }
    }

    protected Intent buildActionIntent(String action) {
        // Each event intent carries the request's action, the event name and the dialog's argument
        // Bundle, so a receiver can read the sender's args.
        return new Intent()
                .setAction(actionForRequest(args.requestId))
                .putExtra(ARG_LISTENER_TYPE, action)
                .putExtra(EXTRA_SENDER_ARGS, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside the dialog do not cancel it, but the back key still does when
        // args.cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        return dialog;
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedState);

    protected void broadcast(Intent intent) {
        // Needs an attached activity, because getActivity supplies the context.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * No-op hook that subclasses can override to react to a button before the listeners are told.
     */
    protected void onButtonPressed(int which) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel is reported on its own; the dismiss event follows later through onDismiss.
        broadcast(buildActionIntent(ACTION_CANCEL));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_dialog_btn_negative:
                handleButton(AlertDialog.BUTTON_NEGATIVE);
                break;
            case R.id.common_dialog_btn_positive:
                handleButton(AlertDialog.BUTTON_POSITIVE);
                break;
            case R.id.common_dialog_btn_neutral:
                handleButton(AlertDialog.BUTTON_NEUTRAL);
                break;
            default:
                break;
        }
        // after the broadcast: the dismissal unregisters the receivers, which then miss it
        dismissIfNeeded();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss broadcast goes out before the receivers are unregistered, so they still
        // receive it.
        broadcast(buildActionIntent(ACTION_DISMISS));
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Sent when the dialog window appears, through the listener set in onCreateDialog.
        broadcast(buildActionIntent(ACTION_SHOW));
    }

}
