/*
 * Shows one news item on its own screen; NewsActivity starts it when its layout has no content
 * pane. onCreate inflates the layout and configures the action bar. It then finds the content
 * fragment and hands it the NewsItem read from the "news_item_to_show" extra. The Up button
 * finishes the activity, and a configuration change reapplies the action bar background and the
 * spacer weight.
 */
package com.torvibex.container;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.news.model.NewsItem;

public class NewsContentActivity extends ActionBarActivity {

    private NewsContentFragment contentFragment;

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.CONTAINER;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = getLayoutInflater().inflate(R.layout.mnews_content_activity, null);
        setContentView(content);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.news_title);
        // The logo is turned off only when the brand hides the action bar.
        if(BrandSpecs.getInstance().isActionBarHidden(this)) getSupportActionBar().setDisplayUseLogoEnabled(false);
        contentFragment = (NewsContentFragment) getSupportFragmentManager().findFragmentById(R.id.content_news_fragment);
        // The fragment comes from the inflated layout, so its WebView already exists when
        // loadNewsItem writes the item straight into it.
        NewsItem serializableExtra = (NewsItem) getIntent().getSerializableExtra("news_item_to_show");
        contentFragment.loadNewsItem(serializableExtra);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
