/*
 * Shows one level of the word games' vocabulary tree, chosen by the index path in the intent, and
 * lets each tap mark or unmark a word or a catalogue. onCreate loads the marks once through
 * LanguageSettingsHelper into the words and catalogs arrays. Each tap rebuilds the touched array
 * with toggle, saves both arrays together and hands both to the adapter before it redraws. Back
 * and Up start a new instance of this screen for the parent path and finish the current one.
 */
package com.torvibex.container.pons_games.game_settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.catalog.CatalogRepository.CatalogItem;
import com.torvibex.dictionary.LaunchApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One level of the word games' vocabulary: a tap marks or unmarks a word or a whole catalogue for
 * the games (saved at once); a catalogue's arrow opens its level. Without a purchase, locked rows
 * ask for the upgrade.
 */
public class SettingsGamesActivityGroups extends ActionBarActivity implements AdapterView.OnItemClickListener {

    public enum RowState {
        STATE_GREY,
        STATE_GREEN,
        STATE_YELLOW,
        STATE_LOCKED
    }

    /**
     * Takes to before from, while createIntent takes from before to; each value still lands under
     * its own extra key.
     */
    public static void start(Activity activity, ArrayList<Integer> path, String to, String from, boolean unlocked, int sampleType) {
        activity.startActivity(createIntent(activity, path, from, to, unlocked, sampleType));
    }

    public static Intent createIntent(Context context, ArrayList<Integer> path, String from, String to, boolean unlocked, int sampleType) {
        return new Intent(context, SettingsGamesActivityGroups.class).putExtra("path", path).putExtra("from", from)
                .putExtra("to", to).putExtra("unlocked", unlocked).putExtra("sampletype", sampleType);
    }

    private ArrayList<Integer> path;
    private String from;
    private String to;
    private boolean unlocked;
    private int sampleType;
    private JSONArray words;
    private JSONArray catalogs;
    private CatalogListAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        path = (ArrayList<Integer>) intent.getSerializableExtra("path");
        from = intent.getStringExtra("from");
        to = intent.getStringExtra("to");
        // Missing extras give false and 0, so an intent without "unlocked" treats locked rows as
        // locked.
        unlocked = intent.getBooleanExtra("unlocked", false);
        sampleType = intent.getIntExtra("sampletype", 0);
        // The key is built from product id, to and from, the same arguments saveProgress gets in
        // onItemClick, so reads and writes use the same preferences.
        Pair<JSONArray, JSONArray> progress = LanguageSettingsHelper.loadProgress(LaunchApplication.getCurrentProduct().id, to, from);
        words = progress.first;
        catalogs = progress.second;
        // The adapter gets these array objects; toggle returns new arrays, so the adapter must be
        // handed them again after each tap.
        adapter = new CatalogListAdapter(this, path, words, catalogs, from, to, unlocked, sampleType);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // createIntent never sets "nameheader", so screens it starts show the default title.
        getSupportActionBar().setTitle(intent.hasExtra("nameheader") ? intent.getStringExtra("nameheader")
                : getString(R.string.games_settings_title));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CatalogItem item = (CatalogItem) adapter.getItem(position);
        // The lock check comes before any change, so a locked row is neither toggled nor saved.
        if (!unlocked && item.isLocked()) {
            Dialog upgradeDialog = new GameDialogs.UpgradeDialog(this);
            upgradeDialog.setCancelable(true);
            upgradeDialog.show();
            return;
        }
        try {
            // A word's ierarhy is the current level. A catalogue's ierarhy also gets its row
            // position, so it points at its contents. At path [2,0], row 3 gives [2,0] for a word
            // and [2,0,3] for a catalogue.
            JSONArray hierarchy = new JSONArray(path);
            if (item.isWord()) {
                // globalindex is stored as a string; toggle compares it as a string and
                // getSelectedItems parses it back.
                words = toggle(words, new JSONObject().put("ierarhy", hierarchy)
                        .put("globalindex", String.valueOf(item.getGlobalIndex())).put("word", item.getName()), "word");
            } else {
                catalogs = toggle(catalogs, new JSONObject().put("ierarhy", hierarchy.put(position))
                        .put("globalindex", String.valueOf(item.getGlobalIndex())).put("name", item.getName()), "name");
            }
        } catch (JSONException e) {
            // On a JSON error the arrays keep their old content, but they are still saved and
            // redrawn.
            e.printStackTrace();
        }
        LanguageSettingsHelper.saveProgress(LaunchApplication.getCurrentProduct().id, to, from, words, catalogs);
        adapter.setWordProgress(words);
        adapter.setCatalogProgress(catalogs);
        adapter.notifyDataSetChanged();
    }

    /** The entries without the one matching the mark (same index and name), or with the mark added. */
    private static JSONArray toggle(JSONArray marks, JSONObject mark, String nameKey) throws JSONException {
        // ierarhy is not compared, so an entry with the same index and name counts as the same
        // mark. Example: [{5,"cat"}] toggled with {5,"cat"} gives []; toggled with {6,"cat"} it
        // gives two entries.
        JSONArray result = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < marks.length(); i++) {
            JSONObject other = marks.getJSONObject(i);
            if (other.getString("globalindex").equals(mark.getString("globalindex"))
                    && other.optString(nameKey).equals(mark.getString(nameKey))) {
                removed = true;
            } else {
                result.put(other);
            }
        }
        if (!removed) {
            result.put(mark);
        }
        return result;
    }

    /** Back goes to the level above (the arrow replaced it), or to the game settings from the top. */
    @Override
    public void onBackPressed() {
        if (!path.isEmpty()) {
            // Example: path [2,0] starts the level [2]. At the top, path [], only finish runs.
            ArrayList<Integer> parent = new ArrayList<Integer>(path.subList(0, path.size() - 1));
            startActivity(createIntent(this, parent, from, to, unlocked, sampleType));
        }
        // finish always runs, so a back press never leaves the current level on the stack.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up takes the same route as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
