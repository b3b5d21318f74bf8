package com.torvibex.container.evrivo_games;

import com.torvibex.ActionBarActivity;

/**
 * The hangman game's start screen, which the drawer's HANGMAN entry opens. The game itself is not
 * part of this program (no line of it gives its rules), so the screen stays empty.
 */
public class HangmanStartActivity extends ActionBarActivity {
}
