/*
 * Drives the quiz, opened from the drawer over the sample dictionary, and checks its score,
 * progress line, awards, clearing and purchase prompt. Each test resets the billing stub, opens
 * the quiz menu and waits until it shows 0/385. Answers are given the way the quiz page would give
 * them. The test finds a radio input in the HTML last loaded into the WebView and calls the
 * JavaScript bridge registered as "Android" by reflection. It then asks the bridge whether that
 * was the last question, to choose between next and score. After each answer the test reads and
 * dismisses any award dialog, collecting the texts in awards in the order they were shown.
 */
package com.torvibex.container.daos_quiz.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.daos_quiz.quiz_db.AchievementItem;
import com.torvibex.container.daos_quiz.quiz_db.QuizDbHelperProvider;
import com.torvibex.container.daos_quiz.ui.dialog.AchievementDialod;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;
import com.torvibex.vending.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The quiz over the words of the sample's root folders (Animals, Food: 10), opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class DoasQuizTest {
    private DoasQuizMainActivity menu;
    /**
     * Holds the award texts in the order their dialogs appeared; the list is new for each test.
     */
    private final List<String> awards = new ArrayList<>();

    @Before
    public void openQuizMenu() throws Exception {
        InAppBillingService.reset();
        MenuNavigator.runOrDeferAction(null, Launcher.launchWithSample(), ProductType.GAMES_DOAS_QUIZ, null);
        menu = (DoasQuizMainActivity) Launcher.startedScreen();
        // Waiting here means every test starts with the menu loaded and nothing answered.
        waitForProgress("0/385");
    }

    /** The menu's progress line once the manager's load has ended (a demo shows the full total, 385). */
    private void waitForProgress(String answered) throws InterruptedException {
        TextView view = menu.findViewById(R.id.answered_question);
        String text = answered + " questions answered correctly";
        // Runs up to 300 rounds of idling plus a 10 ms sleep, about 3 seconds in all, until the
        // text matches and the list is shown. The sleep gives background work time to post its
        // result.
        for (int i = 0; i < 300 && !(text.equals(view.getText().toString()) && menu.findViewById(R.id.list).isShown()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the wait runs out, this fails and reports the last text seen.
        assertEquals(text, view.getText().toString());
    }

    /** What the page's script calls on the bridge it finds as "Android", and its answer. */
    private static Object page(WebView web, String call, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Object result = null;
        // Invokes every declared method with that name and returns the last result. setAccessible
        // lets the test call them whatever their visibility.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(call)) {
                method.setAccessible(true);
                result = method.invoke(bridge, args);
            }
        }
        // Idles so that work the bridge posts to the main thread has run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * A tap on a radio answer the page marks right (value "1") or wrong, as the page's script
     * (VerifyTest) reports it: the mark to the bridge, then the question to tell Next from Score.
     */
    private static boolean answer(WebView web, boolean right) throws Exception {
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // This is the script text the test relies on. An index of -1 or 0 fails the check below.
        int call = html.indexOf("Android.verifyTest(input.value === '1');");
        // the call is on a line of its own, not inside a line comment of the page
        assertTrue(call > 0 && !html.substring(html.lastIndexOf('\n', call) + 1, call).contains("//"));
        // Matches a radio input inside an element whose onclick runs VerifyTest, with value 1 for
        // a right answer or 0 for a wrong one. The group captures that value.
        Matcher radio = Pattern.compile("onclick=\"VerifyTest\\(this\\)\"><input type=\"radio\"[^>]* value=\"(" + (right ? "1" : "0") + ")\"").matcher(html);
        // Also requires both the Next and the Score button in the page, since lastQuestion decides
        // which of the two the test presses.
        assertTrue(html, radio.find() && html.contains("id='button_next'") && html.contains("id='button_score'"));
        // Passes the same boolean the page's script would pass: whether the chosen input's value
        // is 1.
        page(web, "verifyTest", "1".equals(radio.group(1)));
        return (Boolean) page(web, "lastQuestion");
    }

    /** Takes a quiz from the menu, answering each question as given and reading each award; the quiz screen at its end. */
    private DoasQuizActivity takeQuiz(boolean... answers) throws Exception {
        // Each call starts a new quiz screen from the menu.
        menu.findViewById(R.id.take_quiz).performClick();
        DoasQuizActivity quiz = (DoasQuizActivity) Launcher.startedScreen();
        WebView web = quiz.findViewById(R.id.card_webview_one);
        for (int i = 0; i < answers.length; i++) {
            boolean last = answer(web, answers[i]);
            // Only the final answer may land on the last question, so five answers check that
            // exactly five questions were asked.
            assertEquals(i == answers.length - 1, last);
            // Awards can appear right after an answer, so they are read before moving on.
            readAwards(quiz);
            page(web, last ? "score" : "next");
        }
        // Awards given at the score, after the last step, are read here.
        readAwards(quiz);
        // Calls the menu's onScoreChanged so that waitForProgress can then read the new count.
        menu.onScoreChanged(0);
        return quiz;
    }

    private void readAwards(FragmentActivity quiz) {
        AchievementDialod dialog = (AchievementDialod) quiz.getSupportFragmentManager().findFragmentByTag("dialog");
        // The fragment is fetched once. Its text is read and OK tapped until it is no longer
        // added.
        while (dialog != null && dialog.isAdded()) {
            awards.add(((TextView) dialog.getView().findViewById(R.id.achievement_text)).getText().toString());
            dialog.getView().findViewById(R.id.ok).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void press(FragmentActivity activity, String tag, int button) {
        // Idles first so the dialog under that tag has been added before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuShowsProgressOverTheSampleFolders() {
        // The count comes from the quiz database that the menu's load filled.
        assertEquals(10, QuizDbHelperProvider.getHelper(menu).getQuizItemDao().findAll().size());
        List<String> texts = Launcher.visibleTexts(menu.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Take a quiz", "0/385 questions answered correctly")));
        // nothing to clear yet
        assertFalse(menu.findViewById(R.id.clear_progress).isClickable());
    }

    @Test
    public void takesAQuizAndSeesTheScoreProgressAndAwards() throws Exception {
        // Four right of five, with the second wrong, which gives the score 4 out of 5.
        DoasQuizActivity quiz = takeQuiz(true, false, true, true, true);

        assertEquals("4 out of 5", ((TextView) quiz.findViewById(R.id.score_text_view)).getText().toString());
        assertTrue(quiz.findViewById(R.id.well_done_layout).isShown());
        // The right first answer earns the first-attempt award, and the end of the quiz earns the
        // completion award, in that order.
        assertEquals(List.of("Right first time! Get a question right at the first attempt", "Complete your first quiz"), awards);
        // Progress counts correct answers only, so it reads 4.
        waitForProgress("4/385");
        assertTrue(menu.findViewById(R.id.clear_progress).isClickable());
    }

    @Test
    public void achievementAwardsShowTheReceivedOnesInColour() throws Exception {
        takeQuiz(true, true, true, true, true);
        menu.findViewById(R.id.achievement).performClick();
        Activity achievements = Launcher.startedScreen();

        ListView list = achievements.findViewById(R.id.achievement_list);
        // The rows are built straight from the adapter, so no layout pass is needed.
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.achievement_name);
        TextView later = list.getAdapter().getView(1, null, list).findViewById(R.id.achievement_name);
        assertEquals("Complete your first quiz", first.getText().toString());
        // A received award uses the brand primary colour and an unreceived one quiz_text_gray; row
        // 1 is not received.
        assertEquals(achievements.getResources().getColor(R.color.brand_color_primary), first.getCurrentTextColor());
        assertEquals(achievements.getResources().getColor(R.color.quiz_text_gray), later.getCurrentTextColor());
        // After this tap, item 0 of the same adapter is the award for ten correct answers.
        achievements.findViewById(R.id.correct_not_active).performClick();
        assertEquals("Answer 10 questions correctly", ((AchievementItem) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void clearingProgressStartsAgainWithoutAwards() throws Exception {
        takeQuiz(true, true, true, true, true);
        waitForProgress("5/385");

        menu.findViewById(R.id.clear_progress).performClick();
        // Confirms the clear dialog with its positive button.
        press(menu, "TAG_CLEARPROGRESS", R.id.common_dialog_btn_positive);

        waitForProgress("0/385");
        assertTrue(QuizDbHelperProvider.getHelper(menu).getAchievementItemDao().findCompletedFirstQuiz().isEmpty());
        // After clearing, the first-quiz award is gone and 23 awards count as unreceived.
        assertEquals(23, QuizDbHelperProvider.getHelper(menu).getAchievementItemDao().findUnreceived().size());
    }

    @Test
    public void onceTheDemoQuestionsAreAnsweredTheQuizAsksToBuyAndBuyingEndsUnpaid() throws Exception {
        DoasQuizActivity quiz = takeQuiz(true, true, true, true, true);
        // another quiz is for the full dictionary only
        quiz.findViewById(R.id.another).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Even with five new answers left, another quiz from the score screen brings up the buy
        // dialog.
        assertTrue(quiz.getSupportFragmentManager().findFragmentByTag("buyDialog").isAdded());
        // the picks are random: a quiz may ask an answered question again, the next one then takes the unanswered first
        while (QuizDbHelperProvider.getHelper(menu).getQuizItemDao().findAnswered().size() < 10) {
            // Each round is a full quiz of five right answers, repeated until all 10 items are
            // answered.
            takeQuiz(true, true, true, true, true);
        }
        // Demo progress stops at the ten items while the total stays 385.
        waitForProgress("10/385");

        menu.findViewById(R.id.take_quiz).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment buy = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("buyDialog");
        assertTrue(Launcher.visibleTexts(buy.getView()).contains("You need to purchase the dictionary to access more questions."));
        buy.getView().findViewById(R.id.buy).performClick();
        // The buy tap starts the purchase screen for a result, and Robolectric records the request
        // instead of running it.
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Billing.PurchaseActivity.class.getName(), request.intent.getComponent().getClassName());
        // The purchase screen is only created, and the result code and intent it holds at that
        // point are handed back to the menu.
        Activity store = Robolectric.buildActivity(Billing.PurchaseActivity.class, request.intent).create().get();
        shadowOf(menu).receiveResult(request.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Product2 sample = LaunchApplication.getCurrentProduct();
        assertFalse(sample.isFullVersion());
        // The product is still not full, so access stays DEMO.
        assertEquals(LaunchApplication.AccessMode.DEMO, LaunchApplication.AccessMode.fromProduct(sample));
    }

    @Test
    public void anAwardShownWhenTheQuizScreenIsRecreatedDoesNotCrashIt() throws Exception {
        menu.findViewById(R.id.take_quiz).performClick();
        // The quiz screen is built from the captured intent with a controller, so the test can
        // recreate it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<DoasQuizActivity> screen = Robolectric.buildActivity(DoasQuizActivity.class, next).setup();
        // A right first answer shows an award dialog under the tag "dialog".
        answer(screen.get().findViewById(R.id.card_webview_one), true);
        assertTrue(screen.get().getSupportFragmentManager().findFragmentByTag("dialog").isAdded());

        // the system recreates the screen (e.g. after a configuration change it does not handle)
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment award = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("dialog");
        // After recreation the award dialog is either gone or not attached, and the quiz page is
        // still shown.
        assertTrue(award == null || !award.isAdded());
        assertTrue(screen.get().findViewById(R.id.card_webview_one).isShown());
    }
}
