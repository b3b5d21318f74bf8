/*
 * Opens the restore-purchases help from the launched sample through MenuNavigator and follows the
 * screens it starts in turn. The question list finishes at once and starts the single answer, and
 * the answer's back press starts the catalogue. Launcher.startedScreen and getNextStartedActivity
 * are each read once per screen, in the order the screens start.
 */
package com.torvibex.container.restorepurchasesfaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The restore-purchases help, opened from the drawer's My dictionaries. */
@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesFAQTest {

    @Test
    public void theOnlyQuestionOpensItsAnswerAndBackLeadsToMyDictionaries() throws Exception {
        Activity words = Launcher.launchWithSample();
        // Dispatched with null first and last arguments, the same way the drawer test dispatches
        // its entries.
        MenuNavigator.runOrDeferAction(null, words, ProductType.MY_DICTIONARIES_RESTORE, null);
        Activity questions = Launcher.startedScreen();

        // the sample's store-bought product has one answer: it opens at once in place of the list
        assertTrue(questions.isFinishing());
        Activity answer = Launcher.startedScreen();
        List<String> texts = Launcher.visibleTexts(answer.getWindow().getDecorView());
        assertEquals("I bought a dictionary in the store", texts.get(0));
        // The message argument shows the actual text if the prefix check fails.
        assertTrue(texts.get(1), texts.get(1).startsWith("Sign in to the store with the account you bought English-German Sample Dictionary with"));

        // Back both finishes the answer screen and starts another screen, which is read next from
        // the shadow application.
        answer.onBackPressed();
        assertTrue(answer.isFinishing());
        // with nothing bought, My dictionaries is the catalogue
        Intent next = shadowOf(answer.getApplication()).getNextStartedActivity();
        assertEquals(CatalogoActivity.class.getName(), next.getComponent().getClassName());
    }
}
