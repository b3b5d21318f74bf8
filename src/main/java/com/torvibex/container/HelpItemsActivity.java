/*
 * Shows a help screen with two tappable rows built into the items_layout container: one opens
 * HelpActivity and the other composes a support email. onCreate picks a one- or two-pane layout by
 * device type, sets up the action bar and then calls populateItems, which needs the content view
 * already set so that findViewById can find the container. onConfigurationChanged reapplies the
 * action bar background and the spacer and pane weights, and the Up button finishes the activity.
 */
package com.torvibex.container;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.layout.MailHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class HelpItemsActivity extends ActionBarActivity {

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.CONTAINER;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resets the action bar background from resources on each configuration change, before the
        // superclass handles the change.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
        super.onConfigurationChanged(newConfig);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        DeviceUtils.applyPaneWeights(getResources(), getContentLayout());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DeviceUtils.isTablet() ? R.layout.help_items_activity_two_panes : R.layout.help_items_activity);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        // The subtitle names the current product only when the brand does not hide the action bar.
        if(!BrandSpecs.getInstance().isActionBarHidden(this)) getSupportActionBar().setSubtitle(LaunchApplication.getCurrentProduct().getTitle());
        getSupportActionBar().setTitle(R.string.help);
        populateItems();
    }

    private void populateItems() {
        // One item style from the brand is shared by both rows so that they look the same.
        SettingsFragment.ItemStyle s = BrandSpecs.getInstance().createItemStyle();
        LinearLayout layout = (LinearLayout) findViewById(R.id.items_layout);
        LayoutInflater inf = LayoutInflater.from(this);
        // This row shows a chevron, and tapping it calls openHelp, which does nothing on tablets.
        new SettingsFragment.SettingsRow(ResourceHelper.getString("help_how_to_use_penreader"), "", inf, new Runnable() {
            @Override
            public void run() {
                openHelp();
            }
        }).setDecorator(s).setShowChevron(true).buildRow().addTo(layout);
        // Divider
        inf.inflate(R.layout.divider_settings, layout);
        // Support info
        new SettingsFragment.SettingsRow(Html.fromHtml(ResourceHelper.getString("help_customer_support")), "", inf, new Runnable() {
            @Override
            public void run() {
                openSupport();
            }
        }).setDecorator(s).setShowChevron(false).buildRow().addTo(layout);
    }

    private void openSupport() {
        try {
            final String subject = MailHelper.getSubject(this, LaunchApplication.getCurrentProduct());
            // The subject is built from the current product and the recipient comes from
            // AppSettings; an ActivityNotFoundException raised while sending is caught and
            // ignored, so the tap then has no visible effect.
            MailHelper.sendMail(this, AppSettings.getInstance().getSupportEmail(), subject, MailHelper.getBody(this));
        } catch (ActivityNotFoundException e) {}
    }

    private void openHelp() {
        // Only phones start HelpActivity; on tablets this call does nothing.
        if(!DeviceUtils.isTablet()) startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up (android.R.id.home) closes this screen, and any other item goes to the superclass.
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
