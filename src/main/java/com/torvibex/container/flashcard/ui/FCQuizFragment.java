/*
 * Runs a flashcard quiz. Each card's front HTML is shown in one WebView, then the card frame flips
 * through two 90-degree 3D rotations to show the back in a second WebView, and the user's right or
 * wrong answer is recorded before the quiz moves on. Card HTML arrives asynchronously through
 * CardHtmlListener callbacks, and the back side is loaded only after its HTML, the front page load
 * and an animation have all finished. Quiz progress lives in a FlashCardQuiz that is written to
 * the instance-state Bundle and rebuilt from it. The session only starts once the opening fade-in
 * ends. The delete menu item is switched off during loads and animations and switched back on when
 * a card side is fully shown.
 */
package com.torvibex.container.flashcard.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.flashcard.FlashcardManager;
import com.torvibex.container.flashcard.model.Flashcard;
import com.torvibex.container.flashcard.model.WordRef;
import com.torvibex.container.flashcard.quiz.CardHtmlListener;
import com.torvibex.container.flashcard.quiz.FlashCard;
import com.torvibex.container.flashcard.quiz.FlashCard.CardSide;
import com.torvibex.container.flashcard.quiz.FlashCard.CardState;
import com.torvibex.container.flashcard.quiz.FlashCardQuiz;
import com.torvibex.container.flashcard.quiz.QuizSnapshot;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.WordItem;
import com.evrivo.translation.ArticleView;
import com.evrivo.widget.Rotate3dAnimation;

public class FCQuizFragment extends Fragment implements OnClickListener, CardHtmlListener {

	/**
	 * COMPLETE is set when the quiz has no next card or when every stored flashcard has been
	 * deleted; onConfigurationChanged does nothing in that state.
	 */
	public enum QuizState {
		IN_PROGRESS,
		COMPLETE
	}

	/**
	 * Exposed to page scripts as "Android". Its methods are called off the UI thread, so each
	 * posts its work to a Handler made when the bridge was created in onCreateView, before it
	 * touches views or menu items.
	 */
	private class ScriptBridge {

		private final WebView webView;
		private final Handler handler = new Handler();

		private ScriptBridge(WebView webView) {
			this.webView = webView;
		}

		/**
		 * Behaves as if the sound menu item had been tapped, so it needs soundItem to be set by
		 * onCreateOptionsMenu.
		 */
		@JavascriptInterface
		public void pronounce() {
			handler.post(new Runnable() {
				@Override public void run() {
					onOptionsItemSelected(soundItem);
				}
			});
		}

		/**
		 * Ignores top and bottom and calls the page's own scrollToFirstHighLight function.
		 */
		@JavascriptInterface
		public void scrollToFirstHighLight(int top, int bottom) {
			handler.post(new Runnable() {
				@Override public void run() {
					webView.loadUrl("javascript:scrollToFirstHighLight()");
				}
			});
		}
	}

	/**
	 * Handles every link in a card page and always returns true, so the WebView itself never
	 * navigates.
	 */
	private class SoundLinkClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			Uri uri = Uri.parse(url);

			String scheme = uri.getScheme();
			// The first path segment is the part id. If there is no segment or it is not a number,
			// the exception is swallowed and partId stays 0. For "sound:/3?id=17", partId is 3 and
			// artId is 17.
			int partId = 0;
			try {
				partId = Integer.parseInt(uri.getPathSegments().get(0));
			} catch (Exception e) {
			}
			if (scheme.equals("sound")) {
				int artId = Integer.valueOf(uri.getQueryParameter("id"));
				ArticleView.showPopupOrBuy((ActionBarActivity)getActivity(), LaunchApplication.getInstance().getOrCreateSession(), partId, artId, uri.getQueryParameter("lang"));
			} else if (scheme.equals("extsnd")) {
				ArticleView.openExternalSound((ActionBarActivity)getActivity(), LaunchApplication.getInstance().getOrCreateSession(), uri, partId, uri.getQueryParameter("extDixtId"));
			}
			return true;
		}
	}

	/**
	 * A new instance is made for each front side shown. It waits for three events in any order
	 * (front page finished, back HTML ready, animation ended), and whichever arrives last triggers
	 * the back-side load.
	 */
	private class BackSideLoadListener extends SoundLinkClient implements AnimationListener, CardHtmlListener {

		private boolean pageFinished = false;
		private boolean animationEnded = false;
		private boolean htmlLoaded = false;

		/**
		 * The flags are never cleared, so the load happens once all three are true. currentHtml
		 * holds the back HTML by then.
		 */
		private void tryFinishLoad() {
			if (pageFinished && animationEnded && htmlLoaded) {
				backWebView.loadDataWithBaseURL("shdd:/card", currentHtml, "text/html", "utf-8", null);
				cardView.showStateAnimated(currentCard.getState(), longFadeAnimation);
				updateDeleteItem(true);
			}
		}

		@Override
		public void onCardHtmlReady(String html, CardSide side, FlashCard card, boolean initiatedByUser) {
			// Front-side HTML is delivered to the fragment's own onCardHtmlReady, not to this
			// listener.
			if (side != CardSide.BACK) {
				throw new IllegalStateException("This method may listen for Back side html");
			}
			// Overwrites the front HTML that onCardHtmlReady stored, so currentHtml now describes
			// the back side.
			currentHtml = html;
			htmlLoaded = true;
			tryFinishLoad();
		}

		/**
		 * Set as frontWebView's client, so this reports that the front page has loaded.
		 */
		@Override
		public void onPageFinished(WebView webView, String url) {
			pageFinished = true;
			tryFinishLoad();
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animationEnded = true;
			tryFinishLoad();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			updateDeleteItem(false);
		}
	}

	/**
	 * Second half of the flip. While the frame is edge-on at 90 degrees, the WebViews are swapped
	 * so the back appears as the rotation continues to 180.
	 */
	private final class ShowBackSideRunnable implements Runnable {

		@Override
		public void run() {
			// Find the center of the container
			final float centerX = cardFrame.getWidth() / 2.0f;
			// Pivot at the frame centre: a 400x600 frame gives (200, 300), and a depth of 0.7
			// times the width gives 280.
			final float centerY = cardFrame.getHeight() / 2.0f;
			frontWebView.setVisibility(View.INVISIBLE);
			backWebView.setVisibility(View.VISIBLE);
			backWebView.requestFocus();

			// Create a new 3D rotation with the supplied parameter
			// The animation listener is used to trigger the next animation
			final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 180, centerX, centerY, cardFrame.getWidth() * 0.7f, false);
			// 300 ms with deceleration, matching the 300 ms accelerating first half, for a 600 ms
			// flip in all.
			rotation.setDuration(300);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(flipBackListener);
			cardFrame.startAnimation(rotation);
		}
	}

	private final class FirstHalfFlipListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			// Posted rather than run directly, so the second rotation starts after the first
			// animation's end callback has returned.
			cardFrame.post(new ShowBackSideRunnable());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	private MenuItem soundItem;
	private MenuItem deleteItem;
	/**
	 * Remembers the wanted enabled state so that onCreateOptionsMenu can restore it when the menu
	 * is rebuilt.
	 */
	private boolean deleteEnabled;
	private CardStateView cardView;
	private QuizBullets cardPresenter;
	private WebView frontWebView;
	private WebView backWebView;
	private View cardFrame;
	private View rootView;
	private View progressBar;
	private Animation fadeInAnimation;
	private Animation longFadeAnimation;
	private Animation fadeOutAnimation;
	private FlashcardManager cardManager;
	private FlashCardQuiz quizSession;
	private QuizState state;
	private View bulletsPanel;

	private FlashCard currentCard;
	private WordItem currentWord;
	private String currentHtml;

	/**
	 * Bundle passed to onCreateView. It is read again when the fade-in ends: null starts a new
	 * quiz and non-null resumes the saved card.
	 */
	private Bundle savedState;
	private final Handler handler = new Handler();
	private boolean pendingLoad;
	/**
	 * True only after progressRunnable has really shown the bar, so cancelProgress plays the
	 * fade-out only for a bar that was visible.
	 */
	private boolean progressShown;
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (progressBar != null) {
				progressShown = true;
				progressBar.setVisibility(View.VISIBLE);
				progressBar.startAnimation(fadeInAnimation);
			}
		}
	};

	/**
	 * Listener for the opening fade-in, which is the point where the quiz session actually starts
	 * showing cards.
	 */
	private final AnimationListener fadeInListener = new AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			updateDeleteItem(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			bulletsPanel.clearAnimation();
			bulletsPanel.setVisibility(View.VISIBLE);
			cardFrame.setVisibility(View.VISIBLE);
			// Detached here so that later uses of fadeInAnimation, such as card-state fades, do
			// not restart the session.
			fadeInAnimation.setAnimationListener(null); // this is not
			// one-time listener
			restoreSession(savedState);
		}
	};

	/**
	 * Keyed by the WebView's hashCode, so configuring the same WebView twice reuses one bridge.
	 */
	private final SparseArrayCompat<ScriptBridge> scriptBridges = new SparseArrayCompat<>();

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void configureWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);

		if (scriptBridges.get(webView.hashCode()) == null) {
			scriptBridges.put(webView.hashCode(), new ScriptBridge(webView));
		}
		webView.addJavascriptInterface(scriptBridges.get(webView.hashCode()), "Android");
	}

	/**
	 * Builds the views and the quiz session but shows no card. The first card appears only when
	 * fadeInListener runs at the end of the fade-in.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		savedState = savedInstanceState;

		setHasOptionsMenu(true);

		initAnimations();
		rootView = inflater.inflate(R.layout.mflashcard_exercise_view, container, false);
		bulletsPanel = rootView.findViewById(R.id.quiz_panel_bullets);
		progressBar = rootView.findViewById(R.id.progressBar);

		cardView = new CardStateView(this, rootView);
		cardView.showState(CardState.WAIT_FOR_SHOW);
		cardView.getPanel().setVisibility(View.INVISIBLE);

		cardFrame = rootView.findViewById(R.id.card_frame);
		final int backgroundColor = getResources().getColor(R.color.fc_card_webview_background);
		frontWebView = (WebView)rootView.findViewById(R.id.card_webview_one);
		configureWebView(frontWebView);
		frontWebView.setBackgroundColor(backgroundColor);
		frontWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		final WebView backWebView = (WebView)rootView.findViewById(R.id.card_webview_two);
		configureWebView(backWebView);
		(this.backWebView = backWebView).setBackgroundColor(backgroundColor);
		backWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		savedState = savedInstanceState;
		if (savedState == null) {
			// A fresh quiz covers every flashcard in the session's saved state.
			quizSession = new FlashCardQuiz(LaunchApplication.getInstance().getOrCreateSession().saveState().getFlashcards());
			state = QuizState.IN_PROGRESS;
		} else {
			final QuizSnapshot snapshot = (QuizSnapshot)savedState.getSerializable("STATE_KEY_QUIZ");
			final long[] cardIds = savedState.getLongArray("STATE_KEY_CARD_BOX_IDS");
			// Rebuilds the quiz from its snapshot plus the flashcards found by the ids that
			// saveState stored, in the same order.
			quizSession = new FlashCardQuiz(snapshot, LaunchApplication.getInstance().getOrCreateSession().saveState().findFlashcards(cardIds));
			state = (QuizState)savedState.getSerializable("STATE_KEY_FRAGMENT_STATE");
		}
		cardPresenter = new QuizBullets(rootView, quizSession);
		// Both WebViews start with an empty page under the same base URL that all card pages use.
		frontWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);
		backWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);

		cardManager = FlashcardManager.create();
		// Card content is preloaded for every quiz card before any card is requested.
		cardManager.preload(quizSession.getCards());

		cardFrame.setVisibility(View.INVISIBLE);
		fadeInAnimation.setAnimationListener(fadeInListener);
		bulletsPanel.setVisibility(View.INVISIBLE);
		bulletsPanel.startAnimation(fadeInAnimation);
		cardFrame.startAnimation(fadeInAnimation);

		showHighlightPanel();

		return rootView;
	}

	/**
	 * Does nothing until the menu exists; deleteEnabled is also left unchanged in that case.
	 */
	private void updateDeleteItem(boolean enable) {
		if (deleteItem != null) {
			deleteEnabled = enable;
			deleteItem.setEnabled(enable);
			deleteItem.setIcon(ResourceHelper.getDrawable(getActivity(), enable ? R.drawable.icn_delete : R.drawable.icn_delete_dis));
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(R.id.export_group, false);
		menu.setGroupVisible(R.id.import_group, false);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (getActivity() instanceof MainNavDrawerActivity) {
			MainNavDrawerActivity activity = (MainNavDrawerActivity)getActivity();
			if (activity.getDrawerHelper() != null && activity.getDrawerHelper().isDrawerOpen()) {
				return;
			}
		}

		inflater.inflate(R.menu.flashcard_quiz, menu);
		soundItem = menu.findItem(R.id.sound);

		deleteItem = menu.findItem(R.id.delete);
		updateDeleteItem(deleteEnabled);
		updateSoundItem(true);
	}

	/**
	 * Updates the card's stats and marks it COMPLETE, then persists all flashcards before moving
	 * on, so the answer is saved even if no further card is shown.
	 */
	private void answerCard(boolean correct) {
		currentCard.setResult(correct);
		currentCard.getStats().setLastShownTime(System.currentTimeMillis());
		currentCard.getStats().incrementShown();
		if (correct) {
			currentCard.getStats().incrementCorrect();
		}
		currentCard.setState(CardState.COMPLETE);
		cardView.getPanel().setVisibility(View.INVISIBLE);
		updateDeleteItem(false);
		LaunchApplication.getInstance().getOrCreateSession().saveState().save();
		showNextCard();
	}

	/**
	 * When requestFrontSide returns false, a progress bar is scheduled and delete is disabled
	 * until onCardHtmlReady arrives.
	 */
	private void checkCardLoading(FlashCard card) {
		pendingLoad = card.requestFrontSide(this);
		if (!pendingLoad) {
			startProgressDelay();
			updateDeleteItem(false);
		}
	}

	@Override
	public void onCardHtmlReady(String html, CardSide side, FlashCard card, boolean initiatedByUser) {
		// Any pending or visible progress bar is removed as soon as any side's HTML arrives.
		cancelProgress();
		if (side.equals(CardSide.FRONT)) {

			// The same listener is the front WebView's client, the bullets' animation listener and
			// the back-side HTML listener, so it sees all three events that it waits for.
			final BackSideLoadListener loadBackSideListener = new BackSideLoadListener();
			frontWebView.setWebViewClient(loadBackSideListener);
			frontWebView.loadDataWithBaseURL("shdd:/card", currentHtml = html, "text/html", "utf-8", null);
			card.setState(CardState.SHOWING_FRONT_SIDE);
			cardPresenter.updateBullets(loadBackSideListener);
			card.requestBackSide(loadBackSideListener);
		}
		// Applies to both sides, so sound links in the back page are handled the same way as on
		// the front.
		backWebView.setWebViewClient(new SoundLinkClient()); // we want play sounds on back too
	}

	private void turnCard() {
		startFlipAnimation();
		updateDeleteItem(false);
	}

	/**
	 * First half of the flip: it rotates from 0 to 90 degrees, then FirstHalfFlipListener hands
	 * over to ShowBackSideRunnable.
	 */
	private void startFlipAnimation() {
		// Find the center of the container
		final float centerX = cardFrame.getWidth() / 2.0f;
		final float centerY = cardFrame.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, cardFrame.getWidth() * 0.7f, true);
		rotation.setDuration(300);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new FirstHalfFlipListener());
		cardFrame.startAnimation(rotation);
	}

	/**
	 * The item is shown only when playable is true and the word exists, has a sound index other
	 * than -1, has sound, is not locked, and the brand does not hide sound.
	 */
	private void updateSoundItem(boolean playable) {
		WordItem w = playable ? resolveWord() : null;
		soundItem.setVisible(playable && w != null && w.getSoundIndex() != -1 && w.hasSound() && !BrandSpecs.getInstance().isSoundHidden() && !w.isLocked());
	}

	/**
	 * MANY_CARDS_FOR_ARTICLE cards take their word reference from the card stats, and other types
	 * take it from the flashcard. Any exception, for example when currentCard is null after the
	 * quiz ends, returns the cached currentWord instead.
	 */
	private WordItem resolveWord() {
		try {
			WordRef wordRef;
			wordRef = Flashcard.CardType.MANY_CARDS_FOR_ARTICLE == currentCard.getFlashcard().getType() ? currentCard.getStats().getWordRef() : currentCard.getFlashcard().getWordRef();
			return LaunchApplication.getInstance().getOrCreateSession().getDictionaryAt(wordRef.listIndex).getWordItem(wordRef.listIndex, wordRef.wordIndex, false);
		} catch (Exception e) {
			return currentWord;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		if (item.getItemId() == soundItem.getItemId()) {
			LaunchApplication.getInstance().getOrCreateSession().handleWordItem(resolveWord());
		} else if (item.getItemId() == R.id.delete) {
			// Changes happen only after the user confirms. The card's stats are cleared, the card
			// leaves the quiz, and a non-permanent flashcard is also removed from storage before
			// saving.
			BrandSpecs.getInstance().confirmDeletion(getActivity(), new Runnable() {
				@Override
				public void run() {
					currentCard.reset();
					currentCard.getStats().setSelected(false);
					currentCard.getStats().setLearned(false);
					currentCard.getStats().setLastShownTime(System.currentTimeMillis());
					quizSession.remove(currentCard);

					if (!currentCard.getFlashcard().isPermanent()) {
						LaunchApplication.getInstance().getOrCreateSession().saveState().remove(currentCard.getFlashcard().getId());
					}
					LaunchApplication.getInstance().getOrCreateSession().saveState().save();

					// Tests the stored flashcards, not the quiz. If the quiz is empty while
					// storage still has cards, showNextCard shows the result page instead of
					// closing.
					if (LaunchApplication.getInstance().getOrCreateSession().saveState().getFlashcards().isEmpty()) {
						state = QuizState.COMPLETE;
						if (getActivity() instanceof FCMainActivity) {
							((FCMainActivity)getActivity()).onFinishRequested();
						} else {
							getActivity().finish();
						}
					} else {
						// Clears the deleted card's page before the next card is requested.
						frontWebView.loadDataWithBaseURL("shdd:/card", currentHtml = "", "text/html", "utf-8", null);
						cancelProgress();
						cardPresenter.refresh();
						cardView.getPanel().setVisibility(View.INVISIBLE);
						showNextCard();
						updateDeleteItem(false);
					}
				}
			});
		} else {
			res = super.onOptionsItemSelected(item);
		}

		return res;
	}

	/**
	 * Same lookup as resolveWord but without its fallback, so failures propagate to the caller.
	 */
	private WordItem lookupWord() {
		WordRef wordRef;
		if (Flashcard.CardType.MANY_CARDS_FOR_ARTICLE == currentCard.getFlashcard().getType()) {
			wordRef = currentCard.getStats().getWordRef();
		} else {
			wordRef = currentCard.getFlashcard().getWordRef();
		}
		return LaunchApplication.getInstance().getOrCreateSession().getDictionaryAt(wordRef.listIndex).getWordItem(wordRef.listIndex, wordRef.wordIndex, false);
	}

	/**
	 * Listener for the second half of the flip. The card is marked as showing its back when that
	 * rotation starts, and delete comes back only when it ends.
	 */
	private final AnimationListener flipBackListener = new AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			updateDeleteItem(true);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			updateDeleteItem(false);

			currentCard.setState(CardState.SHOWING_BACK_SIDE);
			cardView.showStateAnimated(currentCard.getState(), longFadeAnimation);
		}
	};

	public QuizState getState() {
		return state;
	}

	/**
	 * Resumes after recreation according to the saved card state. A card on its back side is drawn
	 * unrotated in frontWebView through showBackSide.
	 */
	private void restoreCard() {
		frontWebView.setVisibility(View.VISIBLE);
		backWebView.setVisibility(View.INVISIBLE);

		if (quizSession.getCards().isEmpty()) {
			showNextCard();
		} else {
			currentCard = quizSession.getCurrentCard();
			switch (currentCard.getState()) {
			case WAIT_FOR_SHOW:
			case SHOWING_FRONT_SIDE:
				checkCardLoading(currentCard);
				break;
			case SHOWING_BACK_SIDE:
				showBackSide();
				break;
			// showNextCard already sets the word, sound item and panels, so the common steps below
			// are skipped.
			case COMPLETE: {
				showNextCard();
				return;
			}
			default:
				break;
			}
			currentWord = lookupWord();
			updateSoundItem(true);
			cardView.showStateAnimated(currentCard.getState(), fadeInAnimation);
		}
	}

	private void showCardContent(FlashCardQuiz session) {
		// The client is removed, so links on the result page are no longer handled by the card
		// link clients.
		frontWebView.setWebViewClient(null);
		frontWebView.loadDataWithBaseURL("shdd:/card", currentHtml = session.getResultHtml(), "text/html", "utf-8", null);
		frontWebView.startAnimation(longFadeAnimation);

	}

	/**
	 * Clears the frame's rotation, which fillAfter would otherwise keep, so the new card faces
	 * front.
	 */
	private void showNextCard() {
		cardFrame.clearAnimation();
		backWebView.setVisibility(View.INVISIBLE);
		frontWebView.setVisibility(View.VISIBLE);
		if (quizSession.hasNext()) {
			currentCard = quizSession.next();
			currentWord = lookupWord();
			updateSoundItem(true);
			checkCardLoading(currentCard);
		} else {
			// No card remains: the quiz switches to COMPLETE and shows the session's result HTML.
			// The state panel is hidden when the quiz has no cards at all.
			cardPresenter.updateBullets(null);

			currentCard = null;
			currentWord = null;
			updateSoundItem(false);
			if (quizSession.getCards().isEmpty()) {
				cardView.getPanel().setVisibility(View.INVISIBLE);
			} else {
				cardView.showStateAnimated(CardState.COMPLETE, fadeInAnimation);
			}
			updateDeleteItem(false);
			state = QuizState.COMPLETE;
			showCardContent(quizSession);
		}
	}

	/**
	 * A 500 ms delay means a load that finishes sooner never shows the bar. Removing earlier
	 * callbacks first keeps at most one runnable pending.
	 */
	private void startProgressDelay() {
		handler.removeCallbacks(progressRunnable);
		progressShown = false;
		handler.postDelayed(progressRunnable, 500);
	}

	private void cancelProgress() {
		handler.removeCallbacks(progressRunnable);
		progressBar.setVisibility(View.INVISIBLE);
		if (progressShown) {
			progressShown = false;
			progressBar.startAnimation(fadeOutAnimation);
		}
	}

	private void initAnimations() {
		fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// A separate instance from the same fade_in resource, so giving it a longer duration
		// leaves fadeInAnimation unchanged.
		longFadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		longFadeAnimation.setDuration(getResources().getInteger(R.integer.flashcard_long_fade_duration));
		fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored while the activity reports its input as blocked.
		if (!((ActionBarActivity)getActivity()).isInputBlocked()) {
			switch (v.getId()) {
			case R.id.btn_positive_quiz:
				answerCard(true);
				break;
			case R.id.btn_negative_quiz:
				answerCard(false);
				break;
			case R.id.btn_turn_card_quiz:
				turnCard();
				break;
			case R.id.btn_repeat_quiz:
				repeatQuiz();
				break;
			}
		}
	}

	/**
	 * Starts a new quiz built from the finished one. savedState is cleared so that the end of the
	 * fade-in calls showNextCard and does not try to restore a card.
	 */
	private void repeatQuiz() {
		savedState = null;

		cardView = new CardStateView(this, rootView);
		cardView.showState(CardState.WAIT_FOR_SHOW);
		cardView.getPanel().setVisibility(View.INVISIBLE);
		quizSession = new FlashCardQuiz(quizSession);
		state = QuizState.IN_PROGRESS;

		cardPresenter = new QuizBullets(rootView, quizSession);
		frontWebView.loadDataWithBaseURL("shdd:/card", "", "text/html", "utf-8", null);

		if (cardManager != null) {
			// The old manager is released before a new one preloads the new quiz's cards.
			cardManager.release();
		}
		cardManager = FlashcardManager.create();
		cardManager.preload(quizSession.getCards());

		cardFrame.setVisibility(View.INVISIBLE);
		fadeInAnimation.setAnimationListener(fadeInListener);
		bulletsPanel.setVisibility(View.INVISIBLE);
		bulletsPanel.startAnimation(fadeInAnimation);
		cardFrame.startAnimation(fadeInAnimation);
	}

	private void restoreSession(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			showNextCard();
		} else {
			restoreCard();
		}
	}

	/**
	 * Loads the back HTML straight into frontWebView with no flip and enables delete once it
	 * arrives.
	 */
	private void showBackSide() {
		cardPresenter.updateBullets(null);
		currentCard.requestBackSide(new CardHtmlListener() {
			@Override
			public void onCardHtmlReady(String html, CardSide side, FlashCard card, boolean initiatedByUser) {
				frontWebView.loadDataWithBaseURL("shdd:/card", currentHtml = html, "text/html", "utf-8", null);
				updateDeleteItem(true);
			}
		});
	}

	private void saveState(Bundle outState) {
		outState.putSerializable("STATE_KEY_QUIZ", quizSession.getSnapshot());
		outState.putSerializable("STATE_KEY_FRAGMENT_STATE", state);
		// The ids follow the order of quizSession.getCards(), which onCreateView relies on to find
		// the flashcards again.
		long[] ids = new long[quizSession.getCards().size()];
		int i = 0;
		for (FlashCard card : quizSession.getCards()) {
			ids[i++] = card.getFlashcard().getId();
		}
		outState.putLongArray("STATE_KEY_CARD_BOX_IDS", ids);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Preloaded card data is released before the state is written.
		cardManager.release();
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	public void onDestroy() {
		// Null check because onDestroy clears the field, so a second release is skipped.
		if (cardManager != null) {
			cardManager.release();
			cardManager = null;
		}
		super.onDestroy();
	}

	private void showHighlightPanel() {
		final ThemeSelector themeSelector = BrandSpecs.getInstance().getThemeSelector();
		if (themeSelector != null) {
			themeSelector.applyBackground(true, rootView);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		showHighlightPanel();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// If no card is current yet, the fade-in end logic is rerun to start or resume the
		// session. A card showing its back is redrawn unrotated through showBackSide, because the
		// frame's rotation has been cleared.
		if (state != QuizState.COMPLETE) {
			if (currentCard == null) {
				fadeInListener.onAnimationEnd(fadeInAnimation);
			} else if (currentCard.getState() == CardState.SHOWING_BACK_SIDE) {
				frontWebView.setVisibility(View.VISIBLE);
				backWebView.setVisibility(View.INVISIBLE);
				cardFrame.clearAnimation();
				showBackSide();
			}
		}
	}
}
