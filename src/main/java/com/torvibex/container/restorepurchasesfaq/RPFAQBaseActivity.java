/*
 * Shared base for the restore-purchases FAQ screens. It hides the menu and, when the launch intent
 * carries a "gmob" extra, routes Up and Back to the dictionary-management screen. It finishes the
 * flow once the accounts permission is granted and has the answer fragment redrawn when it is
 * denied. onCreate must run before a permission result arrives, because it creates the helper that
 * the result is checked against.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.permission.GetAccountsPermission;

public class RPFAQBaseActivity extends ActionBarActivity {
    private GetAccountsPermission permissionHelper;

    @Override
    public boolean isMenuEnabled() {
        return false;
    }
    private void refreshAnswer() {
        RestorePurchasesFAQAnswerFragment answerFragment =
                (RestorePurchasesFAQAnswerFragment) getSupportFragmentManager().findFragmentById(R.id.faq_answer_fragment);
        if (answerFragment != null)
            answerFragment.refresh();
    }
    private void finishWithSuccess() {
        // RestorePurchasesFAQActivity waits for result code 3344 on request 3210, so a grant in
        // the answer screen also closes the list screen.
        setResult(3344);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = getIntent();
        // This check runs after the default back handling has begun, so the navigation is added on
        // top of going back, not in place of it.
        if (intent.hasExtra("gmob"))
            MenuNavigator.runOrDeferActionNoExtra(null, this, ProductType.MY_DICTIONARIES_MANAGE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DeviceUtils.applySpacerWeights(this, R.dimen.left_right_spacer_weight_center);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new GetAccountsPermission();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Unlike Back, Up with "gmob" does not finish this screen; only the navigator
                // action runs.
                Intent intent = getIntent();
                if (intent.hasExtra("gmob"))
                    MenuNavigator.runOrDeferActionNoExtra(null, this, ProductType.MY_DICTIONARIES_MANAGE);
                else
                    finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results that the helper recognises as its own are handled here; any others fall
        // through untouched.
        if (permissionHelper.onPermissionResult(requestCode, permissions, grantResults)) {
            if (GetAccountsPermission.isGrantedResult(permissions, grantResults))
                finishWithSuccess();
            else
                refreshAnswer();
        }
    }
}
