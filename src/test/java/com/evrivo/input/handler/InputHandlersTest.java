/*
 * Drives the word list's input method menu in the sample app to check voice, clipboard and camera
 * input. Each test launches the list and picks a menu entry by its title. It then answers whatever
 * the app starts (a speech request, a dialog, a purchase or a photo request) and checks the text
 * in the search field or the activity that opens. Some tests switch to a brand served from a local
 * catalogue so that camera input is offered. restore() resets the fake billing service and the
 * catalogue after every test.
 */
package com.evrivo.input.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.evrivo.core.WordItem;
import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.CatalogoActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;
import com.torvibex.dictionary.ShareActivity;
import com.torvibex.vending.Billing;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;

/** Voice, clipboard and camera input of the word list's search field, in the sample's demo and once bought. */
@RunWith(RobolectricTestRunner.class)
public class InputHandlersTest {
    /**
     * The launched word list; the clipboard test replaces it with a fresh launch after the
     * purchase.
     */
    private Activity words;
    /**
     * Set only by tests that serve a catalogue; restore() stops it when present.
     */
    private LocalServer server;

    @After
    public void restore() throws Exception {
        InAppBillingService.reset();
        if (server != null) {
            server.stop();
        }
        // Forgetting the catalogue keeps a brand served in one test from reaching the next.
        Launcher.forgetCatalogue();
    }

    /** The sample's brand offers no camera input; the brand of the default profile does: the local catalogue server names it. */
    private void useBrandWithCameraInput() throws Exception {
        server = Launcher.serveCatalogue("data/catalog_default_brand.json");
    }

    private void choose(String inputMethod) {
        // Opens the menu behind the input method button; the shadow then hands back the popup it
        // just showed.
        words.findViewById(R.id.input_method).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their displayed title. If none matches, nothing is chosen and a
            // later assertion fails instead.
            if (menu.getItem(i).getTitle().toString().equals(inputMethod)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        // Runs what the chosen handler posted to the main looper, such as dialogs, before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogText(String text) {
        // Searches the newest dialog's views for one showing this text.
        return Launcher.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private String searchText() {
        return ((EditText) words.findViewById(R.id.search_input)).getText().toString();
    }

    @Test
    public void aSpokenWordGoesIntoTheSearchField() throws Exception {
        words = Launcher.launchWithSample();
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registering an activity that handles the speech action makes a recogniser appear
        // installed; initialize then runs with that recogniser already in place.
        shadowOf(words.getPackageManager()).addActivityIfNotPresent(recogniser);
        shadowOf(words.getPackageManager()).addIntentFilterForActivity(recogniser,
                new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        VoiceInputHandler.initialize(RuntimeEnvironment.getApplication());

        choose("Voice input");
        ShadowActivity.IntentForResult speech = shadowOf(words).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // The app starts speech recognition with request code 1 and asks for en-US.
        assertEquals(1, speech.requestCode);
        assertEquals("en-US", speech.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Of the two results returned, only the first, house, goes into the search field.
        shadowOf(words).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("house", "mouse"))));

        assertEquals("house", searchText());
    }

    @Test
    public void withoutARecogniserVoiceInputLeadsToTheStorePage() throws Exception {
        words = Launcher.launchWithSample();

        choose("Voice input");
        // Without a recogniser a dialog appears, and confirming it with OK opens the store page.
        dialogText(words.getString(R.string.ok)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(words).getNextStartedActivity();
        // The store link's data ends with the package name of the speech app it points to.
        assertTrue(store.toString(), store.getDataString().endsWith("com.google.android.googlequicksearchbox"));
    }

    @Test
    public void cameraInputOffersThePurchaseInTheDemo() throws Exception {
        useBrandWithCameraInput();
        words = Launcher.launchWithSample();

        choose("Camera input");

        // In demo mode, choosing camera input shows the buy-to-use dialog.
        assertNotNull(dialogText(words.getString(R.string.buffer_buy_to_use)));
    }

    /** The demo offers the purchase for the clipboard; bought from there, clipboard and camera input work. */
    @Test
    public void clipboardOffersThePurchaseInTheDemoAndOnceBoughtSearchesTheClip() throws Exception {
        useBrandWithCameraInput();
        words = Launcher.launchWithSample();
        ClipboardManager clipboard = (ClipboardManager) words.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", " the child goes home "));
        choose("Paste from clipboard");
        // The purchase is approved in the fake billing service before it is asked for, so the flow
        // below completes.
        InAppBillingService.approvePurchase(Launcher.SAMPLE_PRODUCT);
        assertNotNull(dialogText(words.getString(R.string.buffer_buy_to_use)));
        dialogText(words.getString(R.string.yes)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult buy = shadowOf(words).getNextStartedActivityForResult();
        // The purchase screen is built from the intent the app started, and its result is handed
        // back to the word list the way a device would.
        Activity store = Robolectric.buildActivity(Billing.PurchaseActivity.class, buy.intent).create().get();
        shadowOf(words).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // A completed purchase leads on to the catalogue activity.
        assertEquals(CatalogoActivity.class.getName(), shadowOf(words).getNextStartedActivity().getComponent().getClassName());

        // Relaunching picks up full mode, which the purchase switched on.
        words = Launcher.launchWithSample();
        assertTrue(LaunchApplication.isFullMode());
        clipboard.clearPrimaryClip();
        choose("Paste from clipboard");
        // An empty clipboard shows the empty-buffer message instead of searching.
        assertNotNull(Launcher.find(words.getWindow().getDecorView(), words.getString(R.string.buffer_empty_message)));
        clipboard.setPrimaryClip(ClipData.newPlainText("", " the child goes home "));
        choose("Paste from clipboard");
        Intent share = shadowOf(words).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The spaces around the clip are trimmed before it is passed on to ShareActivity.
        assertEquals("the child goes home", share.getStringExtra(Intent.EXTRA_TEXT));
        Activity shared = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertTrue(Launcher.visibleTexts(shared.getWindow().getDecorView()).toString(),
                Launcher.visibleTexts(shared.getWindow().getDecorView()).contains("the child goes home"));

        PackageInfo cameraApp = new PackageInfo();
        cameraApp.packageName = "com.google.android.apps.unveil";
        // With the camera app's package installed, choosing camera input starts that app for a
        // result, with request code 3.
        shadowOf(words.getPackageManager()).installPackage(cameraApp);
        choose("Camera input");
        ShadowActivity.IntentForResult photo = shadowOf(words).getNextStartedActivityForResult();
        assertEquals(3, photo.requestCode);
        shadowOf(words).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "child"));
        assertEquals("child", searchText());
        AbsListView list = words.findViewById(R.id.list);
        // The list moves its selection to the searched word asynchronously, so the test waits
        // until a row other than the first is selected.
        Launcher.idleUntil(() -> list.getSelectedItemPosition() > 0);
        assertEquals("child", ((WordItem) list.getAdapter().getItem(list.getSelectedItemPosition())).getText());
    }
}
