package com.torvibex.container.pons_games;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The board of a word game. Once the game is over, touches no longer reach the cells (clicks the
 * game performs itself still do).
 */
public class GameLayout extends FrameLayout {
    private boolean gameOver;

    public GameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return gameOver || super.onInterceptTouchEvent(event);
    }
}
