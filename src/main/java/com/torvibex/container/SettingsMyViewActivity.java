/*
 * Hosts the My View settings screen. It inflates the layout, sets up the action bar with an up
 * arrow, the settings icon and the My View subtitle, and reapplies the spacer weights when the
 * configuration changes.
 */
package com.torvibex.container;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.BroadcastHelper;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.ProductType;
import com.evrivo.branding.BrandSpecs;

public class SettingsMyViewActivity extends ActionBarActivity
{

  /**
   * Broadcasts that the My View settings were used. SettingsMyViewFragment calls it on pause only
   * when a thematic state changed.
   */
  static void logMyViewScreen ()
  {
    BroadcastHelper.sendAction("settings_my_view");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Reapplies the same weights as onCreate after a rotation or resize.
    DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView (getLayoutInflater ().inflate (R.layout.msettings_myview_activity, null));
    DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar ().setDisplayUseLogoEnabled(false);
    BrandSpecs.getInstance().configureToolbar(this);

    getSupportActionBar().setIcon (ProductType.SETTINGS.getIcon());

    getSupportActionBar().setSubtitle (ResourceHelper.getStringByName("settings_myview_title"));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;

    switch (item.getItemId())
    {
      // Up navigation just finishes this activity, returning to whichever screen started it.
      case android.R.id.home:
        finish ();
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

}
