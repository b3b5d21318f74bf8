/*
 * Exercises account sign-in, password reset and sign-out from the catalogue drawer, using a
 * catalogue whose account_enabled flag is switched on. Each test starts a new process through
 * Launcher and writes the modified shipped catalog.json into AppSettings. It then starts a
 * LocalServer whose /eac and /ivs/ paths are handled by RefusingServers, points the EAC and IVS
 * URLs in the catalogue preferences there, and only then opens the catalogue screen. Tests drive
 * dialogs by their button texts and poll the texts of the open dialogs. They then check that
 * AccountManager reports no account and that nothing became licensed.
 */
package com.torvibex.container;

import static com.torvibex.container.PurchaseTest.catalogue;
import static com.torvibex.dictionary.Launcher.click;
import static com.torvibex.container.PurchaseTest.texts;
import static com.torvibex.container.PurchaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.account.ivs.IvsSettings;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.eac.soap.EacWebService;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import standins.RefusingServers;

/**
 * The account sign-in of a catalogue with accounts, from the drawer, against the local refusing EAC and IVS servers.
 * Each test runs in a sandbox of its own: the account manager binds its brand and store when the process first
 * touches it, here once this test's catalogue with accounts is in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LaunchApplication.class)
public class AccountTest {
    private Application app;
    private LocalServer server;
    private CatalogoActivity catalogue;

    @Before
    public void catalogueWithAccounts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Comes before AppSettings.update, so the account-enabled catalogue written below is the
        // one the new process sees.
        Launcher.newProcess();
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/assets/catalog.json")), StandardCharsets.UTF_8);
        // The replace only matches the exact spelling "account_enabled": false with one space; if
        // the shipped file spells it otherwise, nothing changes and accounts stay off.
        AppSettings.update(app, shipped.replace("\"account_enabled\": false", "\"account_enabled\": true"));
        server = LocalServer.start();
        server.addHandler("/eac", new RefusingServers());
        server.addHandler("/ivs/", new RefusingServers());
        // The EAC URL is the server root plus eac, which matches the /eac handler. The IVS
        // backyard URL is the bare root, so IVS requests reach the /ivs/ handler only through
        // paths that begin with ivs/.
        PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(EacWebService.PREF_EAC_URL, server.getUrl() + "eac")
                .putString(IvsSettings.PREF_BACKYARD_URL, server.getUrl()).commit();
        // Opened last, once the catalogue, server and URLs are in place, so the screen and its
        // drawer are built against them.
        catalogue = catalogue();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The texts of the dialogs shown now. */
    private static List<String> shownTexts() {
        // ShadowDialog.getShownDialogs also keeps dialogs that were shown once, so isShowing drops
        // those already dismissed; the result joins the texts of every open dialog.
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                texts.addAll(texts(dialog));
            }
        }
        return texts;
    }

    /**
     * Opens the sign-in dialog from the drawer and fills only the login field; each caller fills
     * the password or taps other buttons itself.
     */
    private Dialog signInDialog() {
        Launcher.tapInDrawer(catalogue, "Sign in");
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login)).setText("reader@example.com");
        return login;
    }

    @Test
    @Config(instrumentedPackages = "com.torvibex.container.AccountTest#signIn")
    public void signInTheServerRefusesShowsItsAnswerAndGrantsNothing() throws Exception {
        Dialog login = signInDialog();
        assertEquals("Sign in to my account to use the dictionaries you bought.",
                ((TextView) login.findViewById(R.id.message)).getText().toString());
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        click(login.getWindow().getDecorView(), "OK");
        // The answer arrives over HTTP, so waitFor polls the open dialogs until the refusal text
        // appears instead of checking at once.
        waitFor(() -> shownTexts().contains("Wrong user name or password"));

        // Both checks run after the refusal is shown, so they see the final state: no available
        // account and the sample product still unlicensed.
        assertFalse(AccountManager.getInstance().isAvailable(app));
        assertFalse(AppSettings.getInstance().findProduct(Launcher.SAMPLE_PRODUCT).isLicensed());
    }

    @Test
    @Config(instrumentedPackages = "com.torvibex.container.AccountTest#passwordReset")
    public void aPasswordResetTheServerRefusesShowsItsAnswer() throws Exception {
        // the sign-in dialog of the catalogue's brand (OXFORD_BILINGUAL: EAC), from the drawer
        Dialog login = signInDialog();
        click(login.getWindow().getDecorView(), "Forgot your password?");
        // Taken as the latest dialog right after the click, which relies on the reset dialog being
        // shown synchronously by that click.
        Dialog reset = ShadowDialog.getLatestDialog();
        click(reset.getWindow().getDecorView(), "OK");
        waitFor(() -> shownTexts().contains("The password could not be reset."));

        assertFalse(AccountManager.getInstance().isAvailable(app));
    }

    @Test
    @Config(instrumentedPackages = "com.torvibex.container.AccountTest#signOut")
    public void signingOutForgetsTheStoredSignIn() throws Exception {
        // the login a past sign-in left, on an account none of whose products the refusing server confirms
        PrefsFile.BuyState.getPreferences().edit().putString("user_login", "reader@example.com")
                .putString("user_password", "secret").commit();
        // Opened again so that the drawer is built with the stored login, which the screen opened
        // in setup never read.
        catalogue = catalogue();
        // The drawer item's title carries the stored login, so the item is found by the full text.
        Launcher.tapInDrawer(catalogue, "Sign out reader@example.com");
        Dialog logout = ShadowDialog.getLatestDialog();
        // The dialog's texts are the assertion message, so a failure shows everything the dialog
        // says.
        assertTrue(texts(logout).toString(), texts(logout).get(0).startsWith("Sign out reader@example.com?"));
        click(logout.getWindow().getDecorView(), "Yes");

        assertFalse(logout.isShowing());
        assertFalse(AccountManager.getInstance().isAvailable(app));
        // Signing out must remove both keys from BuyState; a leftover login or password alone
        // fails the check.
        assertFalse(PrefsFile.BuyState.getPreferences().contains("user_login") || PrefsFile.BuyState.getPreferences().contains("user_password"));
    }

    @Test
    @Config(instrumentedPackages = "com.torvibex.container.AccountTest#signOutDollar")
    public void theSignOutDialogShowsALoginWithADollarSign() throws Exception {
        // A $ in the login checks that the drawer title and the dialog text show it unchanged; in
        // a regex replacement string such as that of String.replaceAll, $ marks a group reference.
        PrefsFile.BuyState.getPreferences().edit().putString("user_login", "max$mail@example.com")
                .putString("user_password", "secret").commit();
        catalogue = catalogue();
        Launcher.tapInDrawer(catalogue, "Sign out max$mail@example.com");
        Dialog logout = ShadowDialog.getLatestDialog();
        assertTrue(texts(logout).toString(), texts(logout).get(0).startsWith("Sign out max$mail@example.com?"));
    }
}
