/*
 * Shows a dialog for saving a word into a folder of a word list store. showFolderPicker adds the
 * word directly when rootFolder is 0. Otherwise it stacks a folder list and a new-folder editor in
 * one layout, wraps them in a themed FolderDialog with three buttons and registers the browser as
 * its show listener. FolderDialogController gets the dialog in onShow and takes over the buttons,
 * the back key and list clicks. It flips between the list and the editor by toggling which view
 * and which button is visible. Picking a folder row calls onSave, which adds the word unless that
 * folder already holds it.
 */
package com.evrivo.core.db;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.FontProvider;
import com.torvibex.container.Utils;
import com.torvibex.container.layout.FontLoader;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.layout.Notifier;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FolderPicker {
  private static ViewGroup.LayoutParams createFullSizeParams() {
    return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  public static void showFolderPicker(Context context, WordListStore store, WordItem item, int rootFolder) {
    if (item != null) {
      // A rootFolder of 0 skips the dialog and saves the word straight to the store.
      if (rootFolder == 0) {
        store.addWord(item);
      } else {
        FolderSelector folderList = new FolderListView(context, BrandSpecs.getInstance().getAddFolderOptions());
        FolderBrowserDialog browser = new FolderBrowserDialog(store, item, rootFolder);
        View selectionView = LayoutInflater.from(context).inflate(R.layout.select_folder, null);
        ViewGroup selectionFrame = (ViewGroup)selectionView.findViewById(R.id.selection_control_frame);
        // The selector becomes the first child of selection_control_frame, which is where
        // FolderDialogController.getSelector looks for it.
        selectionFrame.addView(folderList.asView(), createFullSizeParams());

        LinearLayout content = new LinearLayout(context);
        content.addView(selectionView, createFullSizeParams());
        content.addView(com.evrivo.core.db.FolderDialog.createContentView(context), createFullSizeParams());
        // The new-folder editor starts hidden until the controller switches to mode 1.
        content.getChildAt(1).setVisibility(View.GONE);

        String save = ResourceHelper.getLocalizedString("save");
        FolderDialog dialog = new FolderDialog(context);
        // Listeners are null here; FolderDialogController.onShow later replaces these click
        // handlers with its own.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), null);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, save, null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.create), null);
        dialog.setCustomView(content);
        // The dialog reaches the browser only through this show callback.
        dialog.setOnShowListener(browser);
        dialog.show();
      }
    }
  }

  /**
   * Dialog built on the dlg_themed layout, with a title, three buttons keyed by DialogInterface
   * button constants and one slot for a custom view.
   */
  public static class FolderDialog extends Dialog {
    private final View contentView;
    private final Context dialogContext;
    private TextView title;
    /**
     * Only BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE are mapped; getButton and setButton
     * expect one of these.
     */
    private Map<Integer, TextView> buttons;
    private final int[] buttonIds;

    FolderDialog(Context c) {
      super(c, R.style.ContainerDialogTheme);
      this.buttonIds = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
      this.dialogContext = c;
      this.contentView = LayoutInflater.from(c).inflate(R.layout.dlg_themed, null);
      bindViews(this.contentView);
    }

    private ViewGroup.LayoutParams createWrapParams() {
      return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void bindViews(View layout) {
      this.title = ((TextView)layout.findViewById(R.id.title));
      this.buttons = new HashMap(this.buttonIds.length);
      this.buttons.put(Integer.valueOf(DialogInterface.BUTTON_POSITIVE), (TextView)layout.findViewById(R.id.positive));
      this.buttons.put(DialogInterface.BUTTON_NEUTRAL, (TextView)layout.findViewById(R.id.neutral));
      this.buttons.put(DialogInterface.BUTTON_NEGATIVE, (TextView)layout.findViewById(R.id.negative));
    }

    public View getButton(int buttonId) {
      return (View)this.buttons.get(buttonId);
    }

    /**
     * Also makes the button visible; a button never set keeps the visibility given by the layout.
     */
    public void setButton(int buttonId, String text, DialogInterface.OnClickListener listener) {
      TextView view = this.buttons.get(buttonId);
      view.setText(text);
      view.setOnClickListener(new ButtonClickListener(buttonId, listener));
      view.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the slot first, so it only ever holds the latest view.
     */
    public void setCustomView(View view) {
      ViewGroup container = (ViewGroup)this.contentView.findViewById(R.id.custom_view_layout);
      container.removeAllViews();
      container.addView(view, createWrapParams());
    }

    public void setTitleText(String text) {
      this.title.setText(text);
    }

    /**
     * Searches the inflated layout directly, so lookups work before show() attaches it as the
     * content view.
     */
    @Override
    public View findViewById(int viewId) {
      return this.contentView.findViewById(viewId);
    }

    @Override
    public void setTitle(int titleId) {
      this.title.setText(titleId);
    }

    @Override
    public void show()
    {
      // The content view is attached only here; until then, findViewById above still reaches it
      // through contentView.
      setContentView(this.contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      super.show();
    }

    private class ButtonClickListener
      implements View.OnClickListener
    {
      private final int buttonId;
      private final DialogInterface.OnClickListener listener;

      ButtonClickListener(int buttonId, DialogInterface.OnClickListener listener)
      {
        this.buttonId = buttonId;
        this.listener = listener;
      }

      @Override
      public void onClick(View view)
      {
        // Runs the caller's listener first, then dismisses the dialog in every case, even when the
        // listener is null.
        if (this.listener != null)
          this.listener.onClick(FolderPicker.FolderDialog.this, this.buttonId);
        FolderPicker.FolderDialog.this.dismiss();
      }
    }
  }

  /**
   * List view of folders for a path that reports a click either as a root action (a SelectionMode)
   * or as a save into a folder.
   */
  public static  interface FolderSelector
  {
    public abstract void loadFolders(Context context, WordListStore store, String selectedName, List<String> path, boolean showArrows);

    public abstract void setSelectionListener(SelectionListener listener);

    public abstract View asView();

    public static enum SelectionMode
    {
      CREATE_FOLDER, SAVE_TO_CURRENT_LEVEL;
    }

    public static abstract interface SelectionListener
    {
      public abstract void onSelected(SelectionMode mode);

      /**
       * Returns whether the word was saved.
       */
      public abstract boolean onSave(List<String> path);
    }
  }

  private static class FolderListView extends ListView
    implements FolderPicker.FolderSelector
  {
    /**
     * Shown as the first rows; the map's insertion order decides which mode each of those row
     * positions stands for.
     */
    private final LinkedHashMap<FolderPicker.FolderSelector.SelectionMode, String> rootItems;

    FolderListView(Context context, LinkedHashMap<FolderPicker.FolderSelector.SelectionMode, String> rootItems) {
      super(context);
      this.rootItems = rootItems;
    }

    @Override
    public View asView() {
      return this;
    }

    /**
     * Builds the rows as the root labels followed by each non-empty folder name (read with
     * getLanguage) from the store's query of path, then selects selectedName if it is present. For
     * example, two root items and folders A and B give rows [r1, r2, A, B], with A at position 2.
     */
    @Override
    public void loadFolders(Context context, WordListStore store, String selectedName, List<String> path, boolean showArrows) {
      Cursor cursor = store.queryFolder(path);
      // This only sets the initial list capacity; the list still grows when there are several root
      // items.
      int count = 1;
      if (cursor != null)
        count += cursor.getCount();
      List<String> folders = new ArrayList<>(count);
      folders.addAll(this.rootItems.values());
      if (cursor != null) {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
          Entry entry = EntryFactory.fromCursor(cursor);
          String name = entry.getLanguage();
          if ((entry.getType() == Entry.EntryType.Folder) && (!TextUtils.isEmpty(name)))
            folders.add(entry.getLanguage());
          cursor.moveToNext();
        }
      }
      // Closed once the names are copied, since the adapter keeps only the strings.
      Utils.closeQuietly(cursor);
      // rootItems.size() tells the adapter how many leading rows to style as roots.
      FolderPicker.FolderAdapter adapter = new FolderPicker.FolderAdapter(context, folders, showArrows, this.rootItems.size());
      setAdapter(adapter);
      if (!TextUtils.isEmpty(selectedName)) {
        // getPosition returns -1 for an absent name, so the range check leaves the selection
        // unchanged.
        int position = adapter.getPosition(selectedName);
        if ((position >= 0) && (position < adapter.getCount()))
          setSelection(position);
      }
    }

    /**
     * A null listener clears the click handler. A row below the root count maps to the mode at the
     * same index in rootItems' key order. Any other row saves into a one-element path holding that
     * row's name; for example, row 2 of [r1, r2, A] yields the path [A].
     */
    @Override
    public void setSelectionListener(final FolderPicker.FolderSelector.SelectionListener listener) {
      AdapterView.OnItemClickListener l = null;
      if (listener != null)
        l = new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < FolderPicker.FolderListView.this.rootItems.size()) {
              // The keys are copied in insertion order, the same order in which the root labels
              // were added as rows.
              FolderPicker.FolderSelector.SelectionMode[] modes = FolderPicker.FolderListView.this.rootItems.keySet().toArray(new FolderPicker.FolderSelector.SelectionMode[FolderPicker.FolderListView.this.rootItems.size()]);
              listener.onSelected(modes[position]);
            }
            else {
              List<String> folder = new ArrayList<>(1);
              folder.add((String)FolderPicker.FolderListView.this.getItemAtPosition(position));
              listener.onSave(folder);
            }
          }
        };
      setOnItemClickListener(l);
    }
  }

  /**
   * Adapter over plain name strings that reuses ItemViewHolder rows and styles the first rootCount
   * rows as roots.
   */
  private static class FolderAdapter extends ArrayAdapter<String>
  {
    private final boolean showArrows;
    private final int rootCount;

    FolderAdapter(Context context, List<String> folders, boolean showArrows, int rootCount)
    {
      super(context, R.layout.list_item_history, R.id.folder_name, folders);
      this.showArrows = showArrows;
      this.rootCount = rootCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      Context context = getContext();
      View itemView = super.getView(position, convertView, parent);
      // The holder is cached in the row's tag, so a recycled view skips building the holder and
      // resizing its text.
      ItemViewHolder holder = (ItemViewHolder)itemView.getTag();
      if (holder == null) {
        holder = new ItemViewHolder(context, itemView);
        holder.updateTextSizes();
        itemView.setTag(holder);
      }
      boolean isRoot = position < this.rootCount;
      holder.textView.setVisibility(View.GONE);

      holder.folderNameView.setVisibility(View.VISIBLE);
      // Root rows get the root typeface with style 2; folder rows get style 0.
      FontProvider.TypefaceSetter.setTypefaceStyled(holder.folderNameView, FontLoader.getTypeface(context, false, isRoot), isRoot ? 2 : 0);

      holder.leftIconView.setVisibility(View.VISIBLE);
      holder.leftIconView.setImageResource(isRoot ? R.drawable.icn_gray_folder_root : R.drawable.icn_gray_folder);

      // An arrow shows only on folder rows, and only when showArrows is true; canCreateFolder
      // supplies that flag.
      if ((isRoot) || (!this.showArrows)) {
        holder.rightIconView.setVisibility(View.GONE);
      } else {
        holder.rightIconView.setVisibility(View.VISIBLE);
        holder.rightIconView.setImageResource(R.drawable.icn_gray_arrow_right);
      }

      return itemView;
    }
  }

  /**
   * Drives the folder dialog once it is shown. It keeps the selected path, the current mode and,
   * in mode 1, the folder name controller. It routes button, back key and list events into mode
   * switches or saves.
   */
  public static abstract class FolderDialogController
    implements DialogInterface.OnKeyListener, DialogInterface.OnShowListener, FolderPicker.FolderSelector.SelectionListener
  {
    final WordItem item;
    final WordListStore store;
    /**
     * Passed to loadFolders and to the folder name controller; it starts empty and nothing in this
     * class changes it.
     */
    List<String> selectedPath;
    int mode;
    /**
     * Non-null only in mode 1; setMode(0) detaches it and sets it back to null.
     */
    com.evrivo.core.db.FolderDialog.FolderNameController folderCallback;
    /**
     * Null until onShow, and the other methods dereference it, so they must not run before the
     * dialog is shown.
     */
    FolderPicker.FolderDialog dialog;

    FolderDialogController(WordListStore storeImpl, WordItem item) {
      this.store = storeImpl;
      this.item = item;
      this.selectedPath = new ArrayList(0);
    }

    /**
     * Back in the list closes the dialog; back in the editor returns to the list instead.
     */
    private void onBack() {
      if (this.mode == 0) {
        this.dialog.dismiss();
      }
      else if (this.mode == 1) {
        switchMode(0);
        return;
      }
    }

    /**
     * Acts only in the editor. The callback gets a positive click (-1 is BUTTON_POSITIVE), then
     * the entered name is passed to setMode so the reloaded list selects it.
     */
    private void onSaveClicked() {
      if (this.mode == 1) {
        if (this.folderCallback != null) {
          this.folderCallback.onClick(this.dialog, -1);
        }
        // The name is read before setMode(0) detaches the editor from the dialog.
        String name = com.evrivo.core.db.FolderDialog.FolderNameController.readName(this.dialog);
        setMode(0, name);
      }
    }

    /**
     * Wired to the neutral button, which only mode 0 shows; it opens the editor.
     */
    void onAddFolderClicked() {
      if (this.mode == 0) {
        switchMode(1);
      }
    }

    void switchMode(int mode) {
      setMode(mode, null);
    }

    // Mode 0 shows the folder list, mode 1 the new folder editor.
    void setMode(int mode, String folderName) {
      this.mode = mode;
      if (this.mode == 0) {
        this.dialog.setTitle(R.string.select_folder);
        // The keyboard is hidden using whichever view has focus, because the editor may have left
        // it open.
        View focusedView = this.dialog.getCurrentFocus();
        if (focusedView != null) {
          InputMethodManager imm = getInputMethodManager();
          imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        if (this.folderCallback != null) {
          this.folderCallback.detachEditor(this.dialog);
          this.folderCallback = null;
        }
        this.dialog.findViewById(R.id.select_folder).setVisibility(View.VISIBLE);
        this.dialog.findViewById(R.id.add_folder).setVisibility(View.GONE);

        // Mode 0 shows only the neutral button and mode 1 only the positive one, so each handler
        // can fire only in its own mode; the negative button stays as set.
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

        FolderPicker.FolderSelector selector = getSelector();
        // The list reloads on every switch to mode 0, so a folder just created in mode 1 appears
        // and, when folderName is given, is selected.
        selector.loadFolders(this.dialog.getContext(), this.store, folderName, this.selectedPath, canCreateFolder());

        this.dialog.findViewById(R.id.select_folder).requestFocus();
      } else if (this.mode == 1) {
        this.dialog.setTitle(R.string.add_folder);
        this.dialog.findViewById(R.id.select_folder).setVisibility(View.GONE);
        this.dialog.findViewById(R.id.add_folder).setVisibility(View.VISIBLE);

        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

        EditText nameEdit = com.evrivo.core.db.FolderDialog.FolderNameController.findNameEditText(this.dialog);
        // Cleared each time, so every editor session starts empty; the new controller works
        // against the same store and path.
        nameEdit.setText("");
        this.folderCallback = new com.evrivo.core.db.FolderDialog.FolderNameController(this.store, this.selectedPath);
        // Brand settings decide whether adding a folder posts a notification.
        if (BrandSpecs.getInstance().shouldNotifyFolderAdded()) {
          this.folderCallback.setListener(new com.evrivo.core.db.FolderDialog.ContextFolderNotifier(this.dialog.getContext()));
        }
        this.folderCallback.onShow(this.dialog);
        nameEdit.requestFocus();
        InputMethodManager imm = getInputMethodManager();
        // The field is focused first so the soft keyboard has a target.
        imm.showSoftInput(nameEdit, 0);
      }
    }

    /**
     * Adds the item to folderPath only if it is not already there, reports the result through
     * BrandSpecs and closes the dialog. A duplicate shows a notice, keeps the dialog open and
     * returns false.
     */
    @Override
    public boolean onSave(List<String> folderPath) {
      Context context = this.dialog.getContext();

      boolean result = false;

      if (!this.store.hasWordInFolder(this.item, folderPath)) {
        boolean addResult = this.store.addWordToFolder(this.item, folderPath);
        BrandSpecs.getInstance().notifyEntryAdded(context, addResult);
        this.dialog.dismiss();

        result = addResult;
      }
      else{
        Notifier.show(context, context.getString(R.string.folder_already_has_entry));
      }

      return result;
    }

    /**
     * Returns false here, so folder rows show no arrows.
     */
    boolean canCreateFolder() {
      return false;
    }

    InputMethodManager getInputMethodManager() {
      // "input_method" is Context.INPUT_METHOD_SERVICE.
      return (InputMethodManager)this.dialog.getContext().getSystemService("input_method");
    }

    FolderPicker.FolderSelector getSelector() {
      ViewGroup frame = (ViewGroup)this.dialog.findViewById(R.id.selection_control_frame);
      // Relies on the selector being the frame's first child, as showFolderPicker adds it.
      return (FolderPicker.FolderSelector)frame.getChildAt(0);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      boolean result = false;
      // Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN, so back is handled once per press
      // and consumed; other keys pass through.
      if ((keyCode == 4) && (event.getAction() == 0)) {
        onBack();
        result = true;
      }
      return result;
    }

    @Override
    public void onShow(DialogInterface dialog) {
      // Other dialog types are ignored and dialog stays null.
      if ((dialog instanceof FolderPicker.FolderDialog)) {
        this.dialog = ((FolderPicker.FolderDialog)dialog);
        // These replace the handlers from setButton, so the buttons no longer dismiss the dialog
        // by themselves. Only onBack in mode 0 or a successful onSave closes it.
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view) {
            FolderPicker.FolderDialogController.this.onBack();
          }
        });
        this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view) {
            FolderPicker.FolderDialogController.this.onAddFolderClicked();
          }
        });
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            FolderPicker.FolderDialogController.this.onSaveClicked();
          }
        });
        this.dialog.setOnKeyListener(this);
        FolderPicker.FolderSelector selector = getSelector();
        selector.setSelectionListener(this);
        // Starts in the list, which also loads folders for the empty starting path.
        switchMode(0);
      }
    }
  }
}
