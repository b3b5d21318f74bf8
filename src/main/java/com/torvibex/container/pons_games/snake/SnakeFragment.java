package com.torvibex.container.pons_games.snake;

import com.torvibex.container.pons_games.GameFragment;

/**
 * A game of the word-game list whose rules no line of this program gives: only its place in the
 * list stands here, so it shows nothing.
 */
public class SnakeFragment extends GameFragment {
}
