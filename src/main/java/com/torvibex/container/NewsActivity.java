/*
 * Hosts the news list inside a navigation drawer, with a content pane beside it when the layout
 * has one. onCreate inflates the drawer layout, puts the one- or two-pane news layout into its
 * content_frame and looks up both fragments. When no content_news_fragment is found,
 * newsContentFragment is null, and selections open NewsContentActivity instead. onResume passes a
 * news id that arrived with a notification to the list fragment, and the drawer's mark_all_as_read
 * item reloads the list through that fragment.
 */
package com.torvibex.container;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.branding.BrandSpecs;

import shdd.android.components.news.model.NewsItem;

public class NewsActivity extends ChildDrawerActivity implements NavDrawerController.DrawerHost {

    private NewsFragment newsFragment;
    private NewsContentFragment newsContentFragment;

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.CONTAINER;
    }

    @Override
    public void onBackPressed() {
        // When the brand asks for it, Back closes every activity in this task's affinity instead
        // of only this one.
        if(BrandSpecs.getInstance().shouldFinishOnBack()) {
            android.support.v4.app.ActivityCompat.finishAffinity(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets use the two-pane spacer weight and phones the centred one, matching the choice
        // made in onCreate.
        DeviceUtils.applySpacerWeights(this, DeviceUtils.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
    }

    @Override
    public boolean onDrawerMenuItem(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            // Marks every stored item read and refreshes the list through the fragment; other ids
            // return false so that the caller handles them.
            case R.id.mark_all_as_read:
                newsFragment.reloadData();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inf = getLayoutInflater();
        // Inflated with no parent; the news layout is attached into its content_frame before the
        // whole drawer becomes the content view.
        final View drawerLayout = inf.inflate(R.layout.mdrawer_layout, null);
        getLayoutInflater().inflate(DeviceUtils.isTablet() ? R.layout.mnews_activity_twopanes : R.layout.mnews_activity, (ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
        setContentView(drawerLayout);
        DeviceUtils.applySpacerWeights(this, DeviceUtils.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
        // The list fragment calls its listener without a null check when an item is chosen, so the
        // listener is set right after the lookup.
        newsFragment = (NewsFragment) getSupportFragmentManager().findFragmentById(R.id.list_news_fragment);
        newsFragment.setListener(createNewsListener());
        newsContentFragment = (NewsContentFragment) getSupportFragmentManager().findFragmentById(R.id.content_news_fragment);
        DeviceUtils.applySpacerWeights(this, DeviceUtils.isTablet() ? R.dimen.left_right_spacer_weight_twopanes : R.dimen.left_right_spacer_weight_center);
        setupDrawer(drawerLayout);
        // As the task root there is no screen to go up to, so the Up arrow is hidden.
        if(isTaskRoot()) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        // No menu is built while finishing, and mark_all_as_read is enabled only once the news and
        // ads agreement has been given.
        if(isFinishing()) {
            result = false;
        } else {
            getMenuInflater().inflate(R.menu.news, menu);
            menu.findItem(R.id.mark_all_as_read).setEnabled(SettingsActivity.isNewsAdsAgreed());
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    private NewsFragment.NewsItemListener createNewsListener() {
        return new NewsFragment.NewsItemListener() {
            @Override
            public void onNewsSelected(NewsItem item) {
                // With a content pane the item is shown beside the list; otherwise
                // NewsContentActivity receives it as a serializable extra under
                // "news_item_to_show", the key that activity reads.
                if(newsContentFragment != null) {
                    newsContentFragment.loadNewsItem(item);
                } else {
                    startActivity(new Intent(NewsActivity.this, NewsContentActivity.class).putExtra("news_item_to_show", item));
                }
            }
        };
    }

    @Override
    public ProductType getCurrentSection() {
        return ProductType.INFO_NEWS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the notification flag keeps later resumes from loading the item again; ads_id
        // stays, but on its own it no longer matches this check.
        if(getIntent().hasExtra("ads_from_notification") && getIntent().hasExtra("ads_id")) {
            getIntent().removeExtra("ads_from_notification");
            // This only stores the item; the fragment opens it in onResume() when the agreement is given.
            newsFragment.loadNewsItemById(getIntent().getIntExtra("ads_id", -1));
        }
        syncDrawerToggles();
    }
}
