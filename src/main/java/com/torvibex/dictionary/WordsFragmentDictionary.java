package com.torvibex.dictionary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.application.PenReaderInApp.PenReaderView;
import com.input.PenNative.IPenreaderInput;
import com.input.PenNative.PenReaderDictData;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.Utils;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager;
import com.evrivo.core.WordItem;
import com.evrivo.core.WordItemListener;
import com.evrivo.core.adapter.AdapterViewWrapper;
import com.evrivo.core.adapter.SubwordListAdapter;
import com.evrivo.core.adapter.WordItemAdapter;
import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;
import com.evrivo.input.handler.InputHandler;
import com.evrivo.input.handler.PenReaderInputHandler;
import com.evrivo.settings.SettingsStore;
import com.evrivo.translation.HtmlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Word list of a dictionary with a search field: typing moves the list to the nearest headword,
 * a tap opens the article (in the pane on two-pane layouts), entries with sub-entries open as a
 * level of their own. The input methods of the brand are offered from the input button.
 */
public class WordsFragmentDictionary extends WordsFragment implements DictionaryStore, IPenreaderInput {

    private EditText searchInput;
    private PenReaderView penReader;
    private final List<InputHandler> inputHandlers = new ArrayList<>();

    private Dictionary getDictionary() {
        return activity.dictionaryRef.getCurrentDictionary();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.words_fragment_dictionary;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);
        searchInput = (EditText) view.findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchQuery(s);
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // a hardware Enter comes as key down and key up: the word found opens on key down only
                return actionId == EditorInfo.IME_ACTION_SEARCH && (event != null && event.getAction() == KeyEvent.ACTION_UP
                        || handleKeyEvent(KeyEvent.KEYCODE_SEARCH, event));
            }
        });
        view.findViewById(R.id.input_method).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputMethods(v);
            }
        });
        return view;
    }

    private void showInputMethods(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        for (int i = 0; i < inputHandlers.size(); i++) {
            InputHandler handler = inputHandlers.get(i);
            if (handler.isAvailable()) {
                popup.getMenu().add(0, i, i, handler.getInputType().typeRes);
            }
        }
        // the brand's search types (group 1), the stored one checked
        final List<InputType> searchTypes = BrandSpecs.getInstance().getSearchTypes(activity);
        for (int i = 0; i < searchTypes.size(); i++) {
            if (searchTypes.get(i).typeRes != -1) {
                popup.getMenu().add(1, i, inputHandlers.size() + i, searchTypes.get(i).typeRes).setCheckable(true)
                        .setChecked(searchTypes.get(i) == AppPreferences.getInputType(activity));
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getGroupId() == 1) {
                    AppPreferences.setInputType(activity, searchTypes.get(item.getItemId()));
                    // the typed word is searched again with the type chosen
                    searchQuery(searchInput.getText());
                    return true;
                }
                inputHandlers.get(item.getItemId()).execute(new InputSession());
                return true;
            }
        });
        popup.show();
    }

    /** The list at the dictionary's current list and level (the adapter keeps both). */
    private void showList() {
        final Dictionary dictionary = getDictionary();
        wordList.setAdapter(new SubwordListAdapter(activity, dictionary, dictionary.getCurrentListId(),
                dictionary.getCurrentListSize(), false) {
            @Override
            protected WordItemListener getItemListener() {
                return WordsFragmentDictionary.this;
            }
        });
    }

    @Override
    boolean setupList() {
        showList();
        wordList.setOnItemClickListener(new AdapterViewWrapper.ItemClickListener() {
            @Override
            public void onItemClick(AdapterViewWrapper adapterView, View view, int position, long id) {
                openRow(position);
            }
        });
        open();
        return super.setupList();
    }

    /** A row tapped: an entry with sub-entries opens its level, any other entry its article. */
    private boolean openRow(int position) {
        WordItem item = fetchWordItem(position, false, true, false);
        if (item != null && item.isHierarchy() && getDictionary().getChildCount(item) > 0) {
            enterLevel(item);
        } else if (item != null) {
            if (getListAdapter() instanceof WordItemAdapter && SettingsStore.getBoolean("key_highlight", true)) {
                // a search result's article shows the words searched for highlighted, while the setting is on
                item.setFilterWords(new HashSet<>(Collections.singleton(getInputText())));
            }
            displayWordItem(item, true);
        }
        return item != null;
    }

    /** The row of the headword the query names, else of the nearest one. */
    private int findPosition(String query) {
        int position = getDictionary().findWordPosition(query);
        return position < 0 ? getDictionary().getWordByText(query) : position;
    }

    private void enterLevel(WordItem item) {
        List<Integer> path = new ArrayList<>(getDictionary().getPathList());
        path.add(item.getIndex());
        getDictionary().clearPath().setPath(path);
        showList();
        wordList.setSelectedPosition(0);
    }

    /** The result list of a search of the dictionary (the list it was started from: listId). */
    private void showResults(Dictionary dictionary, int listId, int size) {
        wordList.setAdapter(new WordItemAdapter(activity, dictionary, listId, size, true, true) {
            @Override
            protected WordItemListener getItemListener() {
                return WordsFragmentDictionary.this;
            }
        });
    }

    /**
     * A query of the search type chosen for the word list (a wildcard query always so) runs as
     * the dictionary's search and shows its result list; otherwise the list goes to the nearest
     * headword.
     */
    @Override
    void searchQueryOptions(CharSequence text, boolean exact) {
        String query = text.toString().trim();
        if (getListAdapter() instanceof WordItemAdapter) {
            getDictionary().clearLoadedLists();
            showList();
        }
        InputType type = isWildcardQuery(query) ? InputType.WILDCARD : AppPreferences.getInputType(activity);
        if (query.length() > 0 && type != InputType.HEADWORD && BrandSpecs.getInstance().getSearchTypes(activity).contains(type)) {
            // the search makes its result list current: an empty list meanwhile reads nothing, and
            // the result is read before anything selects the word list again
            final Dictionary dictionary = getDictionary();
            final int listId = dictionary.getCurrentListId();
            showResults(dictionary, listId, 0);
            dictionary.startSearch(new Dictionary.AsyncSearch.SearchTask(type, listId, query) {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(int result) {
                    if (result == 0 && isAdded()) {
                        showResults(dictionary, listId, dictionary.getCurrentListSize());
                    }
                }

                @Override
                public void onError() {
                }
            });
        } else if (query.length() > 0) {
            int position = findPosition(query);
            if (position >= 0) {
                fetchWordItem(position, true, true, true);
            }
        }
    }

    @Override
    protected boolean handleKeyEvent(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !getDictionary().getPathList().isEmpty()) {
            LinkedList<Integer> path = new LinkedList<>(getDictionary().getPathList());
            int index = path.removeLast();
            getDictionary().clearPath().setPath(path);
            showList();
            wordList.setSelectedPosition(index);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
            // phones check no row: the row the typed text found is opened
            String query = getInputText().trim();
            int position = wordList.getCheckedPosition() >= 0 || query.length() == 0 ? wordList.getCheckedPosition() : findPosition(query);
            return position >= 0 && openRow(position);
        }
        return false;
    }

    @Override
    protected void applyOpenPath() {
        searchInput.setText("");
    }

    /** Shows the entry a link points to; entries of the current list are selected there too. */
    @Override
    void openPath(HtmlBuilder.LinkModel.ListLink link) {
        if (link.listId == getDictionary().getCurrentListId()) {
            fetchWordItem(link.entryId, true, true, false);
        }
        displayWordItem(activity.engine.getDictionaryAt(link.listId).getWordItemAt(link.listId, link.entryId), true);
    }

    /**
     * Two-pane: the article goes to the pane; single pane: the article screen opens when the
     * user asked for it.
     */
    @Override
    protected void displayWordItem(WordItem item, boolean userAction) {
        if (activity.translationFragment != null) {
            activity.translationFragment.loadContent(Utils.createItemBundle(item));
        } else if (userAction) {
            Utils.openArticle(activity, Utils.createItemBundle(item));
        }
    }

    /** The list follows the word shown in the article pane. */
    public void refreshSelection() {
        if (activity.translationFragment != null && activity.translationFragment.getTranslation() != null) {
            wordList.setHalfSelectionFor(activity.translationFragment.getTranslation().getCurrentWord());
        }
    }

    @Override
    public boolean isActive() {
        return isResumed();
    }

    @Override
    public void onResult(HtmlBuilder.LinkModel.ListLink link) {
        openPath(link);
    }

    @Override
    public void onItem(WordItem item) {
        wordList.setHalfSelectionFor(item);
    }

    @Override
    public void open() {
        inputHandlers.clear();
        inputHandlers.addAll(BrandSpecs.getInstance().createSearchSources(activity, activity.engine, this));
    }

    /** Shows the handwriting pad over the word list; it writes into the search field. */
    @Override
    public void reload() {
        AppPreferences.setInputType(activity, InputType.PENREADER);
        searchInput.requestFocus();
        if (penReader == null) {
            penReader = new PenReaderView(activity, this, null, true, activity.getPackageCodePath(), true, 0, 0);
            penReader.setExternalEditText(searchInput);
            ((ViewGroup) getView().findViewById(R.id.pen_reader_frame)).addView(penReader);
        }
        penReader.setVisibility(View.VISIBLE);
    }

    /** Voice (request 1) and camera (request 3) input put the text they read into the search field. */
    @Override
    boolean handleActivityResult(ActionBarActivity actionBarActivity, int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1 || requestCode == 3) && resultCode == Activity.RESULT_OK && data != null) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = requestCode == 3 ? data.getStringExtra(Intent.EXTRA_TEXT)
                    : results != null && !results.isEmpty() ? results.get(0) : null;
            if (text != null) {
                searchInput.setText(text);
                searchInput.setSelection(text.length());
            }
            return true;
        }
        return super.handleActivityResult(actionBarActivity, requestCode, resultCode, data);
    }

    /** Switch direction (the menu item or the bar's language switcher): the other direction's list. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.direction) {
            informPenReaderTranslateDirectionChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The pad asks for the other direction: the word list of the reverse dictionary is shown. */
    @Override
    public void informPenReaderTranslateDirectionChanged() {
        DictionaryManager lists = getDictionary().getDictManager();
        activity.dictionaryRef.selectIndex(getDictionary().getCurrentListId() == lists.getFirstIndex()
                ? lists.getSecondIndex() : lists.getFirstIndex());
        activity.recreate();
    }

    @Override
    public PenReaderDictData getPenReaderDictData() {
        return PenReaderInputHandler.getDictData(getLanguageIsoCode());
    }

    @Override
    public String getLanguageIsoCode() {
        return BrandSpecs.getInstance().getLanguageCode(activity.engine);
    }

    /** A tap on the pad goes to the word list below it (the pad covers the list). */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return wordList.getView().dispatchTouchEvent(event);
    }

    @Override
    public String getInputText() {
        return searchInput.getText().toString();
    }
}
