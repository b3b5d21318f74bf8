/*
 * Builds a vertical list of a product's catalogue items that exist on at least one storage volume:
 * a title per item, then a delete button and a move button for each volume that lacks the file.
 * The same rows serve either as a bare panel for a screen or inside a scrolled dialog. The actions
 * themselves are done by the caller's ItemSelector and ConfirmAction, and the list is rebuilt from
 * the file system after they report back. setBusy toggles the rows and the progress bar, and
 * showVolumeChooser is a separate picker over the same kind of volume list.
 */
package com.torvibex.container.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ListFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The bases of a product on the storage volumes: each can be deleted, or moved to another volume.
 * The actions answer null when the volumes changed, false when refused and true when done.
 */
public class ManageDialog extends Dialog {

    /**
     * Called by the delete buttons; only a Boolean.TRUE result rebuilds the list, so null or false
     * leave the rows as they were.
     */
    public interface ItemSelector {
        Boolean select(ManageDialog dialog, Product2 product, StorageVolumes.StorageVolume[] volumes, CatalogItem item);
    }

    /**
     * Called by the move buttons; the returned Boolean is ignored here, and the list is rebuilt
     * only when the implementation calls onComplete, whatever value it passes.
     */
    public interface ConfirmAction {
        Boolean confirm(ManageDialog dialog, Product2 product, StorageVolumes.StorageVolume[] from,
                        StorageVolumes.StorageVolume to, CatalogItem item, Utils.ResultCallback<Boolean, Void> onComplete);
    }

    private final Product2 product;
    /**
     * The reference is kept and read on every refresh, so its order sets the order of the move
     * buttons, and later changes to it show on the next rebuild.
     */
    private final LinkedList<StorageVolumes.StorageVolume> volumes;
    private final ItemSelector selector;
    private final ConfirmAction confirmAction;
    private final LinearLayout content;
    /**
     * Always the last child of content, hidden until setBusy(true).
     */
    private final ProgressBar progress;

    private ManageDialog(Activity activity, Product2 product, LinkedList<StorageVolumes.StorageVolume> volumes,
                         ItemSelector selector, ConfirmAction confirmAction) {
        super(activity, R.style.ContainerDialogTheme);
        this.product = product;
        this.volumes = volumes;
        this.selector = selector;
        this.confirmAction = confirmAction;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        // Fills content before either show variant takes it.
        refresh();
    }

    /** The panel of the product's bases, to place in a screen. */
    public static View show(ActionBarActivity activity, Product2 product, LinkedList<StorageVolumes.StorageVolume> volumes,
                            ItemSelector selector, ConfirmAction confirmAction) {
        // Only the rows are returned; the Dialog itself is never shown, but the button listeners
        // still hold it and pass it to the callbacks.
        return new ManageDialog(activity, product, volumes, selector, confirmAction).content;
    }

    /** The dialog of the product's bases; onDone runs when it closes. */
    public static ManageDialog show(Activity activity, Product2 product, LinkedList<StorageVolumes.StorageVolume> volumes,
                                    final Runnable onDone, ItemSelector selector, ConfirmAction confirmAction) {
        final ManageDialog dialog = new ManageDialog(activity, product, volumes, selector, confirmAction);
        // Wrapped in a ScrollView because one title and several buttons per item can outgrow the
        // screen.
        final ScrollView scroll = new ScrollView(activity);
        scroll.addView(dialog.content);
        dialog.setContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setTitle(product.getTitle());
        // Runs on any kind of close, whether cancel, back or dismiss(), and onDone may be null.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /** Asks for the volume to download the item to; the callback answers whether the choice stands. */
    public static void showVolumeChooser(Activity activity, CatalogItem item, final LinkedList<StorageVolumes.StorageVolume> volumes,
                                         final Utils.ResultCallback<StorageVolumes.StorageVolume, Boolean> callback) {
        // labels[i] describes volumes.get(i), so the clicked index maps straight back to its
        // volume; the callback's Boolean answer is not read.
        final String[] labels = new String[volumes.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = describe(volumes.get(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.download)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(volumes.get(which));
                    }
                })
                .show();
    }

    private static String describe(StorageVolumes.StorageVolume volume) {
        // The free space is read when the label is built, so it shows the state at the last
        // refresh rather than a live value.
        return volume.path + " (" + ListFormatter.formatSize(new File(volume.path).getUsableSpace()) + ")";
    }

    /** While busy the actions are blocked and a progress shows. */
    public void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Every child is toggled, titles and the progress bar included; visibility alone is what
        // shows or hides the progress.
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setEnabled(!busy);
        }
    }

    /** Lists every base of the product found on a volume, with its actions. */
    private void refresh() {
        // Clears the old rows and the progress bar so a rebuild does not duplicate them; the
        // progress bar is added back at the end.
        content.removeAllViews();
        for (final CatalogItem item : product.getAllItems()) {
            final List<StorageVolumes.StorageVolume> holders = new ArrayList<>();
            for (StorageVolumes.StorageVolume volume : volumes) {
                // An item whose file exists on no volume gets no rows at all.
                if (DownloadManager.getDictFile(item, volume).exists()) {
                    holders.add(volume);
                }
            }
            if (holders.isEmpty()) {
                continue;
            }
            // The listeners keep this snapshot of the holding volumes until the next refresh
            // replaces them.
            final StorageVolumes.StorageVolume[] from = holders.toArray(new StorageVolumes.StorageVolume[holders.size()]);
            final TextView title = new TextView(getContext());
            // Shows the catalogue size of the item, not the size measured on disk.
            title.setText(item.getFileName() + " (" + ListFormatter.formatSize(item.getSize()) + ")");
            content.addView(title);
            addButton(getContext().getString(R.string.manage_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Boolean.TRUE.equals accepts a null answer without an unboxing exception.
                    if (Boolean.TRUE.equals(selector.select(ManageDialog.this, product, from, item))) {
                        refresh();
                    }
                }
            });
            // Example: with volumes [A, B, C] and the file only on A, the rows are delete, move to
            // B and move to C, with from = [A].
            for (final StorageVolumes.StorageVolume target : volumes) {
                if (!holders.contains(target)) {
                    addButton(getContext().getString(R.string.manage_move_to, describe(target)), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmAction.confirm(ManageDialog.this, product, from, target, item,
                                    new Utils.ResultCallback<Boolean, Void>() {
                                        @Override
                                        public Void onResult(Boolean copied) {
                                            // Rebuilds whether or not the copy worked, since files
                                            // may have changed either way; it touches views, so
                                            // onComplete has to be called on the UI thread.
                                            refresh();
                                            return null;
                                        }
                                    });
                        }
                    });
                }
            }
        }
        // Added last so it sits below all the rows after every rebuild.
        content.addView(progress);
    }

    /**
     * Buttons are appended in call order, so each one lands right after its item's title.
     */
    private void addButton(String label, View.OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        content.addView(button);
    }
}
