/*
 * A word-puzzle screen: the letters of an answer are scattered into tappable cells laid out in
 * centred rows, and the player taps cells to spell the answer in a text field, then checks it.
 * onCreate loads the question and answer through restoreAnswerState, either from saved state or
 * from the fragment arguments. onViewCreated wires the buttons, then rebuilds cells from saved
 * letters (restoreCells) or creates new ones (populateCells); both end in positionCells. Every
 * click is dispatched by view id in onClick, and cell taps pass through toggleCell, which
 * maintains selectedCells and redraws the field. The fields cells, selectedCells, shuffledIndexes
 * and isGameOver are shared by all these steps and are saved in onSaveInstanceState.
 */
package com.torvibex.container.pons_games.alphabet_soup;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.GameLayout;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.profitest.ProfitestFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AlphabetSoupFragment extends GameFragment implements View.OnClickListener {
    /**
     * Cells in the order they were tapped; the answer field is built from this order, and a cell
     * is never held twice because toggleCell removes it when it is already present.
     */
    private final List<View> selectedCells = new LinkedList<>();
    /**
     * cells.get(i) always shows letter i of the answer, in lower case; where it appears on screen
     * is decided by shuffledIndexes, not by this order.
     */
    private final List<View> cells = new LinkedList<>();
    private View rootView;

    private View solutionButton;
    private View checkButton;
    private EditText answerField;
    private View restartButton;

    private String question;
    private String answer;
    /**
     * 90% of the screen width in portrait, or of its height otherwise, in pixels; for example,
     * 1080 px gives 972.
     */
    private int gridWidth;
    /**
     * One seventh of gridWidth, using integer division: 972 / 7 = 138.
     */
    private int cellSize;
    // store randomized indexes of letters for place randomization
    private ArrayList<Integer> shuffledIndexes;

    /**
     * Set by solvePuzzle and kept across recreation; while it is true, updateAnswerField shows the
     * real answer instead of the tapped letters.
     */
    private boolean isGameOver = false;

    private ImageView stateAnswerView;
    /**
     * Chosen at random in restoreAnswerState and used only to pick an entry of wayTranslations.
     */
    private int randomIndex;
    private String[] answers;

    /**
     * Entry 3 is this class; its name is handed to the win screen.
     */
    private Class[] gameClasses;
    private String changedLangTo, changedLangFrom;
    private String[] questions;
    private ArrayList<Boolean> wayTranslations = new ArrayList<Boolean>();

    private final Random random = new Random();

    /**
     * Bundle key shared by onSaveInstanceState and restoreAnswerState.
     */
    private final String indexesKey = "shuffledIndexes";

    /**
     * State of cells.
     */
    private enum CellState {
        CELL_UNSELECTED(0),
        CELL_SELECTED(1),
        CELL_FAILED(2),
        CELL_WIN(3);

        /**
         * Must correspond with level of appropriate state drawable.
         */
        private final int value;

        CellState(int value) {
            this.value = value;
        }

        /**
         * Level of a state drawable that corresponds to this state.
         */
        int getValue() {
            return value;
        }
    }

    /**
     * Moves cells from the longest rows to the shortest one until the rows differ by at most one cell.
     *
     * @param row lengths of the rows
     * @return balanced row lengths
     */
    private ArrayList<Integer> balanceRowLengths(ArrayList<Integer> row){
        // Works on an int copy, finds the longest row, then moves one cell at a time from the last
        // longest row to the shortest row until the lengths differ by at most one.
        int minRowLength = 0;
        int minRowIndex = 0;
        int maxRowLength = 0;
        int[] rowArray = new int[row.size()];
        for (int i = 0; i < row.size(); i++){
            rowArray[i] = row.get(i);
        }
        for (int i = 0; i < rowArray.length; i++){
            if (maxRowLength < rowArray[i]){
                maxRowLength = rowArray[i];
            }
        }
        minRowLength = maxRowLength;
        for (int i = 0; i < rowArray.length; i++){
            // The callers pass only full rows followed by one remainder row, so the shortest row
            // found here is the last row.
            if (minRowLength > row.get(i)){
                minRowLength = rowArray[i];
                minRowIndex = i;
            }
        }
        // Example with 13 letters in portrait: [6,6,1] becomes [6,5,2], then [5,5,3], then
        // [5,4,4], and stops because 5 - 4 = 1.
        while(maxRowLength - minRowLength > 1){
            for (int i = rowArray.length - 1; i > -1; i--){
                if(rowArray[i] == maxRowLength){
                    rowArray[i] -= 1;
                    rowArray[minRowIndex] += 1;
                    break;
                }
            }
            maxRowLength = 0;
            for (int i = 0; i < rowArray.length; i++){
                if (maxRowLength < rowArray[i]){
                    maxRowLength = rowArray[i];
                }
            }
            minRowLength = maxRowLength;
            for (int i = 0; i < rowArray.length; i++){
                if (minRowLength > row.get(i)){
                    minRowLength = rowArray[i];
                    minRowIndex = i;
                }
            }
        }
        row = new ArrayList<Integer>();
        for (int i = 0; i < rowArray.length; i++){
            row.add(rowArray[i]);
        }
        return row;
    }


    /**
     * Set cells' state of an answer.
     *
     * @param cell  a view of a cell to set
     * @param state target state
     */
    private void setCellState(View cell, CellState state) {
        if (cell != null) {
            cell.setAlpha(1);
            // The background is driven by its drawable level, so each CellState value picks one
            // look; the text turns white on unselected cells and black on all others.
            cell.getBackground().setLevel(state.getValue());
            if (cell instanceof TextView) {
                TextView tv = (TextView) cell;
                if (state == CellState.CELL_UNSELECTED) {
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Create cells and fill them with text from the answer.
     *
     * @param answerLayout a layout that serves as a container for cells
     */
    private void populateCells(GameLayout answerLayout) {
        // Rebuilds from scratch, so any earlier views and selection are discarded before new ones
        // are inflated.
        answerLayout.removeAllViews();

        cells.clear();
        selectedCells.clear();

        // cellSize must be current before the layout params below are sized.
        updateCellSize(activity.getResources().getConfiguration());

        final List<View> unusedCells = new LinkedList<>();

        for (int i = 0; i < answer.length(); i++) {
            View cell = activity.getLayoutInflater().
                    inflate(R.layout.cell, answerLayout, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
            lp.height = cellSize;
            lp.width = cellSize;
            cell.setOnClickListener(this);
            setCellState(cell, CellState.CELL_UNSELECTED);
            answerLayout.addView(cell);
            unusedCells.add(cell);
        }
        // gridWidth / 7 uses integer division and equals cellSize, so Size is the cell size plus
        // the spacing dimension, which is the pitch between neighbouring cells; the text size is
        // half of it.
        float memoryCompensator = gridWidth / 7;
        float Size = (getResources().getDimension(R.dimen.alphabet_soup_cell_spacing) + memoryCompensator);

        for (int i = 0; i < answer.length(); i++) {
            View cell = null;
            boolean v = unusedCells.size() > 0;
            // Each letter is given to a randomly chosen view that has no letter yet, and removing
            // it afterwards means every view gets exactly one letter.
            cell = unusedCells.get(v ? random.nextInt(unusedCells.size()) : 0);
            unusedCells.remove(cell);
            ((TextView) cell).setText(answer.substring(i, i + 1).toLowerCase());
            ((TextView) cell).setTextSize(TypedValue.COMPLEX_UNIT_PX, Size /2 );
            cells.add(cell);

        }
        // generate shuffled indexes of cells
        int N = cells.size();
        shuffledIndexes = new ArrayList<Integer>();

        // Draws random indexes and keeps only new ones until all N appear, which gives a random
        // order of the cells; when N is 0 the loop ends at once.
        while (shuffledIndexes.size() != cells.size()) {
            int r = (int) (Math.random() * N);
            if (!shuffledIndexes.contains(r)) {
                shuffledIndexes.add(r);
            }
        }
        // Margins are set only after shuffledIndexes exists, because positionCells reads it.
        positionCells();
    }

    private void updateAnswerField() {
        final StringBuilder sb = new StringBuilder();

        // After a reveal, the field shows as many characters of the answer, in its own casing, as
        // there are selected cells.
        if (isGameOver) {
            // show answer
            for (int i = 0; i < selectedCells.size(); i++) {
                try {
                    sb.append(answer.charAt(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // show selected cells' contents
            for (int i = 0; i < selectedCells.size(); i++) {
                CharSequence chars = ((TextView) selectedCells.get(i)).getText();
                sb.append(chars);
            }
            // Each tapped letter that matches the answer at the same position is replaced by the
            // answer's character, restoring its capital; for example, answer "Rome" with r and o
            // tapped shows "Ro".
            for (int i = 0; i < selectedCells.size(); i++) {
                if (((TextView) selectedCells.get(i)).getText().charAt(0)
                        == answer.toLowerCase().charAt(i)) {
                    sb.replace(i, i + 1, "" + answer.charAt(i));
                }
            }
        }

        answerField.setText(sb);

        Button backspaceButton = (Button) findGameView(R.id.backspace_button);
        // Check and backspace are offered only while something is selected and the game is still
        // running.
        boolean hasSelected = sb.length() > 0 && !isGameOver;
        checkButton.setEnabled(hasSelected);
        backspaceButton.setVisibility(hasSelected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Positions cells in balanced rows depending on screen orientation and cell size.
     */
    private void positionCells() {

        float memoryCompensator = gridWidth / 7;
        float Size = (getResources().getDimension(R.dimen.alphabet_soup_cell_spacing) + memoryCompensator);

        int amountOfLetters = answer.length();
        int rowIndex = 0;
        ArrayList<Integer> rowLengths = new ArrayList<Integer>();

        int maxRowLength = 0;

        int screenOrientation = activity.getResources().getConfiguration().orientation;
        // At most 10 cells fit in a row in landscape and 6 in portrait.
        int maxRowEl = 10;
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            maxRowEl = 6;
        }
        // Splits the letters into full rows plus one remainder row; 12 letters in portrait give
        // [6,6], and 6 letters give [6], so a row of zero is never added for a non-empty answer.
        while (amountOfLetters > maxRowEl) {
            amountOfLetters -= maxRowEl;
            rowLengths.add(maxRowEl);
        }
        rowLengths.add(amountOfLetters);
        ArrayList<Integer> balancedRowLengths = new ArrayList<Integer>();

        balancedRowLengths.addAll(balanceRowLengths(rowLengths));

        for (int i = 0; i < balancedRowLengths.size(); i++){
            if (maxRowLength < balancedRowLengths.get(i)){
                maxRowLength = balancedRowLengths.get(i);
            }
        }

        for (int i = 0; i < cells.size(); i++) {
            int box = 0;
            int sec_length = 0;
            // Walks the rows until the running total passes i, so sec_length becomes the end of
            // the row that holds slot i; with rows [5,4,4] and i = 6 this gives row 1 and position
            // (6 - 5) % 4 = 1.
            while (i > sec_length - 1) {
                try {
                    sec_length += balancedRowLengths.get(box);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                box++;
            }
            rowIndex = box - 1;
            int index_box = (i - (sec_length - balancedRowLengths.get(box - 1)))
                    % balancedRowLengths.get(box - 1);
            // Slot i is filled by the cell chosen through the permutation, which is what scatters
            // the letters on screen.
            FrameLayout.LayoutParams cellParams = (FrameLayout.LayoutParams) cells.get(
                    shuffledIndexes.get(i)).getLayoutParams();

            // Each row is centred against the widest row by half of the missing width plus
            // spacing; when the letter count divides evenly by the widest row, for example 12
            // letters in rows [6,6], odd rows also shift by half a pitch to give a staggered look.
            if (answer.length() % maxRowLength == 0) {
                cellParams.leftMargin = ((maxRowLength * (int) Size) -
                        (balancedRowLengths.get(rowIndex) * (int) Size)
                        + (int) getResources().getDimension(R.dimen.alphabet_soup_cell_spacing)) / 2 +
                        index_box * (int) Size + (rowIndex % 2) * (int) Size / 2;
            } else {
                cellParams.leftMargin = ((maxRowLength * (int) Size) -
                        (balancedRowLengths.get(rowIndex) * (int) Size)
                        + (int) getResources().getDimension(R.dimen.alphabet_soup_cell_spacing)) / 2 + index_box * (int)
                        Size;
            }
            // Rows are stacked one pitch apart from the top.
            cellParams.topMargin = rowIndex * (int) Size;
        }
    }

    /**
     * Calculate size of a cell based on screen orientation.
     *
     * @param config configuration of the device
     */
    private void updateCellSize(Configuration config) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // The orientation is read from the current resources; portrait uses the screen width and
        // other orientations use the height.
        float usefulScreenWidth = (getResources().
                getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                ? displayMetrics.widthPixels
                : displayMetrics.heightPixels;
        gridWidth = (int) (usefulScreenWidth * 0.9);
        cellSize = gridWidth / 7;
    }

    /**
     * Unselect all cells.
     */
    private void clearSelection() {
        // performClick goes through toggleCell, which removes the cell from selectedCells, so
        // iterating over a copy avoids changing the list while it is being walked; each click also
        // refreshes the field.
        List<View> clonedCellList = new LinkedList<>(selectedCells);
        for (View view : clonedCellList) {
            view.performClick();
        }
    }

    /**
     * Restore state of the game based on saved instance state.
     *
     * @param state saved instance state.
     */
    private void restoreAnswerState(Bundle state) {
        // The same reader serves both saved state and the first-launch arguments, so both must use
        // the same keys.
        isGameOver = state.getBoolean("isGameOver");
        answers = (String[]) state.getSerializable("answers");
        questions = (String[]) state.getSerializable("questions");
        wayTranslations = (ArrayList<Boolean>) state.getSerializable("waytranslations");
        // The activity's intent must carry extras with both language codes, and they are read
        // again on every restore.
        changedLangTo = activity.getIntent().getExtras().getString("changedLangTo");
        changedLangFrom = activity.getIntent().getExtras().getString("changedLangFrom");
        // answers must be non-empty, and wayTranslations must have an entry at every index of
        // answers.
        randomIndex = (int) (Math.random() * answers.length);
        question = state.getString("question");
        answer = state.getString("answer");
        // When either language is "en" and the chosen flag is false, a leading "to " is removed
        // from the answer before the letters are laid out. A state with saved cells already holds
        // the final answer.
        if (!state.containsKey("cellsText") && (changedLangFrom.equals("en") || changedLangTo.equals("en")) && wayTranslations.get(randomIndex) == false) {
            if (answer.startsWith("to ") == true) {
                answer = answer.substring(3);
            }
        }
        // restore saved letter indexes
        try {
            // A missing key yields null here; populateCells then builds a fresh permutation, while
            // restoreCells relies on the saved one, which must match the saved cell count.
            shuffledIndexes = (ArrayList<Integer>) state.getSerializable(indexesKey);
        } catch (Exception e) {
            int N = cells.size();
            shuffledIndexes = new ArrayList<Integer>();

            while (shuffledIndexes.size() != cells.size()) {
                int r = (int) (Math.random() * N);
                if (!shuffledIndexes.contains(r)) {
                    shuffledIndexes.add(r);
                }
            }
        }
    }

    /**
     * Checks whether the user wrote a correct answer.
     *
     * @param v view of the clicked button
     */
    private void checkAnswer(View v) {
        checkButton.setEnabled(false);//prevent multiple clicks
        Log.d("слова", answerField.getText().toString() + "\t" + answer);
        // The match ignores case, so lower-case cell letters can equal a capitalised answer.
        boolean solved = answerField.getText().toString()
                .toLowerCase().equals(answer.toLowerCase());
        stateAnswerView = (ImageView) findGameView(R.id.stateanswer);
        if (solved) {
            // On success the field is overwritten with the answer in its own casing, and cells and
            // buttons are disabled so nothing changes during the pause.
            answerField.setText(answer);
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_correct);
            stateAnswerView.setBackgroundResource(R.drawable.alphabet_soup_correct_mark);
        } else {
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_incorrect);
            stateAnswerView.setBackgroundResource(R.drawable.alphabet_soup_incorrect_mark);
        }
        if (solved) {
            for (int i = 0; i < cells.size(); i++) {
                cells.get(i).setEnabled(false);
            }
            checkButton.setEnabled(false);
            solutionButton.setEnabled(false);
            activity.findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);

            // show the win screen after a short pause
            int delay = 1000;
            // After one second the screen is replaced by the win screen, which is given this
            // game's number and class name so it can offer this game again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YouWinFragment youWinFragment = new YouWinFragment();
                    findGameView(R.id.solution_button).setEnabled(true);
                    Bundle bundle = new Bundle();
                    // put the game's number in to bundle
                    bundle.putInt("game_number", 3);
                    bundle.putString("gameClass", gameClasses[3].getCanonicalName());

                    youWinFragment.setArguments(bundle);
                    getFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, youWinFragment).commit();
                    activity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                }
            }, delay);


        } else {
            solutionButton.setEnabled(false);
            // On failure, after one second the selection is cleared, which empties the field and
            // disables check through updateAnswerField; then the marks are reset and solution is
            // enabled again.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearSelection();
                    stateAnswerView.setBackgroundResource(0);
                    answerField.setBackgroundResource(R.drawable.alphabet_soup_input);
                    findGameView(R.id.solution_button).setEnabled(true);
                }
            }, 1000);

        }
    }

    /**
     * Requires rootView, so this works only after onCreateView.
     */
    private View findGameView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Hides the controls and flags the layout as finished; the cells themselves stay clickable so
     * the reveal can select them.
     */
    private void showGameOver() {
        solutionButton.setEnabled(false);
        checkButton.setEnabled(false);
        findGameView(R.id.backspace_button).setEnabled(false);
        findGameView(R.id.backspace_button).setVisibility(View.GONE);
        solutionButton.setVisibility(View.GONE);
        checkButton.setVisibility(View.GONE);
        GameLayout answerLayout =(GameLayout) findGameView(R.id.answer_layout);
        answerLayout.setGameOver(true);
    }

    /**
     * Show the original contents of the cells.
     *
     * @param v view of the clicked button; used to set a timeout for animation
     */
    private void solvePuzzle(View v) {
        // isGameOver is set first so that each later click makes updateAnswerField print answer
        // characters instead of tapped letters.
        isGameOver = true;
        showGameOver();
        clearSelection();
        // Clicks the cells in cells order, 200 ms apart; since cells.get(i) holds letter i, the
        // answer appears one character at a time, so a 4-letter answer has clicks at 0, 200, 400
        // and 600 ms.
        for (int i = 0; i < cells.size(); i++) {
            int timeout = i * 200;
            final int index = i;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cells.get(index).performClick();
                }
            }, timeout);
        }
        // The restart button and the new-game action return once the last click is due, at
        // cells.size() * 200 ms (800 ms for 4 letters).
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                restartButton.setVisibility(View.VISIBLE);
                restartButton.setEnabled(true);
            }
        }, cells.size() * 200);
        activity.findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.action_new_game).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }, cells.size() * 200);
        com.torvibex.container.pons_games.OrientationLocker mF = new com.torvibex.container.pons_games.OrientationLocker(activity);
        // Orientation is locked for the reveal and released at the same delay, so the animation is
        // not cut short by a rotation.
        mF.lock();
        // release the orientation once the animation is over
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } catch (Exception e) {
                }
            }
        }, cells.size() * 200);
    }

    /**
     * Tapping toggles a cell: a selected cell is removed, wherever it sits in the order, and an
     * unselected one is appended at the end.
     */
    private void toggleCell(View cell) {
        if (selectedCells.contains(cell)) {
            selectedCells.remove(cell);
            setCellState(cell, CellState.CELL_UNSELECTED);
        } else {
            selectedCells.add(cell);
            setCellState(cell, CellState.CELL_SELECTED);
        }
        updateAnswerField();
    }

    /**
     * Rebuilds views from the saved letters in cells order, so each index keeps its letter and the
     * saved selection indexes stay valid.
     */
    private void restoreCells(Bundle savedInstanceState) {
        char[] cellsText =
                (char[]) savedInstanceState.getSerializable("cellsText");
        ArrayList<Integer> activatedCellsIndexes = (ArrayList<Integer>)
                savedInstanceState.getSerializable("activatedCellsIndexes");
        FrameLayout answerLayout = (FrameLayout) findGameView(R.id.answer_layout);
        answerLayout.removeAllViews();

        cells.clear();
        selectedCells.clear();
        updateCellSize(activity.getResources().getConfiguration());
        for (char c : cellsText) {
            TextView cell = (TextView) activity.getLayoutInflater().
                    inflate(R.layout.cell, answerLayout, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
            lp.height = cellSize;
            lp.width = cellSize;
            float memoryCompensator = gridWidth / 7;
            float Size = (getResources().getDimension(R.dimen.alphabet_soup_cell_spacing) + memoryCompensator);
            cell.setOnClickListener(this);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, Size /2 );
            cells.add(cell);
            cell.setOnClickListener(this);
            answerLayout.addView(cell);
            cell.setText(c + "");
        }
        // Selected cells are re-added in the saved tap order, so the answer field shows the same
        // text as before.
        for (int i = 0; i < activatedCellsIndexes.size(); i++) {
            View cell = cells.get(activatedCellsIndexes.get(i));
            selectedCells.add(cell);
            setCellState(cell, CellState.CELL_SELECTED);
        }
        updateAnswerField();
        // The field is redrawn before positioning; positionCells uses the shuffledIndexes restored
        // in onCreate.
        positionCells();
    }

    private void onBackspaceClick() {
        // get the last cell in the selected list
        if (selectedCells.size() != 0) {
            // The last tapped cell is clicked again, and toggleCell removes it, which deletes the
            // last letter from the field.
            View cell = selectedCells.get(selectedCells.size() - 1);
            cell.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After recreation of a finished game, the restart button is shown again.
        if (isGameOver) {
            findGameView(R.id.button_restart_profi).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation; it is detached from its old parent first,
        // because Android lets a view belong to only one parent.
        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.alphabet_soup, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over arguments; if neither supplies a question and answer, creation
        // fails.
        if (savedInstanceState != null) {
            restoreAnswerState(savedInstanceState);
        } else {
            final Bundle arguments = getArguments();
            if (arguments != null) {
                restoreAnswerState(arguments);
            }
        }
        if (question == null || answer == null) {
            throw new IllegalArgumentException("Fragment arguments are not set.");
        }
        gameClasses = new Class[5];
        gameClasses[0] = MemoryFragment.class;
        gameClasses[1] = WordcombinatorFragment.class;
        gameClasses[2] = SnakeFragment.class;
        gameClasses[3] = AlphabetSoupFragment.class;
        gameClasses[4] = ProfitestFragment.class;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons and the answer field are looked up before the cells are built, because
        // restoreCells calls updateAnswerField, which uses them.
        solutionButton = findGameView(R.id.solution_button);
        solutionButton.setOnClickListener(this);
        checkButton = findGameView(R.id.check_button);
        checkButton.setOnClickListener(this);
        checkButton.setEnabled(false);

        findGameView(R.id.backspace_button).setVisibility(View.INVISIBLE);
        findGameView(R.id.backspace_button).setOnClickListener(this);

        restartButton = findGameView(R.id.button_restart_profi);
        restartButton.setOnClickListener(this);

        TextView text = (TextView) findGameView(R.id.question_text_view);
        text.setText(question);
        answerField = (EditText) findGameView(R.id.answer_text_field);
        answerField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType
                .TYPE_CLASS_TEXT);
        // Saved letters mean the layout already existed, so the same letters are reused instead of
        // being shuffled anew.
        if (savedInstanceState != null && savedInstanceState.containsKey("cellsText")) {
            restoreCells(savedInstanceState);
        } else {
            GameLayout answerLayout = (GameLayout) findGameView(R.id.answer_layout);
            populateCells(answerLayout);
        }
        if (isGameOver) {
            showGameOver();
        }
        // This listener replaces the one set above, so restart triggers the activity's new-game
        // action.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.findViewById(R.id.action_new_game).performClick();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("question", question);
        outState.putString("answer", answer);
        outState.putBoolean("isGameOver", isGameOver);
        outState.putSerializable("answers", answers);
        outState.putSerializable("questions", questions);
        outState.putSerializable("waytranslations", wayTranslations);
        outState.putSerializable(indexesKey, shuffledIndexes);
        // Letters are saved in cells order, and every cell has one character.
        char[] cellsText = new char[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            cellsText[i] = ((TextView) cells.get(i)).getText().charAt(0);
        }
        // Selected cells are saved as their positions in cells, in tap order.
        ArrayList<Integer> activatedCellsIndexes = new ArrayList<>();
        for (int i = 0; i < selectedCells.size(); i++) {
            activatedCellsIndexes.add(cells.indexOf(selectedCells.get(i)));
        }
        // The presence of "cellsText" both makes onViewCreated call restoreCells and stops
        // restoreAnswerState from trimming an answer that was already trimmed.
        outState.putSerializable("cellsText", cellsText);
        outState.putSerializable("activatedCellsIndexes", activatedCellsIndexes);
    }

    @Override
    public void onClick(View v) {
        // All letter cells share the id cell_text_view from their layout, so one case covers every
        // cell.
        switch (v.getId()) {
            case R.id.solution_button:
                solvePuzzle(v);
                break;
            case R.id.check_button:
                checkAnswer(v);
                break;
            case R.id.backspace_button:
                onBackspaceClick();
                break;
            case R.id.cell_text_view:
                toggleCell(v);
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // resize letter cells
        updateCellSize(newConfig);
        positionCells();
    }
}
