/*
 * Shows the brand's terms-of-use labels in a plain list built in code, with no layout resource.
 * Tapping a row hands that row's label string to DeviceUtils.openLink, and the home arrow closes
 * the screen.
 */
package com.torvibex.dictionary;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

/**
 * Lists the brand's terms-of-use documents; a tap opens one.
 */
public class TermsOfUseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The array is final so the click listener can index it; the adapter and the listener read
        // the same array, so a row's position maps straight to the label passed on.
        final String[] labels = BrandSpecs.getInstance().getRightLabels();
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceUtils.openLink(TermsOfUseActivity.this, labels[position]);
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
