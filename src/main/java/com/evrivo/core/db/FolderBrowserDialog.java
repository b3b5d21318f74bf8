/*
 * Drives the folder picker dialog so the user can walk down a folder tree of at most maxDepth
 * levels and file a word item at the chosen place. The inherited selectedPath holds the current
 * folder names. onSave appends a picked folder and then either descends or stores the item, while
 * the back key and the breadcrumb bar pop one level. Mode 0 shows the current level, and mode 1 is
 * entered when folder creation is chosen.
 */
package com.evrivo.core.db;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.Notifier;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the {@link com.evrivo.core.db.FolderPicker.FolderDialog} to let user
 * navigate through folder structure and pick the way he wants to place item into.
 */
public class FolderBrowserDialog extends FolderPicker.FolderDialogController {

    private final int maxDepth;

    public FolderBrowserDialog(WordListStore store, WordItem item, int maxDepth) {
        super(store, item);
        this.maxDepth = maxDepth;
    }

    /**
     * A duplicate only shows a notice and leaves the dialog open. Otherwise the finally block
     * dismisses the dialog whether the add succeeds, fails or throws IllegalStateException, and
     * the exception case yields false.
     */
    private boolean addEntry(final List<String> path) {
        boolean success;
        Context context = dialog.getContext();
        if (!store.hasWordInFolder(item, path)) {
            try {
                success = store.addWordToFolder(item, path);
                BrandSpecs.getInstance().notifyAddedToFolder(context, success);
            } catch (IllegalStateException ignore) {
                return false;
            } finally {
                dialog.dismiss();
            }
        } else {
            Notifier.show(context, context.getString(R.string.folder_already_has_entry));
            success = false;
        }
        return success;
    }

    /**
     * At the root nothing is popped, but the mode is still reset to 0 so the views are updated.
     */
    private void onBack() {
        int size = selectedPath.size();
        if (!selectedPath.isEmpty()) {
            selectedPath.remove(size - 1);
        }
        switchMode(0);
    }

    @Override
    protected void onAddFolderClicked() {
        if (mode == 0) {
            addEntry(selectedPath);
        }
    }

    @Override
    protected void setMode(int newMode, String mTagFolder) {
        super.setMode(newMode, mTagFolder);
        if (mode == 0) {
            // At the root only the title shows. Deeper down, the breadcrumb bar replaces it and
            // names the last folder in the path.
            dialog.findViewById(R.id.title_view).setVisibility(selectedPath.isEmpty() ? View.VISIBLE : View.GONE);
            dialog.findViewById(R.id.bread_crumbs_view).setVisibility(!selectedPath.isEmpty() ? View.VISIBLE : View.GONE);

            TextView view = (TextView) dialog.findViewById(R.id.bread_crumbs_text);
            view.setText(selectedPath.isEmpty() ? "" : selectedPath.get(selectedPath.size() - 1));
            view.setTextColor(LaunchApplication.getInstance().getResources().getColor(android.R.color.black));
        } else if (mode == 1) {
            dialog.findViewById(R.id.title_view).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.bread_crumbs_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSelected(FolderPicker.FolderSelector.SelectionMode selectionMode) {
        if (FolderPicker.FolderSelector.SelectionMode.CREATE_FOLDER.equals(selectionMode)) {
            switchMode(1);
        } else if (FolderPicker.FolderSelector.SelectionMode.SAVE_TO_CURRENT_LEVEL.equals(selectionMode)) {
            onAddFolderClicked();
        } else {
            throw new IllegalArgumentException("Cant handle action : " + selectionMode);
        }
    }

    @Override
    public boolean onSave(List<String> folderPath) {
        boolean result = false;
        ArrayList<String> path = new ArrayList<String>(selectedPath);
        if (!folderPath.isEmpty()) {
            path.add(folderPath.get(0));
        }

        if (!folderPath.isEmpty()) {
            if (path.size() < maxDepth) {
                selectedPath = path;
                switchMode(0);
            } else {
                result = addEntry(path);
            }
        }
        return result;
    }

    @Override
    protected boolean canCreateFolder() {
        // With maxDepth 3, creation is offered only while the path holds 0 or 1 names.
        return selectedPath.size() < (maxDepth - 1);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean b = false;
        // Only key-down is handled, so the matching key-up returns false. A back press in mode 0
        // below the root pops one level and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mode == 0 && !selectedPath.isEmpty()) {
                onBack();
                b = true;
            } else {
                b = super.onKey(dialog, keyCode, event);
            }
        }
        return b;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        // Tapping the breadcrumb bar acts like the back key below the root.
        this.dialog.findViewById(R.id.bread_crumbs_view_clickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });
    }
}
