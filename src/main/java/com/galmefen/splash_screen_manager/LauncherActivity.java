/*
 * Splash activity that waits 1500 ms, then marks the splash as shown through the shared
 * SplashScreenController, opens the next screen and finishes itself. The delayed task is posted on
 * a Handler so that onDestroy can cancel it.
 */
package com.galmefen.splash_screen_manager;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.dictionary.splash.SplashScreenController;
import app.dictionary.splash.SplashScreens;

public class LauncherActivity extends AppCompatActivity {

    public Handler handler = new Handler();
    public Runnable finishRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                SplashScreenController controller = (SplashScreenController) SplashScreens.manager;
                controller.markShown();
                controller.openNextScreen(LauncherActivity.this);
                LauncherActivity.this.finish();
            }
        };
        handler.postDelayed(finishRunnable, 1500);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here stops the runnable from opening the next screen after the activity is
        // gone.
        handler.removeCallbacks(finishRunnable);
        handler.removeCallbacksAndMessages(null);
    }
}
