/*
 * Starts a short-lived activity that passes an int from its intent to n.q after one second and
 * then closes itself. launch starts it only when the value differs from n.b_3. onCreate reads the
 * value back with -1 as the fallback and repeats the check, finishing at once when the value
 * equals n.b_3.
 */
package com.galmefen.settings_manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import d.b.k.l_2;
import d.b.k.n;

public class ChangeThemeActivity extends l_2 {
    public static void launch(Activity activity, final int newMode) {
        if (newMode != n.b_3) {
            Intent intent = new Intent(activity, ChangeThemeActivity.class);
            intent.addFlags(65536);
            intent.putExtra("com.galmefen.settings_manager.NEW_MODE_KEY", newMode);
            activity.startActivity(intent);
        }
    }

    @Override // d.b.k.l_2
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int newMode = getIntent().getIntExtra("com.galmefen.settings_manager.NEW_MODE_KEY", -1);
        if (newMode != n.b_3) {
            // new Handler() binds to the calling thread's looper, and onCreate runs on the main
            // thread, so run executes there 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    n.q(newMode);
                    ChangeThemeActivity.this.finish();
                }
            }, 1000);
            return;
        }
        finish();
    }
}
