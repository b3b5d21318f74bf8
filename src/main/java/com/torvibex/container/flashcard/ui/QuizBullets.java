/*
 * Draws one bullet per quiz card in one or two rows and changes their look as cards change state.
 * Each bullet is an ImageView whose drawable level selects unanswered, queued, correct or wrong.
 * The constructor builds bullets from the quiz's current cards; refresh rebuilds them, and
 * updateBullets maps each card's state to a level, animating only cards currently shown.
 * bulletImages holds bullets in card order, first row then second, so bullet i belongs to card i
 * and both lists must have the same size.
 */
package com.torvibex.container.flashcard.ui;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.flashcard.quiz.FlashCard;
import com.torvibex.container.flashcard.quiz.FlashCardQuiz;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Controls colored bullets which show quiz progress.
 */
class QuizBullets {
    /**
     * More cards than this are split over two rows.
     */
    private static final int QUIZ_BULLETS_MAX_ROW_CAPACITY = 10;
    /**
     * Levels set on each bullet's drawable; animateBullet compares them with the drawable's
     * current level.
     */
    private static final int BULLET_UNANSWERED = 1;
    private static final int BULLET_QUEUE = 2;
    private static final int BULLET_CORRECT = 3;
    private static final int BULLET_WRONG = 4;

    private final LayoutInflater inflater;
    /**
     * Both animations are shared by every bullet, and animateBullet replaces their listeners on
     * each call.
     */
    private final Animation shrinkAnimation;
    private final Animation growAnimation;
    private final FlashCardQuiz quizCards;
    private List<ImageView> bulletImages;
    private final LinearLayout firstRow;
    private final LinearLayout secondRow;

    QuizBullets(final View rootView, final FlashCardQuiz quizCards) {
        inflater = LayoutInflater.from(rootView.getContext());
        shrinkAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.shrink_from_bottom);
        growAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.grow_from_top);
        this.quizCards = quizCards;
        firstRow = (LinearLayout) rootView.findViewById(R.id.quiz_bullets_first);
        secondRow = (LinearLayout) rootView.findViewById(R.id.quiz_bullets_second);
        createBullets();
    }

    private void animateBullet(final ImageView bulletImage, final int imageLevel, final Animation.AnimationListener listener) {
        // Skips the animation when the level already matches and no listener waits; with a
        // listener it animates anyway so the listener is still called.
        if (imageLevel != bulletImage.getDrawable().getLevel() || listener != null) {
            shrinkAnimation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(final Animation animation) {
                            //do nothing
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // The level changes only once the shrink ends, so the grow animation
                            // reveals the new look.
                            bulletImage.setImageLevel(imageLevel);
                            if (listener != null) {
                                growAnimation.setAnimationListener(listener);
                            }
                            bulletImage.startAnimation(growAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                            //do nothing
                        }
                    }
            );
            bulletImage.startAnimation(shrinkAnimation);
        }
    }

    private void createBullets() {
        final int bulletCount = quizCards.getCards().size();
        bulletImages = new ArrayList<ImageView>(bulletCount);

        // Clearing both rows first lets refresh rebuild without duplicating bullets; with no cards
        // the rows stay empty.
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        if (bulletCount == 0) {
            //do nothing
            return;
        }

        Pair<Integer, Integer> bulletRows = new Pair<Integer, Integer>(bulletCount, 0);
        if (bulletCount > QUIZ_BULLETS_MAX_ROW_CAPACITY) {
            // Above 10 cards the first row takes the larger half: 15 cards give 8 and 7, while 10
            // cards stay in one row of 10.
            final int secondRowCount =  bulletCount / 2;
            bulletRows = new Pair<Integer, Integer>(bulletCount - secondRowCount, secondRowCount);
        }

        firstRow.setVisibility(bulletRows.first > 0 ? View.VISIBLE : View.INVISIBLE);
        for (int i = 0; i < bulletRows.first; i++) {
            final View bulletView = inflater.inflate(R.layout.mflashcard_quiz_bullet, firstRow, false);
            final ImageView image = (ImageView) bulletView.findViewById(R.id.flashcard_bullet_image_view);
            // New bullets always start as unanswered.
            image.setImageLevel(BULLET_UNANSWERED);
            bulletImages.add(image);
            firstRow.addView(bulletView);
        }

        // An empty second row is GONE so it takes no layout space.
        secondRow.setVisibility(bulletRows.second > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < bulletRows.second; i++) {
            final ImageView image = (ImageView) inflater.inflate(R.layout.mflashcard_quiz_bullet, secondRow, false)
                    .findViewById(R.id.flashcard_bullet_image_view);
            image.getDrawable().setLevel(BULLET_UNANSWERED);
            bulletImages.add(image);
            secondRow.addView(image);
        }
    }

    /**
     * Recreate bullets and displays appropriate colors.
     */
    public void refresh() {
        createBullets();
        updateBullets(null);
    }

    /**
     * Updates bullets with corresponding animation.
     * Bullets color depends on answer correctness and appears with animation.
     * @param animationListener listener, invoked on grow animation end.
     */
    public void updateBullets(final Animation.AnimationListener animationListener) {
        final int bulletCount = quizCards.getCards().size();
        // Throws when the quiz's card count changed since the bullets were built; refresh rebuilds
        // them to match.
        if (bulletImages.size() != bulletCount) {
            throw new IllegalStateException("Size of bullets list not equals size of cards list. " +
                    "BulletsSize:" + bulletImages.size() + "QuizCardsSize:" + bulletCount);
        }
        if (bulletCount == 0) {
            return;
        }
        final List<FlashCard> listCards = quizCards.getCards();
        for (int i = 0; i < listCards.size(); i++) {
            final FlashCard card = listCards.get(i);
            final ImageView bulletImage = bulletImages.get(i);
            // Cards being shown are animated to the queued look; completed cards jump straight to
            // correct or wrong; waiting cards reset to unanswered; other states keep their bullet
            // as is.
            switch (card.getState()) {
                case SHOWING_FRONT_SIDE:
                case SHOWING_BACK_SIDE:
                    animateBullet(bulletImage, BULLET_QUEUE, animationListener);
                    break;
                case COMPLETE:
                    if (card.isCorrect()) {
                        bulletImage.setImageLevel(BULLET_CORRECT);
                    } else {
                        bulletImage.setImageLevel(BULLET_WRONG);
                    }
                    break;
                case WAIT_FOR_SHOW:
                    bulletImage.setImageLevel(BULLET_UNANSWERED);
                    break;
                default:
                   //do nothing
            }
            // Redraws the bullet so a level set without animation appears at once.
            bulletImage.invalidate();

        }
    }
}
