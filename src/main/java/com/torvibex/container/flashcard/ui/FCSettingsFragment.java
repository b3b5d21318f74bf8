/*
 * Lists the cards of the current flashcard box in a sortable list, lets the user mark cards as
 * selected or delete them, and reloads when the box changes elsewhere. onCreate takes the box from
 * the application session and registers a box-changed receiver. onCreateView builds the list,
 * requires the host activity to implement both OnCardSelectedListener and SettingsHost, and picks
 * contextual multi-choice or a floating context menu by API level. The sort radio group decides
 * which comparator sortedCards uses, and each reload rebuilds the cards list from the box. The
 * select-all menu item's icon and title follow how many cards are selected, and the box is saved
 * on pause and after each deletion.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.container.flashcard.FlashCardNotifier;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.ui.adapter.CardListAdapter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FCSettingsFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * NORMAL keeps the sort buttons enabled; ACTIONB_CONTEXTUAL_SELECTION disables them while the
     * contextual action bar is open (see setViewMode).
     */
    public enum ViewMode {NORMAL, ACTIONB_CONTEXTUAL_SELECTION}

    /**
     * Serves both the list's row clicks and the adapter's card clicks: a card click hands the card
     * to the host activity, and a row click toggles the card's selection.
     */
    protected class ItemClickListener implements AdapterView.OnItemClickListener, CardListAdapter.CardClickListener {
        @Override
        public void onCardClick(Integer cardPosition, View view) {
            if (cardListener != null) {
                // cardPosition indexes the sorted cards list, so it must match the order of the
                // list the adapter was built from.
                cardListener.onCardSelected(cards.get(cardPosition));
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Flips the flag on the card object itself, redraws only that row, then shows "Select
            // all" unless every card in the box is now selected.
            cards.get(position).toggleSelected();
            adapter.refreshItem(position, listView);
            updateSelectAllItem(selectAllItem, flashCardBox.getCards().size() != flashCardBox.getSelectedCount());
        }
    }

    /**
     * One instance is shared by the list view and by every adapter that updateAdapter creates.
     */
    private final ItemClickListener itemClickListener = new ItemClickListener();

    /**
     * Rating-comparator from branding.
     */
    private final Comparator<? super Flashcard> scoreComparator = BrandSpecs.getInstance().getFlashcardComparator();

    /**
     * Alphabetical comparator.
     */
    private final Comparator<? super Flashcard> alphabeticComparator = new Comparator<Flashcard>() {
        // The word comparator is read from flashCardBox on each comparison, so sorting follows the
        // box currently held after a reload.
        private int compareAlphabetic(Flashcard o1, Flashcard o2) {
            return flashCardBox.getWordComparator().compareWords(o1.getWord(), o2.getWord());
        }

        @Override
        public int compare(Flashcard object1, Flashcard object2) {
            return compareAlphabetic(object1, object2);
        }
    };

    /**
     * Replaced in onCreate and on each box-changed broadcast; sorting, the select-all state and
     * saving all read it.
     */
    private FlashCardBox flashCardBox;

    /**
     * Sorted copy of the box's cards; its positions are the adapter's row positions.
     */
    private List<Flashcard> cards;

    private ViewMode viewMode;

    private RadioGroup sortGroup;

    private SettingsHost host;

    @TargetApi(11)
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Returns true for an empty list, since no card is found unselected.
     */
    private boolean allChecked(final List<Flashcard> list) {
        for (Flashcard card : list) {
            if (!(card.isSelected())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates instance of fragment with given bundle with arguments.
     *
     * @param args Treats as arguments for fragment. If bundle is null then defaults will be used.
     * @return new instance of fragment.
     */
    public static FCSettingsFragment newInstance(Bundle args) {
        final FCSettingsFragment fragment = new FCSettingsFragment();
        // With null args nothing is set, so SettingsArgs falls back to its defaults when the view
        // is created.
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Shows info dialog using target fragment
     */
    private static void showInfoDialog(final Fragment target) {
        final String infoTitle = target.getString(R.string.flashcard_dialog_what_to_do);
        // The brand's info text marks line breaks as %breakline%; each is turned into a newline
        // before the dialog is shown.
        final String infoText = ResourceHelper.getString(BrandSpecs.getInstance().getFlashcardSettingsInfoRes()).replaceAll("%breakline%", "\n");
        DialogFactory.showTitledTypedDialog(target.getActivity(), infoTitle, infoText, DialogTag.FLASHCARD_SETTINGS_INFO_DIALOG);
    }

    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is null whenever no
     * contextual bar is open.
     */
    private ActionMode actionMode;

    private ListView listView;

    private CardListAdapter adapter;

    private SettingsArgs settingsArgs;

    private BroadcastReceiver refreshReceiver;

    private OnCardSelectedListener cardListener;

    private View rootView;

    /**
     * Only assigned when onCreateOptionsMenu inflates the menu; otherwise it stays null and
     * updateSelectAllItem ignores it.
     */
    private MenuItem selectAllItem;

    @Override
    public void onResume() {
        super.onResume();
    	if (selectAllItem != null){
            // True when at least one card is unselected, which shows "Select all"; with 5 cards
            // all selected it is false and "Clear selection" is shown.
            boolean unselect = flashCardBox.getCards().size() != flashCardBox.getSelectedCount();
            updateSelectAllItem(this.selectAllItem, unselect);
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps selection changes made through the list or the menu.
        saveBox();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered in onCreate; clearing the field keeps it from being
        // unregistered twice.
        if (refreshReceiver != null) {
            getActivity().unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because sortedCards and the select-all logic read the box.
        flashCardBox = LaunchApplication.getInstance().getOrCreateSession().saveState();
        // Reloads the box and the list whenever the box changes elsewhere.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                flashCardBox = LaunchApplication.getInstance().getOrCreateSession().saveState();
                reloadCards();
            }
        };
        // The box's broadcast stays inside the app (a flag Android 13 and later ask for).
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(refreshReceiver, new IntentFilter(FlashCardNotifier.ACTION_BOX_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, new IntentFilter(FlashCardNotifier.ACTION_BOX_CHANGED));
        }
    }

    /**
     * Extracts arguments from bundle indicating whether fragment inflates its action bar menu.
     */
    public static class SettingsArgs {
        /**
         * Defaults apply when a key is absent: the menu is inflated and the initial box id is -1.
         */
        boolean inflateActionBar = true;
        private long initialBoxId = -1;

        private SettingsArgs(Bundle args) {
            if (args != null) {
                if (args.containsKey("INFLATE_ACTION_BAR")) {
                    inflateActionBar = args.getBoolean("INFLATE_ACTION_BAR");
                }
                if (args.containsKey("INITIAL_FLASHCARD_BOX_ID")) {
                    initialBoxId = args.getLong("INITIAL_FLASHCARD_BOX_ID", -1);
                }
            }
        }

        public SettingsArgs(){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are parsed here, so settingsArgs is null until the view exists;
        // onCreateOptionsMenu relies on it.
        settingsArgs = new SettingsArgs(getArguments());
        if (settingsArgs.inflateActionBar) {
            setHasOptionsMenu(true);
        }

        rootView =  inflater.inflate(R.layout.mflashcard_settings_view, null);
        
        sortGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_sort);
        // Any later change of the checked sort button re-sorts and rebuilds the list through
        // onCheckedChanged.
        sortGroup.setOnCheckedChangeListener(this);
        
        listView = (ListView) rootView.findViewById(R.id.list);

        // Both checks run each time the view is created; a host missing either interface fails
        // with IllegalArgumentException.
        if (!(getActivity() instanceof OnCardSelectedListener)) {
            throw new IllegalArgumentException("Parent activity of " + this.getClass().getCanonicalName() + " must implements " + OnCardSelectedListener.class.getCanonicalName());
        }
        cardListener = (OnCardSelectedListener) getActivity();

        if (!(getActivity() instanceof SettingsHost)) {
            throw new IllegalArgumentException("Parent activity of " + this.getClass().getCanonicalName() + " must implements " + SettingsHost.class.getCanonicalName());
        }
        host = (SettingsHost) getActivity();
        // The first order follows whichever sort button the layout has checked.
        cards = sortedCards();
        updateAdapter(cards);
        // Modal multi-choice with a contextual action bar needs API 11 or later. Older releases
        // use single choice, and deletion goes through the floating context menu handled in
        // onContextItemSelected(MenuItem).
        if(supportsActionMode()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(new ActionModeCallback());
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            registerForContextMenu(listView);
        }

        listView.setOnItemClickListener(itemClickListener);
        // The row count is exposed as the list's content description, e.g. "12" for twelve cards.
        listView.setContentDescription(String.valueOf(adapter.getCount()));
        adapter.setCardClickListener(itemClickListener);
        applyListStyle();
        return rootView;
    }

    /**
     * Sort buttons are enabled only in NORMAL mode, so the order cannot change while rows are
     * checked in the contextual bar; the host is told of every change.
     */
    private void setViewMode(final ViewMode mode) {
        this.viewMode = mode;
        for (int i=0; i<  sortGroup.getChildCount(); i++) {
            sortGroup.getChildAt(i).setEnabled(mode.equals(ViewMode.NORMAL));
        }
        host.onViewModeChanged(viewMode);
    }

    /**
     * A new adapter is created on each call, so any row state held by the old one is dropped; the
     * click listener is attached again.
     */
    private void updateAdapter(final List<Flashcard> list) {
        adapter = new CardListAdapter(getActivity(), list);
        adapter.setCardClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    private static boolean supportsActionMode() {
        // HONEYCOMB is API 11, the level that added modal multi-choice lists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private void applyListStyle() {
        final ThemeSelector selector = BrandSpecs.getInstance().getDefaultTheme();
        // Without a brand default theme the layout's own backgrounds are kept.
        if (selector == null) {
            return;
        }
        selector.applyBackground(true, rootView)
                .applyBackground(true, listView);
    }

    private List<Flashcard> sortedCards() {
        // Copies the box's set into a list so sorting leaves the box untouched; the set is
        // re-sorted on every call.
        final List<Flashcard> sorted = new ArrayList<Flashcard>(flashCardBox.getCards());
        // Score order is used only when rb_score_sort is checked; any other id, including -1 when
        // nothing is checked, gives alphabetical order.
        if (sortGroup.getCheckedRadioButtonId() == R.id.rb_score_sort) {
            Collections.sort(sorted, scoreComparator);
        } else {
            Collections.sort(sorted, alphabeticComparator);
        }
        return sorted;
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Re-sorts, closes any open contextual bar so no stale rows stay checked, then rebuilds
        // the adapter.
        cards = sortedCards();
        finishActionMode();
        updateAdapter(cards);
    }

    /**
     * Intetrface that define methods in parent activity.
     */
    public interface OnCardSelectedListener {
        /**
         * Shows given card to user.
         *
         * @param card given card.
         */
        void onCardSelected(Flashcard card);
    }

    /**
     * Intereface that define methods in parent activity.
     */
    public interface SettingsHost {
        /**
         * Shows empty flashcards screen.
         */
        void showEmptyScreen();

        /**
         * Notifies that view mode was changed
         */
        void onViewModeChanged(ViewMode viewMode);
    }

    /**
     * Multichoice mode for android 3.0 and later
     */
    @TargetApi(11)
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * Kept from onCreateActionMode so onItemCheckedStateChanged can reach the select-all item;
         * null before that.
         */
        private Menu menu;

        @TargetApi(11)
        private void showCheckedCount(final ActionMode mode, final int checkedItemCount){
        	final String delete = getString(R.string.flashcard_ab_delete);

            // Shows the delete label and count, e.g. three checked rows give "<label>: 3".
            mode.setTitle(delete + ": " + String.valueOf(checkedItemCount));
        }

        private void deleteSelected() {
            final FlashCardBox box = flashCardBox;
            // The list's checked row ids are mapped by the adapter to card ids; after saving,
            // reloadCards may switch to the empty screen.
            box.deleteCards(adapter.getCardIds(listView.getCheckedItemIds()));
            box.save();
            reloadCards();
        }

        @TargetApi(11)
		@Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // Deletion happens only inside the Runnable handed to the brand's
                    // confirmation; if it is never run, nothing is deleted.
                    BrandSpecs.getInstance().confirmDeletion(getActivity(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    deleteSelected();
                                    mode.finish();
                                    // reloadCards keeps the same adapter, so its cards now reflect
                                    // the box after deletion; the options-menu select-all item is
                                    // updated to match.
                                    CardListAdapter adapter = (CardListAdapter) listView.getAdapter();
                                    boolean unselect = !allChecked(adapter.getCards());
                                    updateSelectAllItem(selectAllItem, unselect);
                                }
                            });
                    break;
                case R.id.select_all:
                    // Acts as a toggle: when every row is checked the bar is closed, otherwise
                    // each unchecked row is checked, each firing onItemCheckedStateChanged.
                    if (listView.getCount() == listView.getCheckedItemCount()) {
                        mode.finish();
                    } else {
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (!listView.isItemChecked(i)) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
            }
            // Reports every item as handled, including ids not matched above.
            return true;
        }

        @TargetApi(11)
		@Override
        public boolean onCreateActionMode(ActionMode mode, Menu inflatedMenu) {
            // Stored so finishActionMode and dismissActionMode can close this bar later.
            actionMode = mode;
            menu = inflatedMenu;
            FCSettingsFragment.this.getActivity().getMenuInflater().inflate(R.menu.flashcard_settings_contextual_action_bar, inflatedMenu);
            final int itemsCount = listView.getCheckedItemCount();
            showCheckedCount(mode, itemsCount);
            adapter.setViewMode(ViewMode.ACTIONB_CONTEXTUAL_SELECTION);
            MenuItem selectAllItem = inflatedMenu.findItem(R.id.select_all);
            // Despite the name, true means some row is unchecked, so "Select all" is shown; e.g.
            // 10 rows with 1 checked gives true.
            boolean allChecked = listView.getCount() != itemsCount;
            updateSelectAllItem(selectAllItem, allChecked);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets both the adapter and the fragment to NORMAL, which re-enables the sort
            // buttons, then redraws the rows.
            actionMode = null;
            adapter.setViewMode(ViewMode.NORMAL);
            setViewMode(ViewMode.NORMAL);
            adapter.notifyDataSetChanged();
        }

        @TargetApi(11)
		@Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            final int checkedItemCount = listView.getCheckedItemCount();
            showCheckedCount(mode, checkedItemCount);
            if (menu != null) {
            	MenuItem selectAllItem = menu.findItem(R.id.select_all);
            	boolean allChecked = listView.getCount() != checkedItemCount;
                updateSelectAllItem(selectAllItem, allChecked);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adapter.setViewMode(ViewMode.ACTIONB_CONTEXTUAL_SELECTION);
            // The fragment's mode, sort buttons and host notification change here rather than in
            // onCreateActionMode.
            setViewMode(ViewMode.ACTIONB_CONTEXTUAL_SELECTION);
            adapter.notifyDataSetChanged();
            return true;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is built only when the drawer allows it and the arguments ask for it; otherwise
        // selectAllItem keeps its earlier value.
        if (MainNavDrawerActivity.isDrawerFree(getActivity()) && settingsArgs.inflateActionBar) {
            inflater.inflate(BrandSpecs.getInstance().getFlashcardMenuRes(getActivity()), menu);
            selectAllItem = menu.findItem(R.id.select_all);
            updateSelectAllItem(selectAllItem, flashCardBox.getCards().size() != flashCardBox.getSelectedCount());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            final Set<Flashcard> set = flashCardBox.getCards();
            // Decides from the box, not the list: e.g. 4 of 6 selected gives false, so all 6
            // become selected.
            final boolean allSelected = flashCardBox.getSelectedCount() == set.size();
            final boolean valueToSet = !allSelected;

            for (Flashcard card : set) {
                card.setSelected(valueToSet);
            }
            // After selecting all the item offers "Clear selection"; after clearing it offers
            // "Select all".
            updateSelectAllItem(item, !(valueToSet));
            adapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.info){
            FCSettingsFragment.showInfoDialog(this);
        }
        // Returns true for any item, including ones not matched above.
        return true;
    }
    
    /**
     * @param isSelectAll if <code>true</code> -- icon with title "Select all" will be set
     * otherwise will be set icon with title "Uncheck all"
     */
    public static void updateSelectAllItem(MenuItem menuItem, boolean isSelectAll) {
        // A null item, as when the menu was never inflated, is ignored.
        if (menuItem != null) {
            menuItem.setIcon(ResourceHelper.getDrawable(LaunchApplication.getInstance(), isSelectAll ? R.drawable.ic_action_select_all : R.drawable.ic_action_reset_all)); 
            menuItem.setTitle(isSelectAll ? R.string.flashcard_ab_select_all : R.string.flashcard_ab_clear_selection);
        }
    }

    @TargetApi(11)
    void dismissActionMode() {
        if (actionMode != null){
            actionMode.finish();
		}
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // The menu info position is the long-pressed row, mapped to its card through the
            // adapter.
            final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Flashcard card = adapter.getCard(menuInfo.position);
            flashCardBox.deleteCard(card.getId());
            flashCardBox.save();
            cards = sortedCards();
            adapter.setCards(cards);
            // Deleting the last card hands control to the host's empty screen.
            if (cards.isEmpty()) {
                host.showEmptyScreen();
            }
            return true;
        } else {
            // Items other than delete go to the superclass handler.
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Writes the box held now, including selection flags changed in this fragment.
     */
    public void saveBox() {
        flashCardBox.save();
    }

    /**
     * Re-sorts from the box with the current sort choice and passes the list to the existing
     * adapter instead of creating a new one.
     */
    public void reloadCards() {
        cards = sortedCards();
        adapter.setCards(cards);
        if (cards.isEmpty()) {
            host.showEmptyScreen();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applyListStyle();
        // Reloads when the box's card count differs from the adapter's row count, e.g. after cards
        // were added while the fragment was stopped.
        if (flashCardBox.getCards().size() != adapter.getCount()){
            reloadCards();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // Inflated on each long-press of a row; its delete item is handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.flashcard_settings_contextual_float, menu);
    }

}
