/*
 * Shows one level of the vocabulary catalog tree as a list and colours each row by how much of it
 * the player has selected. The entries are read once from CatalogRepository for the language pair
 * and the path of indexes from the root down to this level. Each row is either a word or a
 * sub-catalog. getView inflates a new row, records it by position so setRowState can recolour it,
 * and compares the entry against the word and catalog progress arrays. Tapping a sub-catalog's
 * arrow either shows the upgrade dialog or adds that index to the path list and replaces the
 * screen with the next level down.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.CatalogRepository.CatalogItem;
import com.torvibex.container.catalog.CatalogRepository;
import com.torvibex.container.catalog.WordEntry;
import com.torvibex.dictionary.LaunchApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class CatalogListAdapter extends BaseAdapter {

    /**
     * Filled once in the constructor and never reloaded. It is empty when the repository cannot be
     * opened, so the list then shows no rows.
     */
    private final List<CatalogItem> items;
    private final Context context;
    private final LayoutInflater inflater;
    private final String fromLanguage;
    private final String toLanguage;
    private final boolean productUnlocked;
    /**
     * The caller's own list object, ordered from the root down to this level.
     * SubcatalogClickListener appends to it, so the caller sees the change too.
     */
    private final ArrayList<Integer> pathIndexes;
    /**
     * Entries are JSON objects with an "ierarhy" array and a "globalindex" string. Word entries
     * also carry "word" and catalog entries carry "name". Swapping the array through a setter
     * affects only rows drawn afterwards.
     */
    private JSONArray wordProgress;
    private JSONArray catalogProgress;
    /**
     * Holds the most recently inflated row for each position, so setRowState can reach a row by
     * its index. Slots stay null until that position has been drawn.
     */
    private final ArrayList<View> rowViews;
    private final int sampleType;

    /**
     * Set when moving down a level; nothing in this class reads it.
     */
    private static SettingsGamesActivity.TransitionType pendingTransition = null;

    public CatalogListAdapter(Context context, ArrayList<Integer> pathIndexes,  JSONArray wordProgress, JSONArray catalogProgress, String fromlang,  String tolang, boolean productUnlocked, int sampleType) {
        this.context = context;
        this.fromLanguage = fromlang;
        this.toLanguage = tolang;
        this.productUnlocked = productUnlocked;
        this.pathIndexes = pathIndexes;
        this.wordProgress = wordProgress;
        this.catalogProgress = catalogProgress;
        this.sampleType = sampleType;

        // The repository is closed as soon as the items are read, so the adapter keeps no open
        // handle.
        CatalogRepository catalogRepository = CatalogRepository.open(this.fromLanguage, this.toLanguage);
        if(catalogRepository != null) {
            items = catalogRepository.getItems(this.pathIndexes);
            catalogRepository.close();
        } else {
            items = new ArrayList<>();
        }
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rowViews = new ArrayList<>();
    }

    /**
     * Returns null only while nothing has been recorded yet. In this class it is called only after
     * recordRowView has stored the same position, so the slot exists.
     */
    private View getRowView(int position) {
        View requested = null;
        if(rowViews != null && !rowViews.isEmpty()) {
            requested = rowViews.get(position);
        }
        return requested;
    }

    /**
     * Pads the list with nulls so that set() has a slot to fill. For example, with an empty list
     * and position 3, four nulls are added and then index 3 is replaced by the row.
     */
    private void recordRowView(int position, View row) {
        while(rowViews.size() <= position) {
            rowViews.add(null);
        }
        rowViews.set(position, row);
    }

    /**
     * True when the code for this level's path equals, or starts with, the hierarchy code of any
     * catalog progress entry, meaning this level or one of its ancestors is selected as a whole.
     * Entries that cannot be parsed are skipped, and the scan stops at the first match.
     */
    private boolean isPathAvailable(JSONArray progress, List<Integer> path) {
        boolean isAvailable = false;
        String pathCode = LanguageSettingsHelper.buildPathCode(path, null);
        int i = 0;
        while(i < progress.length()) {
            try {
                String progressCode = LanguageSettingsHelper.buildHierarchyCode(progress.getJSONObject(i).getJSONArray("ierarhy"));
                if(pathCode.equals(progressCode) || pathCode.startsWith(progressCode)) {
                    isAvailable = true;
                    break;
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }

            i++;
        }

        return isAvailable;
    }

    /**
     * The opposite check: it builds the code for the child at the given index and returns true
     * when any catalog or word progress entry's code starts with it, meaning something below that
     * child is selected. The path is copied first so the shared index list is not changed. Both
     * arrays are scanned in full.
     */
    private boolean hasSubcatalogProgress(JSONArray wordProgress, JSONArray catalogProgress, int index, ArrayList<Integer> indexes) {

        boolean isAvailable = false;
        ArrayList<Integer> AllIndexes = new ArrayList<>();
        for(int i = 0; i < indexes.size(); i++) {
            AllIndexes.add(indexes.get(i));
        }
        AllIndexes.add(index);
        String pathCode = LanguageSettingsHelper.buildFullPathCode(AllIndexes);
        for(int i = 0; i < catalogProgress.length(); i ++) {
            try {
                JSONArray ierarhy = catalogProgress.getJSONObject(i).getJSONArray("ierarhy");
                String progressCode = LanguageSettingsHelper.buildHierarchyCode(ierarhy);
                if(progressCode.startsWith(pathCode)) {
                    isAvailable = true;
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }

        for(int j = 0; j < wordProgress.length(); j ++) {
            try {
                JSONArray ierarhy = wordProgress.getJSONObject(j).getJSONArray("ierarhy");
                String progressCode = LanguageSettingsHelper.buildHierarchyCode(ierarhy);
                if(progressCode.startsWith(pathCode)) {
                    isAvailable = true;
                }
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }
        return isAvailable;
    }

    private CatalogItem getCatalogEntry(int index) {
        return (CatalogItem)getItem(index);
    }

    /**
     * Does nothing when the position has no recorded row. STATE_LOCKED leaves the icon and
     * background as they are. getView passes false for refreshList so that drawing a row does not
     * ask the list to redraw again.
     */
    void setRowState(int position, SettingsGamesActivityGroups.RowState state_n, boolean refreshList) {
        View changeRowCache = getRowView(position);
        if(changeRowCache != null) {
            ImageView changeState = (ImageView) changeRowCache.findViewById(R.id.settings_game_catalog_status);
            // Grey
            if(state_n == SettingsGamesActivityGroups.RowState.STATE_GREY) {
                changeState.setImageResource(R.drawable.state_grey);
                changeRowCache.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else if(state_n == SettingsGamesActivityGroups.RowState.STATE_GREEN) {
                changeState.setImageResource(R.drawable.state_green);
                changeRowCache.setBackgroundColor(Color.parseColor("#d9f3e0"));
            } else if(state_n == SettingsGamesActivityGroups.RowState.STATE_YELLOW) {
                changeState.setImageResource(R.drawable.state_yellow);
                changeRowCache.setBackgroundColor(Color.parseColor("#fffdf0"));
            } else if(state_n == SettingsGamesActivityGroups.RowState.STATE_LOCKED) {

            }
            if(refreshList) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The new array is used only by rows drawn afterwards, so the caller has to refresh the list
     * to see the change.
     */
    public void setWordProgress(JSONArray wordProgress) {
        this.wordProgress = wordProgress;
    }

    public void setCatalogProgress(JSONArray catalogProgress) {
        this.catalogProgress = catalogProgress;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    @Override
    public long getItemId(int i) {
        // Positions double as IDs, because the item list is fixed for the adapter's lifetime.
        return i;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // convertView is ignored and a fresh row is inflated for every call, so the view recorded
        // for a position is the one just returned.
        final CatalogItem catalogEntry = getCatalogEntry(i);
        View result;
        if (catalogEntry.isWord()) {
            result = inflater.inflate(R.layout.settings_wordlist_item, viewGroup, false);
            recordRowView(i, result);
            // The cast relies on isWord() being true only for WordEntry instances.
            WordEntry wordEntry = (WordEntry)catalogEntry;
            // Set the word itself
            if(!((WordEntry)catalogEntry).getNote().equals("")) {
                ((TextView)result.findViewById(R.id.wordname)).setText(String.format("%s (%s)", catalogEntry.getName(), ((WordEntry) catalogEntry).getNote()));
            } else {
                ((TextView)result.findViewById(R.id.wordname)).setText(catalogEntry.getName());
            }
            // Draw the word's translations
            StringBuilder translations = new StringBuilder();
            // Joins the translations with " - ", so ["a", "b", "c"] becomes "a - b - c". An empty
            // list leaves the text empty.
            for(int j = 0; j < wordEntry.getTranslations().size(); j++) {
                if(j != wordEntry.getTranslations().size() - 1) {
                    translations.append(wordEntry.getTranslations().get(j)).append(" - ");
                } else {
                    translations.append(wordEntry.getTranslations().get(j));
                }
            }
            ((TextView)result.findViewById(R.id.textView9)).setText(translations.toString());
            // Set word's difficulty label and color
            TextView difficulty = ((TextView)result.findViewById(R.id.textView10));
            // Any level string that contains the digit 1 counts as basic; everything else counts
            // as advanced.
            if(wordEntry.getLevel().contains("1")) {
                difficulty.setText(LaunchApplication.getAppContext().getResources().getString(R.string.word_difficulty_basic));
                difficulty.setTextColor(Color.parseColor("#81d797"));
            } else {
                difficulty.setText(LaunchApplication.getAppContext().getResources().getString(R.string.word_difficulty_advanced));
                difficulty.setTextColor(Color.parseColor("#6c8fa8"));
            }
            // Set the state of the word
            boolean isLearned = false;
            // A word counts as learned only when one progress entry matches both its global index
            // and its exact word text.
            for(int k = 0; k < wordProgress.length(); k++) {
                try {
                    if(wordEntry.getGlobalIndex() == Integer.parseInt(wordProgress.getJSONObject(k).getString("globalindex"))
                            && wordEntry.getName().equals(wordProgress.getJSONObject(k).getString("word"))) {
                        isLearned = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Word rows are either green or grey; only catalog rows can be yellow.
            if(isLearned || isPathAvailable(catalogProgress, pathIndexes)) {
                setRowState(i, SettingsGamesActivityGroups.RowState.STATE_GREEN, false);
            } else {
                setRowState(i, SettingsGamesActivityGroups.RowState.STATE_GREY, false);
            }
        } else {
            // Catalog rows match progress entries on global index and "name" instead of "word".
            result = inflater.inflate(R.layout.settings_catalog_row, viewGroup, false);
            recordRowView(i, result);
            ((TextView)result.findViewById(R.id.settings_game_catalog_name)).setText(catalogEntry.getName());
            boolean isLearned = false;
            for(int j = 0; j < catalogProgress.length(); j++) {
                try {
                    if(catalogEntry.getGlobalIndex() == Integer.parseInt(catalogProgress.getJSONObject(j).getString("globalindex"))
                            && catalogEntry.getName().equals(catalogProgress.getJSONObject(j).getString("name"))) {
                        isLearned = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Green when this catalog or the whole current path is selected. Otherwise the row is
            // yellow when something inside the catalog is selected, and grey when nothing is.
            if(isLearned || isPathAvailable(catalogProgress, pathIndexes)) {
                setRowState(i, SettingsGamesActivityGroups.RowState.STATE_GREEN, false);
            } else {
                if(hasSubcatalogProgress(wordProgress, catalogProgress, i, pathIndexes)) {
                    setRowState(i, SettingsGamesActivityGroups.RowState.STATE_YELLOW, false);
                } else {
                    setRowState(i, SettingsGamesActivityGroups.RowState.STATE_GREY, false);
                }
            }
            ((ImageView) result.findViewById(R.id.settings_go_to_subcatalog)).setOnClickListener(new SubcatalogClickListener(i, result));
        }
        // The lock check runs last, so for an unpaid product it overrides any colour chosen above
        // with grey. It also disables the row, swaps the catalog arrow for a lock icon, and tags
        // the row with the content description "locked" or "unlocked".
        if(!productUnlocked && catalogEntry.isLocked()) {
            setRowState(i, SettingsGamesActivityGroups.RowState.STATE_GREY, false);
            result.setEnabled(false);
            if(!catalogEntry.isWord()) {
                ((ImageView) result.findViewById(R.id.settings_go_to_subcatalog)).setBackgroundResource(R.drawable.icon_lock);
            }
            result.setContentDescription("locked");
        } else {
            result.setContentDescription("unlocked");
        }
        return result;
    }

    /**
     * Holds the position of the row whose arrow was tapped.
     */
    private class SubcatalogClickListener implements View.OnClickListener {

        final int index;
        final View row;
        SubcatalogClickListener(int index, View row) {
            this.index = index;
            this.row = row;
        }
        @Override
        public void onClick(View view) {
            // The items are read again from the repository at tap time rather than taken from the
            // adapter's list.
            CatalogRepository catalogRepository = CatalogRepository.open(fromLanguage, toLanguage);
            ArrayList<CatalogItem> catalogItems = new ArrayList<>();
            catalogItems.addAll(catalogRepository.getItems(pathIndexes));
            catalogRepository.close();

            // The locked check uses the freshly read item at this index, so an unpaid product gets
            // the upgrade dialog instead of navigation.
            if(!productUnlocked && catalogItems.get(index).isLocked()) {
                Dialog upgradeDialog = new GameDialogs.UpgradeDialog((ActionBarActivity)context);
                upgradeDialog.setCancelable(true);
                upgradeDialog.show();
            } else {
                // The level type is judged by its first item; tapping at word level does nothing.
                boolean isWordLevel = catalogItems.get(0).isWord();
                if(!isWordLevel) {
                    // Appending here changes the list this adapter shares with its caller, and the
                    // longer path is then passed to the next screen.
                    pathIndexes.add(index);
                    Intent nextLevelIntent = SettingsGamesActivityGroups.createIntent(context, pathIndexes, fromLanguage, toLanguage, productUnlocked, sampleType);
                    nextLevelIntent.putExtra("nameheader", (catalogItems.get(index)).getName());
                    ((Activity)context).finish();
                    // The current level is finished before the next one starts, so levels replace
                    // each other instead of piling up on the back stack.
                    context.startActivity(nextLevelIntent);
                    // Recorded so the slide-left animation is known to be pending; the same
                    // transition is applied on the next line.
                    pendingTransition = SettingsGamesActivity.TransitionType.SlideLeft;
                    ((Activity)context).overridePendingTransition(R.anim.settings_slide_left_in, R.anim.settings_slide_left_out);
                }
            }
        }
    }
}
