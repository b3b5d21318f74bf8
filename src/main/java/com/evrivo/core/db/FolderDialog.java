/*
 * Builds and runs the dialog for creating a folder under a given path in a word list store. show
 * wires one FolderNameController as both the positive-button handler and the show listener. On
 * show, the controller loads the names already in that folder. A text watcher then keeps the
 * Create button disabled for empty or taken names, and the keyboard's done action presses that
 * button. Clicking Create re-checks the name and creates the folder, and shows a notice when the
 * brand allows it.
 */
package com.evrivo.core.db;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.ListViewUtils;
import com.torvibex.container.layout.Notifier;
import com.evrivo.branding.BrandSpecs;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FolderDialog {

    static View createContentView(Context ctx) {
        return LayoutInflater.from(ctx).inflate(R.layout.add_folder, null);
    }

    public static void show(Context context, WordListStore store, List<String> currentPath) {
        FolderPicker.FolderDialog dialog = new FolderPicker.FolderDialog(context);
        FolderNameController controller = new FolderNameController(store, currentPath);
        // Without this listener the folder is still created, but no notice is shown.
        if (BrandSpecs.getInstance().isFolderAddedNoticeEnabled()) {
            controller.setListener(new ContextFolderNotifier(context));
        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.create), controller);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), null);
        dialog.setCustomView(createContentView(context));
        dialog.setTitleText(context.getString(R.string.add_folder));
        // The controller must also be the show listener, since onShow loads the existing names and
        // attaches the watcher that the button state depends on.
        dialog.setOnShowListener(controller);
        dialog.show();
    }

    interface FolderAddedCallback {
        void onFolderAdded(String name);
    }

    static class ContextFolderNotifier implements FolderAddedCallback {

        /**
         * Weak so the pending notice does not keep the context alive; if the context has been
         * collected, the notice is skipped.
         */
        final WeakReference<Context> contextRef;

        ContextFolderNotifier(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onFolderAdded(String name) {
            final Context context = contextRef.get();
            if (context != null) {
                Notifier.show(context, context.getString(R.string.folder_added));
            }
        }
    }

    static class FolderNameController implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {

        private final WordListStore repository;
        private final List<String> currentPath;
        private final Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        };
        /**
         * Case-insensitive, so "Notes" counts as taken when "notes" exists. It is filled in onShow
         * and only ever added to.
         */
        private final Set<String> existingNames = new TreeSet<String>(comparator);
        /**
         * Read once into a local before use, so a concurrent change between the null check and the
         * call cannot cause a failure.
         */
        private volatile FolderAddedCallback listener;
        private TextWatcher watcher = null;

        public FolderNameController(WordListStore repository, List<String> currentPath) {
            this.repository = repository;
            this.currentPath = currentPath;
        }

        /**
         * Besides finding the field, applies getNoLimit() as its text colour whenever that value
         * is not -1, on every lookup.
         */
        static EditText findNameEditText(DialogInterface dialogInterface) {
            if (dialogInterface instanceof FolderPicker.FolderDialog) {
                View view = (((FolderPicker.FolderDialog) dialogInterface).findViewById(R.id.new_folder_name));
                if (view instanceof EditText) {
                    if (BrandSpecs.getInstance().getNoLimit() != -1) {
                        ((EditText) view).setTextColor(BrandSpecs.getInstance().getNoLimit());
                    }
                    return ((EditText) view);
                }
            }
            return null;
        }

        private void loadExistingNames() {
            // An empty cursor leaves moveToFirst false and isAfterLast true, so the loop is
            // skipped. Only Folder entries with a non-empty name are kept.
            Cursor cursor = repository.queryFolder(currentPath);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Entry entry = EntryFactory.fromCursor(cursor);
                    String name = entry.getLanguage();
                    if (entry.getType() == Entry.EntryType.Folder && !TextUtils.isEmpty(name)) {
                        existingNames.add(entry.getLanguage());
                    }
                    cursor.moveToNext();
                }
                Utils.closeQuietly(cursor);
            }
        }

        private void submitName(String name) {
            // Repeats the empty and duplicate checks before calling createFolder. The listener
            // hears only of a folder that the store reports as created.
            if (!TextUtils.isEmpty(name) && !existingNames.contains(name)) {
                final boolean res = repository.createFolder(name, currentPath);
                if (res) {
                    final FolderAddedCallback listener = this.listener;
                    if (listener != null) {
                        listener.onFolderAdded(name);
                    }
                }
            }
        }

        static String readName(DialogInterface dialogInterface) {
            final EditText etName = findNameEditText(dialogInterface);
            return etName != null ? etName.getText().toString() : null;
        }

        public FolderNameController setListener(FolderAddedCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Undoes what onShow attached, and clears watcher so a later call does not try to remove
         * it again.
         */
        public void detachEditor(DialogInterface dialog) {
            EditText etName = findNameEditText(dialog);
            if (etName != null) {
                etName.setOnEditorActionListener(null);
                if (watcher != null) {
                    etName.removeTextChangedListener(watcher);
                    watcher = null;
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            String name = readName(dialog);
            // A dialog without the name field yields null, and then nothing is created.
            if (name != null && repository != null && currentPath != null) {
                submitName(name);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            loadExistingNames();
            EditText etName = findNameEditText(dialog);
            FolderPicker.FolderDialog dial = dialog instanceof FolderPicker.FolderDialog ? ((FolderPicker.FolderDialog) dialog) : null;
            if (etName != null && dial != null) {
                etName.setOnEditorActionListener(new EditorActionHandler(dial));
                watcher = new NameTextWatcher(dial, existingNames);
                etName.addTextChangedListener(watcher);
                // Called once by hand so the button state matches the initial text before any
                // edit.
                watcher.afterTextChanged(etName.getText());
            }
        }
    }

    private static class NameTextWatcher implements TextWatcher {
        private final FolderPicker.FolderDialog dialog;
        private final Set<String> existingNames;

        NameTextWatcher(FolderPicker.FolderDialog dialog, Set<String> existingNames) {
            this.dialog = dialog;
            this.existingNames = existingNames;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Empty text, or text matching an existing name ignoring case, disables the positive
         * button; anything else enables it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            boolean enabled = s.length() > 0;
            if (enabled) {
                enabled = !existingNames.contains(s.toString());
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    private static class EditorActionHandler implements TextView.OnEditorActionListener {
        final FolderPicker.FolderDialog dialog;

        EditorActionHandler(FolderPicker.FolderDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (dialog != null) {
                // Done presses Create only if the button is enabled, but the action is consumed
                // either way. Other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View btnCreate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (btnCreate != null && btnCreate.isEnabled()) {
                        ListViewUtils.performClick(btnCreate);
                    }
                    result = true;
                }
            }
            return result;
        }
    }

}
