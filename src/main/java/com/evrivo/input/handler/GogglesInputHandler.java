/*
 * Image input method that hands off to the external app with package
 * com.google.android.apps.unveil. execute offers a purchase in demo mode, launches that app's
 * take-photo action when the package is installed, and otherwise shows a dialog whose button opens
 * the package's store page. isAvailable needs the brand flag plus either the installed package or
 * a Google store build, in which case execute leads to the install dialog.
 */
package com.evrivo.input.handler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.Utils;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.PublisherCatalog;
import com.evrivo.input.InputSession;
import com.evrivo.input.InputType;

public class GogglesInputHandler implements InputHandler {
    /**
     * Cast to FragmentActivity for the dialogs and to ActionBarActivity when demo mode starts a
     * purchase, so callers must pass an activity that is both.
     */
    private final Activity activity;

    public GogglesInputHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Checks installation by looking up the package; a NameNotFoundException means the package is
     * absent.
     */
    private boolean isGooglesInstalled() {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.apps.unveil", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent createTakePhotoIntent() {
        return new Intent("com.google.android.apps.unveil.ACTION_TAKE_PHOTO");
    }

    private void showInstallDialog() {
        DialogFactory.showOkDialog((FragmentActivity) activity,
                activity.getString(R.string.input_hint_googles), createInstallRunnable());
    }

    private Runnable createInstallRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                openPlayStore();
            }
        };
    }

    private void openPlayStore() {
        DeviceUtils.openStorePage(activity, "com.google.android.apps.unveil");
    }

    private void launchCamera() {
        try {
            // Request code 3 identifies this result when it comes back to the activity's
            // onActivityResult. Tracking runs only if the launch did not throw.
            activity.startActivityForResult(createTakePhotoIntent(), 3);
            LaunchApplication.getInstance().getDictionaryEngine().trackAction("INPUT_METHOD_GOGGLES", "LAUNCH");
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(InputSession session) {
        if (LaunchApplication.isDemoMode()) {
            DialogFactory.showRunnableOnlyDialog((FragmentActivity) activity,
                    activity.getString(R.string.buffer_buy_to_use), new Runnable() {
                        @Override public void run() {
                            Utils.startPurchase((ActionBarActivity) activity, LaunchApplication.getCurrentProduct());
                        }
                    });
        } else {
            if (isGooglesInstalled()) {
                launchCamera();
            } else {
                showInstallDialog();
            }
        }
    }

    @Override
    public boolean isAvailable() {
        // The installed check runs on every call, so availability follows installs and removals
        // without a restart.
        return BrandSpecs.getInstance().isGoogleInputEnabled()
                && (isGooglesInstalled() || PublisherCatalog.Store.isOneOf(PublisherCatalog.Store.GOOGLE));
    }

    @Override
    public InputType getInputType() {
        return InputType.GOGGLES;
    }
}
