/*
 * Checks news from a local server once news are turned on. The news screen lists items, and
 * tapping one marks it read and starts a content screen showing its page; the menu marks all items
 * read. A settings change in NewsManager posts a notification whose intent opens the content for
 * the item with id 2. One server runs for the whole class. Before each test the process is reset,
 * the catalog server URL points at the server and news are enabled.
 */
package com.torvibex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.Launcher;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;
import shdd.android.components.news.NewsManager;
import shdd.android.components.news.model.NewsItem;
import shdd.android.components.news.storage.NewsDataStore;

/** The news of the local server stand-in (stubs/data/news.json), once the user has turned news on. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Static, so one server is started once, serves every test of the class, and is stopped once.
     */
    private static LocalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newsTurnedOn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        PrefsFile.getPrefs(app, PrefsFile.Catalog).edit().putString(AppSettings.PREF_SERVER_URL, server.getUrl()).commit();
        SettingsActivity.setNewsEnabled(true);
    }

    /**
     * Reads the read flag from the stored news database rather than the list, so it shows what was
     * persisted.
     */
    private boolean isRead(long id) {
        Cursor cursor = new NewsDataStore(app).getNewsById((int) id);
        // The item is expected to exist; the cursor is closed after its first row is turned into a
        // NewsItem.
        cursor.moveToFirst();
        boolean read = NewsItem.fromCursor(cursor).isRead();
        cursor.close();
        return read;
    }

    @Test
    public void theDrawerShowsTheNewsAndAnItemWhichIsThenRead() throws Exception {
        MenuNavigator.runOrDeferAction(null, (ActionBarActivity) Launcher.launchWithSample(), ProductType.INFO_NEWS, null);
        NewsActivity news = (NewsActivity) Launcher.startedScreen();
        ListView list = news.findViewById(android.R.id.list);
        // The adapter is set only after the news load, so the test waits for it.
        Launcher.idleUntil(() -> list.getAdapter() != null);
        ListAdapter items = list.getAdapter();
        // Row 1 is built through the adapter's getView rather than taken from the list's children,
        // so it need not be laid out.
        assertTrue(Launcher.visibleTexts(items.getView(1, null, list)).contains("Welcome to the sample dictionary"));

        // Clicks position 1 with item 1's id; this stores the read flag and queues the content
        // screen's intent.
        list.performItemClick(items.getView(1, null, list), 1, items.getItemId(1));

        assertTrue(isRead(1));
        Intent shown = shadowOf(app).getNextStartedActivity();
        // The queued intent is built into the content screen by hand, since Robolectric only
        // records started activities.
        NewsContentActivity content = Robolectric.buildActivity(NewsContentActivity.class, shown).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) content.findViewById(R.id.content_news_webview))
                .getLastLoadDataWithBaseURL().data.contains("ready to download from the catalogue"));

        assertFalse(isRead(2));
        // Marking all as read through the menu must also set item 2, which was unread until now.
        shadowOf(news).clickMenuItem(R.id.mark_all_as_read);
        assertTrue(isRead(2));
    }

    @Test
    public void newNewsNotifyAndTheNotificationOpensTheItem() throws Exception {
        // The settings change makes the manager fetch news; the wait ends once any notification
        // has been posted.
        NewsManager.getInstance().onSettingsChanged(app);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Launcher.idleUntil(() -> shadowOf(manager).size() > 0);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Pronunciations online", shadowOf(notification).getContentText());

        // getSavedIntent returns the intent wrapped in the notification's PendingIntent. Launching
        // the news screen with it must start the content for item 2 and mark that item read.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NewsActivity.class, tapped).setup();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(2, ((NewsItem) shown.getSerializableExtra("news_item_to_show")).getId());
        assertTrue(isRead(2));
    }
}
