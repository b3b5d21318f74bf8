/*
 * Runs a quiz round whose cards are dictionary entries rendered as HTML in a WebView. restartQuiz
 * picks the questions from the quiz table and loadQuestion renders one. The page's JavaScript then
 * calls the bridge registered as "Android", which posts each call to the main thread to record an
 * answer, step to the next card, show the score or ask to quit. Answers, full-entry views and
 * question counts are written back through the DAOs, and achievements earned along the way appear
 * in a dialog. The instance is retained, but each new view hierarchy starts a new round through
 * onCreateView.
 */
package com.torvibex.container.daos_quiz.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.ThemeSelector;
import com.torvibex.container.Utils;
import com.torvibex.container.daos_quiz.AchievementTracker;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;
import com.torvibex.container.daos_quiz.quiz_db.QuizDbHelperProvider;
import com.torvibex.container.daos_quiz.quiz_db.QuizItem;
import com.torvibex.container.daos_quiz.quiz_db.QuizItemDao;
import com.torvibex.container.daos_quiz.quiz_db.QuizParam;
import com.torvibex.container.daos_quiz.quiz_db.QuizParamDao;
import com.torvibex.container.daos_quiz.ui.dialog.AchievementDialod;
import com.torvibex.container.daos_quiz.ui.dialog.BuyDialog;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.BaseBlockHandler;
import com.evrivo.core.WordItem;
import com.evrivo.jni.engine.BlockHandler;
import com.evrivo.translation.ArticleView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DoasQuizFragment extends Fragment {

	private View rootView;
	private WebView webView;
	/**
	 * Null until the first restartQuiz. It is IN_PROGRESS from then until score runs or the view
	 * is destroyed, both of which set COMPLETE, and the host reads it to decide whether leaving
	 * needs confirmation.
	 */
	private State state;
	private FrameLayout cardFrame;
	private TextView scoreText;
	private ProgressBar progressBar;
	/**
	 * Position of the shown card in quizList, and also the index into progressImages; after next
	 * on the last card it equals quizList.size() and nothing more loads.
	 */
	private int index;
	private int[] progressImages;
	private ImageView progressImage;
	private QuizItemDao quizDao;
	private Dictionary dictionary;
	private QuizParamDao paramDao;
	private QuizItem currentItem;
	private AchievementTracker achievementChecker;
	private AchievementDialod achievementDialog;
	/**
	 * Reset for every loaded card, so the bridge's showPopup counts at most one full-entry view
	 * per card.
	 */
	private boolean answerRecorded;
	private ArrayList<QuizItem> quizList;
	/**
	 * Every quiz row as loaded at the last restart; this is the pool restartQuiz draws from.
	 */
	private List<QuizItem> quizItems;
	private ViewGroup completionView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
	private void setupWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		// Bridges are keyed by the WebView's hash code, so repeated setup of the same view reuses
		// one bridge; onDestroyView empties the map, so a rebuilt view gets a new one.
		if (jsBridges.get(webView.hashCode()) == null) {
			jsBridges.put(webView.hashCode(), new JsBridge(webView));
		}
		// The page's scripts reach the @JavascriptInterface methods through the global name
		// Android.
		webView.addJavascriptInterface(jsBridges.get(webView.hashCode()), "Android");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.doas_quiz_fragment, null);
		initViews();
		restartQuiz();
		return rootView;
	}

	private void initViews() {
		getActivity().setTitle(R.string.take_a_quiz);
		webView = (WebView) rootView.findViewById(R.id.card_webview_one);
		setupWebView(webView);
		cardFrame = (FrameLayout) rootView.findViewById(R.id.card_frame);
		completionView = (ViewGroup) rootView.findViewById(R.id.well_done_layout);
		scoreText = (TextView) rootView.findViewById(R.id.score_text_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		progressImage = (ImageView) rootView.findViewById(R.id.progress);
		progressImages = new int[]{R.drawable.progress_1, R.drawable.progress_2, R.drawable.progress_3, R.drawable.progress_4, R.drawable.progress_5};
		dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getMainDictionary();
		quizDao = QuizDbHelperProvider.getHelper(getContext()).getQuizItemDao();
		rootView.findViewById(R.id.quiz_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On tablets only this fragment is removed and the host activity stays; elsewhere
				// the host activity is finished.
				if (DeviceUtils.isTablet()) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(DoasQuizFragment.this).commit();
				} else {
					getActivity().finish();
				}
			}
		});
		rootView.findViewById(R.id.another).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users without the full version get the purchase dialog instead of a new round.
				if (!LaunchApplication.getCurrentProduct().isFullVersion()) {
					new BuyDialog().show(getFragmentManager(), "buyDialog");
				} else {
					restartQuiz();
				}
			}
		});
		paramDao = QuizDbHelperProvider.getHelper(getContext()).getQuizParamDao();
		// The tracker receives the total number of quiz rows, counted once here.
		achievementChecker = new AchievementTracker(QuizDbHelperProvider.getHelper(getContext()).getAchievementItemDao(), paramDao, quizDao.findAll().size());
		achievementDialog = new AchievementDialod();
	}

	/**
	 * Builds a new round: it reloads all rows, resets the index and progress image, blanks the
	 * page, fills quizList, marks the quiz IN_PROGRESS and loads the first card. The host also
	 * calls it when a restart is confirmed.
	 */
	public void restartQuiz() {
		quizItems = quizDao.findAll();
		index = 0;
		webView.loadUrl("about:blank");
		showProgressImage();
		quizList = new ArrayList<QuizItem>();
		// When fewer than five rows remain unanswered, all of them go into the round first. For
		// example, 12 rows with 9 answered puts the 3 unanswered ones in, and the loop below adds
		// 2 more.
		if (quizItems.size() - answeredCount() < 5) {
			for (QuizItem item : quizItems) {
				if (!item.isWasAnswer()) {
					quizList.add(item);
				}
			}
		}
		// pick random questions, relaxing the conditions the more attempts were made
		int i = 0;
		// Each pass draws one random row and i counts the passes. With n rows, at first only
		// unanswered rows not shown in the last hour qualify. After n passes any unanswered row
		// qualifies, after 2n passes answered rows not shown for a day also qualify, and after 3n
		// passes any row does. In promo mode any row qualifies from the start. No row enters
		// twice. For example, with n = 20, pass 25 accepts an unanswered row shown ten minutes
		// ago.
		while (quizList.size() < 5) {
			i++;
			int next = (int) (Math.random() * quizItems.size());
			if (quizItems.get(next).getLastTimeShow() + DateUtils.HOUR_IN_MILLIS < System.currentTimeMillis() &&
					!quizItems.get(next).isWasAnswer() &&
					!quizList.contains(quizItems.get(next))) {
				quizList.add(quizItems.get(next));
			} else if (i > quizItems.size() &&
					!quizItems.get(next).isWasAnswer() &&
					!quizList.contains(quizItems.get(next))) {
				quizList.add(quizItems.get(next));
			} else if (i > quizItems.size() * 2 &&
					quizItems.get(next).getLastTimeShow() + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis() &&
					!quizList.contains(quizItems.get(next))) {
				quizList.add(quizItems.get(next));
			} else if (LaunchApplication.isPromoMode() &&
					!quizList.contains(quizItems.get(next))) {
				quizList.add(quizItems.get(next));
			} else if (i > (quizItems.size() * 3) &&
					!quizList.contains(quizItems.get(next))) {
				quizList.add(quizItems.get(next));
			}
		}
		// From here on, the host's back handling asks before leaving.
		state = State.IN_PROGRESS;
		completionView.setVisibility(View.GONE);
		cardFrame.setVisibility(View.VISIBLE);
		loadQuestion(0);
	}

	private void showProgressImage() {
		progressImage.setVisibility(View.VISIBLE);
		// progressImages has five entries, so the step picture covers indexes 0 to 4.
		progressImage.setImageResource(progressImages[index]);
	}

	private void showAchievements(List<AchievementItem> list) {
		// An empty result means nothing new was earned, and no dialog is shown.
		if (list.size() != 0) {
			achievementDialog.setItems(list);
			achievementDialog.show(getFragmentManager(), "dialog");
		}
	}

	private final SparseArrayCompat<JsBridge> jsBridges = new SparseArrayCompat<>();

	public enum State {
		IN_PROGRESS,
		COMPLETE
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation; only onCreateView runs again, and it
		// starts a new round.
		setRetainInstance(true);
	}

	private class JsBridge {
		private final Handler handler = new Handler();
		private final WebView webView;

		private JsBridge(WebView webView) {
			this.webView = webView;
		}

		@JavascriptInterface
		public void verifyTest(final boolean wasCorrect) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					recordAnswer(wasCorrect);
				}
			});
		}

		@JavascriptInterface
		public void showPopup(final int listId, final int globalId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Utils.openArticle(DoasQuizFragment.this.getActivity(), dictionary.getWordItemAt(listId, globalId));
					if (!answerRecorded) {
						QuizParam param = paramDao.findFirst();
						param.setQtySeeFullEntry(param.getQtySeeFullEntry() + 1);
						try {
							paramDao.update(param);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						List<AchievementItem> achievements = achievementChecker.checkFullEntryShown();
						showAchievements(achievements);
						answerRecorded = true;
					}
				}
			});
		}

		@JavascriptInterface
		public boolean lastQuestion() {
			return index == quizList.size() - 1;
		}

		@JavascriptInterface
		public void next() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (++index < quizList.size()) {
						showProgressImage();
						loadQuestion(index);
					}
				}
			});
		}

		@JavascriptInterface
		public void score() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Set first, so the host stops asking for confirmation even while the
					// achievement dialog is showing.
					state = State.COMPLETE;
					List<AchievementItem> achievements = achievementChecker.checkQuizCompleted(quizList);
					showAchievements(achievements);
					webView.loadUrl("about:blank");
					completionView.setVisibility(View.VISIBLE);
					cardFrame.setVisibility(View.GONE);
					progressImage.setVisibility(View.GONE);
					// correctCount counts every round item whose answered flag is set, including
					// flags kept from earlier rounds; for example, three set flags in five items
					// shows "3 out of 5".
					scoreText.setText(String.format("%d out of %d", correctCount(), quizList.size()));
				}
			});
		}

		@JavascriptInterface
		public void quit() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Uses the back-pressed tag, so in DoasQuizActivity confirming finishes the
					// activity through onButton.
					BrandSpecs.getInstance().showQuitQuizDialog((ActionBarActivity) DoasQuizFragment.this.getActivity(), DialogTag.TAG_STOP_QUIZ_BACK_PRESSED);
				}
			});
		}
	}

	/**
	 * Counts the rows the DAO reports as answered across all rounds, not only the current one.
	 */
	private int answeredCount() {
		return quizDao.findAnswered().size();
	}

	private int correctCount() {
		int result = 0;
		for (QuizItem item : quizList) {
			if (item.isWasAnswer()) {
				result++;
			}
		}
		return result;
	}

	private void recordAnswer(boolean wasCorrect) {
		// The show time is updated on every answer; restartQuiz reads it to pass over rows shown
		// within the last hour or day.
		currentItem.setLastTimeShow(System.currentTimeMillis());
		// A row whose flag is not set stores the new result and one more try.
		if (!currentItem.isWasAnswer()) {
			currentItem.setWasAnswer(wasCorrect);
			currentItem.setNumTry(currentItem.getNumTry() + 1);
			try {
				quizDao.update(currentItem);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			// For a row whose flag is already set, the stored row keeps the flag and gains only
			// the new show time; the new result changes just the in-memory item, which
			// correctCount reads for the score.
			try {
				quizDao.update(currentItem);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			currentItem.setWasAnswer(wasCorrect);
		}
		// Counted after the update, so the total includes this answer when it set the flag.
		int i = answeredCount();
		// Hosts that implement ScoreListener receive the new total answered count; other hosts are
		// skipped.
		if (getActivity() instanceof ScoreListener) {
			((ScoreListener) getActivity()).onScoreChanged(i);
		}
		// Only correct answers are checked for achievements; the tracker gets the total answered
		// count and the item.
		if (wasCorrect) {
			List<AchievementItem> achievements = achievementChecker.checkCorrectAnswer(i, currentItem);
			showAchievements(achievements);
		}
	}

	public State getState() {
		return state;
	}

	public static interface ScoreListener {
		public void onScoreChanged(int score);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After onDestroyView(), the quiz counts as COMPLETE and the page is blanked, so the host no longer
		// asks before leaving.
		state = State.COMPLETE;
		webView.loadUrl("about:blank");
		jsBridges.clear();
	}

	@Override
	public void onStart() {
		super.onStart();
		showBanner();
	}

	private void showBanner() {
		ThemeSelector selector = BrandSpecs.getInstance().getDefaultTheme();
		if (selector != null) {
			selector.applyBackground(true, rootView);
		}
	}

	private void loadQuestion(int index) {
		answerRecorded = false;
		QuizParam param = paramDao.findFirst();
		// The counter goes up once per loaded card, so a five-card round adds five.
		param.setQuizQty(param.getQuizQty() + 1);
		try {
			paramDao.update(param);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		currentItem = quizList.get(index);
		// Collects the HTML the dictionary engine produces while it is set as the engine's data
		// callback.
		BaseBlockHandler wrapper = new BaseBlockHandler(LaunchApplication.getInstance(), dictionary);
		try {
			dictionary.selectList(currentItem.getListId());
			dictionary.clearPath();
			WordItem item = dictionary.getWordItemAt(currentItem.getListId(), currentItem.getGlobalId());
			item.setAddToHistory(false);
			item.setPopup(true);
			item.setShowButtons(false);
			item.setShowMorphology(false);
			item.setShowNavigation(false);
			item.setShowPictures(false);
			item.forQuiz = true;
			wrapper.setWordItem(item);
			// The wrapper is the data callback only around getHeadword and goToIndex and is
			// cleared afterwards, so later engine requests do not reach this card's wrapper.
			dictionary.getEngine().setDataCallback(wrapper);
			dictionary.getHeadword(dictionary.findWordPosition(item.getWord()));
			dictionary.goToIndex(item.getWordIndex());
			dictionary.getEngine().setDataCallback(null);
		} catch (Exception e) {
			Log.e("quiz", "startGame: ", e);
		}
		String html = wrapper.getHtml();
		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		WebSettings settings = this.webView.getSettings();
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setSupportZoom(true);
		settings.setDefaultTextEncodingName("utf-8");
		this.webView.setFocusableInTouchMode(false);
		this.webView.setFocusable(true);
		this.webView.loadDataWithBaseURL("shdd:/" + "clear", html, "text/html", "utf-8", null);
		// Each card installs a new client, so the recorded flag starts at false for every card.
		this.webView.setWebViewClient(new WebViewClient() {
			boolean recorded = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				final String scheme = uri.getScheme();
				final String ref = uri.getFragment();
				int listId = 0;
				int globalId = 0;
				try {
					// Ids come from the first path segment and the id query parameter. If either
					// is missing or not a number, parsing stops there and the ids not yet set stay
					// 0. For example, segment "3" with id=17 gives listId 3 and globalId 17.
					listId = Integer.parseInt(uri.getPathSegments().get(0));
					globalId = Integer.parseInt(uri.getQueryParameter("id"));
				} catch (Exception ignored) {
				}
				switch (scheme == null ? "" : scheme) {
					case ("link"): {
						WordItem item = dictionary.getWordItemAt(listId, globalId);
						// The first fragment-less link on a card counts as a full-entry view. A
						// later link, or one with a fragment, instead opens at that fragment as
						// anchor, which is null for a later fragment-less link.
						if (!recorded && ref == null) {
							QuizParam param = paramDao.findFirst();
							param.setQtySeeFullEntry(param.getQtySeeFullEntry() + 1);
							try {
								paramDao.update(param);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							List<AchievementItem> achievements = achievementChecker.checkFullEntryShown();
							showAchievements(achievements);
							recorded = true;
						} else {
							item.setAnchor(ref);
						}
						Utils.openArticle(DoasQuizFragment.this.getActivity(), item);
						break;
					}
					case ("sound"): {
						ArticleView.showPopupOrBuy((ActionBarActivity) DoasQuizFragment.this.getActivity(), LaunchApplication.getInstance().getOrCreateSession(), listId, Integer.valueOf(uri.getQueryParameter("id")), uri.getQueryParameter("lang"));
						break;
					}
					case ("extsnd"): {
						ArticleView.openExternalSound((ActionBarActivity) DoasQuizFragment.this.getActivity(), LaunchApplication.getInstance().getOrCreateSession(), uri, listId, uri.getQueryParameter("extDixtId"));
					}
				}
				// Returning true for every URL keeps the WebView from loading any of them itself;
				// unknown schemes are simply dropped.
				return true;
			}
		});
	}
}
