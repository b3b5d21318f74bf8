/*
 * Reads the statistics rows for one language from SpellStatistics, formats each as text and closes
 * the database before showing the rows in a plain list. The rows are strings only, so the list
 * keeps no link to the database.
 */
package com.torvibex.container.spell_game;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.core.db.SpellStatistics;

import java.util.ArrayList;
import java.util.List;

/**
 * The spelling statistics of a language (extra "changedLang"): each word with its right answers
 * of all answers.
 */
public class StatisticsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpellStatistics statistics = new SpellStatistics(this).open();
        List<String> rows = new ArrayList<String>();
        for (WordStat stat : statistics.listByLanguage(getIntent().getStringExtra("changedLang"), false)) {
            // Example: 3 right and 1 wrong gives "word   3/4"; the total is the sum of both
            // counts.
            rows.add(stat.word + "   " + stat.correct + "/" + (stat.correct + stat.incorrect));
        }
        // Closed once every row is copied into a string, after the loop and before the list is
        // built.
        statistics.close();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ProductType.SPELLING_GAME.getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
