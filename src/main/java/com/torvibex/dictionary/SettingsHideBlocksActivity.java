/*
 * Lets the user choose which article blocks stay hidden. states holds one value per block (1
 * hidden, 0 shown). Only blocks with a non-empty title from BrandSpecs get a row, and controls
 * maps each row position to its block index. Each tap updates that block, saves the whole array as
 * JSON, notifies BrandSpecs and sends the local broadcast.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.BroadcastHelper;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.AppPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user choose which article blocks stay hidden (state 1) or shown (state 0); every
 * change is saved and announced with the local broadcast "hide_settings".
 */
public class SettingsHideBlocksActivity extends ActionBarActivity {

    private int[] states;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        states = AppPreferences.getSwitchStates();
        final List<String> titles = new ArrayList<>();
        final List<Integer> controls = new ArrayList<>();
        // Example: with four states and empty titles for blocks 1 and 3, rows 0 and 1 map to
        // blocks 0 and 2.
        for (int j = 0; j < states.length; j++) {
            String title = BrandSpecs.getInstance().getSwitchState(j);
            if (!TextUtils.isEmpty(title)) {
                titles.add(title);
                controls.add(j);
            }
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        for (int i = 0; i < controls.size(); i++) {
            // A checked row means state 1, so checked rows are the hidden blocks.
            list.setItemChecked(i, states[controls.get(i)] == 1);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple choice mode the ListView has already toggled the check when this
                // runs, so isItemChecked gives the new value.
                states[controls.get(position)] = ((ListView) parent).isItemChecked(position) ? 1 : 0;
                JSONArray array = new JSONArray();
                // Every state is written, including blocks without a row, which keep their loaded
                // values.
                for (int state : states) {
                    array.put(state);
                }
                AppPreferences.saveBlockStates(array.toString());
                // The states are saved before BrandSpecs and the broadcast are told of the change.
                BrandSpecs.getInstance().onBlockStatesChanged();
                BroadcastHelper.sendAction("hide_settings");
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes the screen; changes are already saved on each tap.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
