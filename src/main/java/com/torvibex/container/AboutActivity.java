package com.torvibex.container;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.evrivo.branding.BrandSpecs;

/**
 * The acknowledgements, under the brand's title for them.
 */
public class AboutActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(BrandSpecs.getInstance().getAcknowledgementsTitle(this));
        final TextView text = new TextView(this);
        text.setText(Html.fromHtml(getString(R.string.acknowledgements_text)));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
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
