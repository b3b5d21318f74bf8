package com.torvibex.container.pons_games;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;

/**
 * Shown when a game is won (arguments "game_number", the game's place in the list, and
 * "gameClass"): the game's name and a button for the next question of the same game.
 */
public class YouWinFragment extends Fragment {
    private static final int[] GAME_NAMES = {R.string.memory, R.string.word_combinator, R.string.snake,
            R.string.alphabet_soup, R.string.profi_test};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView name = new TextView(getActivity());
        name.setGravity(Gravity.CENTER);
        name.setText(GAME_NAMES[getArguments().getInt("game_number")]);
        layout.addView(name);
        Button next = new Button(getActivity());
        next.setText(R.string.menu_new_game);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GameActivity) getActivity()).startNewGame(getArguments().getString("gameClass"));
            }
        });
        layout.addView(next);
        return layout;
    }
}
