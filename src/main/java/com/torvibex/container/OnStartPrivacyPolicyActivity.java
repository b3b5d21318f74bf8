/*
 * Asks the user to accept a privacy policy at startup and stores the answer as a boolean in the
 * Catalog preferences. isPolicyAccepted returns true whenever the brand disables the policy.
 * Otherwise it returns the stored flag, which stays false until the accept button is pressed; that
 * button saves true and finishes the activity.
 */
package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;

public class OnStartPrivacyPolicyActivity extends AppCompatActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, OnStartPrivacyPolicyActivity.class));
    }

    public static void setPolicyAccepted(boolean isAccepted) {
        // apply() stores the flag without blocking the caller.
        PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.Catalog, true).edit()
                .putBoolean("on_start_privacy_policy_accepted", isAccepted).apply();
    }

    public static boolean isPolicyAccepted() {
        if (BrandSpecs.getInstance().isPrivacyPolicyEnabled()) {
            SharedPreferences prefs = PrefsFile.getPrefsWithMode(LaunchApplication.getInstance(), PrefsFile.Catalog, true);
            return prefs.getBoolean("on_start_privacy_policy_accepted", false);
        } else return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar sa = getSupportActionBar();
        // A transparent logo and icon with an empty title leave the action bar blank on this
        // screen.
        sa.setLogo(R.drawable.transparent);
        sa.setIcon(R.drawable.transparent);
        sa.setTitle("");
        setContentView(R.layout.on_start_privacy_policy_activity);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this button stores the acceptance; leaving the screen any other way keeps
                // the stored value as it was.
                setPolicyAccepted(true);
                finish();
            }
        });
    }

}
