/*
 * Launcher screen that hands control to the splash screen manager and then finishes itself.
 * onCreate picks the timing from the splash drawable's type, either running the hand-off task at
 * once or posting it with a 1.5 second delay. onDestroy removes that task from the handler, so an
 * activity destroyed during the wait launches nothing.
 */
package com.galmefen.splash_screen_manager;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.modules.splash.R;
import app.modules.splash_screen.BaseSplashScreenManager;
import app.modules.splash_screen.SplashScreenManager;
import app.modules.splash_screen.SplashScreenManagerHolder;

public class BaseLauncherActivity extends AppCompatActivity
{
    /**
     * Created in the constructor, so it is bound to the looper of the thread that creates the
     * activity.
     */
    public Handler handler;
    public Runnable launchTask;

    public BaseLauncherActivity() {
        this.handler = new Handler();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Built before the branch, so the same instance can be posted here and removed in
        // onDestroy.
        this.launchTask = () -> launchAndFinish(this);
        // A nine-patch splash is launched at once, any other one is shown for a moment first
        if (!(ContextCompat.getDrawable(this, R.drawable.splash_screen) instanceof NinePatchDrawable)) {
            this.handler.postDelayed(this.launchTask, 1500L);
        }
        else {
            // Runs before super.onCreate, so finish() is called while onCreate is still in
            // progress.
            this.launchTask.run();
        }
        super.onCreate(bundle);
    }

    public void launchAndFinish(final Context context) {
        final SplashScreenManager launcher = SplashScreenManagerHolder.manager;
        // With no registered manager nothing is launched, but the activity still finishes.
        if (launcher != null) {
            final BaseSplashScreenManager splashScreenManager = (BaseSplashScreenManager) launcher;
            splashScreenManager.finishSplash();
            splashScreenManager.launchNext(context);
        }
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacks cancels the pending launch; the null token then also drops any other
        // messages queued on this handler.
        this.handler.removeCallbacks(this.launchTask);
        this.handler.removeCallbacksAndMessages(null);
    }
}
