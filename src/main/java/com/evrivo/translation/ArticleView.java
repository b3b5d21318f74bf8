/*
 * Shows dictionary articles in a WebView and turns clicks on custom-scheme links and calls from
 * page script into dictionary-session actions. Articles are loaded as HTML under a
 * "shdd:/translation" base URL. ArticleWebClient uses that prefix to record the shown word in a
 * back/forward history and to notify the ArticleListener, and it passes each navigation to
 * handleUrl, which dispatches on the URL scheme. Page script reaches Java through JsBridge,
 * registered as "Android"; most bridge calls are posted to a main-thread Handler so the work runs
 * on the UI thread, and cancelMessages drops them when a new article loads or the view is cleared
 * or stopped. initWebView installs both the bridge and the client, so links and script calls are
 * only handled after it has run.
 */
package com.evrivo.translation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.irr_verbs.IrregularVerbsActivity;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.container.layout.MailHelper;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.dictionary.WebImage;
import com.torvibex.permission.PermissionHolder;
import com.torvibex.permission.PermissionHolder.Result;
import com.torvibex.permission.RecordAudioPermission;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.firstuse.FirstUseFeature;
import com.evrivo.branding.firstuse.FirstUseTips;
import com.evrivo.branding.voice.VoicePlayer;
import com.evrivo.core.Dictionary;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.SoundUtils;
import com.evrivo.core.WordItem;
import com.evrivo.external.sound.ExternalSoundHelper;
import com.evrivo.translation.HtmlBuilder.LinkModel.LinkType;
import com.evrivo.translation.HtmlBuilder.LinkModel.ListLink;
import com.evrivo.wrappers.engine.JNIEngine;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the content view and the article, link, switch-block and session hooks;
 * onPronounce, onMorpho and the favourites hooks throw IllegalAccessError here, so a subclass must
 * override any of them its pages can trigger.
 */
public abstract class ArticleView {
    /**
     * Used as the looper source for the bridge handler, to start viewer and mail activities, to
     * host dialogs and to request permissions.
     */
    public final ActionBarActivity activity;
    private ArticleListener listener;
    private JsBridge jsBridge;
    /**
     * The dictionary session behind every lookup, popup, sound and list selection made from this
     * view.
     */
    private final DictionaryManager2 session;
    private VoicePlayer voicePlayer;
    private ApiClient apiClient;
    /**
     * Either a new History or one passed to the constructor, so a previous view's back/forward
     * stack can be carried over.
     */
    private final History<WordItem> wordHistory;
    /**
     * Set by setCurrentWord before a load and read when the page starts and finishes, by the
     * scroll bridge call and by the link-permission check in handleUrl.
     */
    private WordItem currentWord;
    WebView webView;
    /**
     * Volatile because isBusy may be read on a different thread from the one that calls setBusy.
     */
    private volatile boolean busy;
    private TranslationCallback translationCallback;

    public final boolean restoring;

    /**
     * Returning true consumes every touch, so while installed the WebView itself never receives
     * any.
     */
    private final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };


    /**
     * Passing false installs a null listener, which gives touch handling back to the WebView.
     */
    public void setTouchBlocked(boolean blocked) {
        webView.setOnTouchListener(blocked ? touchBlocker : null);
    }

    public static class JsBridge {
        // The message codes of the handler below, so that cancelMessages drops them all.
        private interface JsBridgeMarker {
            int SCROLL = 0;
            int PRONOUNCE = 1;
            int MORPHO = 2;
            int TRANSLATE = 3;
            int BUY = 4;
            int POPUP = 5;
            int MAIL = 6;
            int MARKET = 7;
            int ADD_FAVOURITE = 8;
            int DELETE_FAVOURITE = 9;
        }

        private final ArticleView owner;
        /**
         * Filled from JsBridgeMarker by Utils.intConstants; cancelMessages removes each of these
         * codes from the handler.
         */
        private final LinkedList<Integer> pendingMessages = Utils.intConstants(JsBridgeMarker.class);
        private final Handler handler;
        private final String colorCss;

        /**
         * The unsigned shifts take the alpha byte as 0 to 255, with no sign extension. For
         * 0xFF336699 the channels are 51, 102 and 153, and the alpha is (255 - 40) / 255, which
         * gives "rgba(51,102,153,0.84313726)".
         */
        private String toRgba(int color) {
            return "rgba(" + Integer.toString(color >>> 16 & 0xFF)
                    + "," + Integer.toString(color >>> 8 & 0xFF)
                    + "," + Integer.toString(color & 0xFF)
                    + "," + Float.toString(((color >>> 24) - 40.0f) / 255.0f) + ")";
        }

        private JsBridge(ArticleView owner) {
            this.owner = owner;
            // JavascriptInterface methods are called on a WebView background thread, so posting to
            // the main looper moves the posted work onto the UI thread.
            handler = new Handler(owner.activity.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // With no listener, every message is handled. With a listener that reports it
                    // is not attached, the message is read and discarded.
                    if (JsBridge.this.owner.listener == null || JsBridge.this.owner.listener.isAttached()) {
                        switch (msg.what) {
                            // These codes carry a Runnable in msg.obj. The others come from
                            // sendEmptyMessage and call fixed owner methods, which throw unless a
                            // subclass overrides them.
                            case 0:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                                ((Runnable) msg.obj).run();
                                break;
                            case 1:
                                JsBridge.this.owner.onPronounce();
                                break;
                            case 2:
                                JsBridge.this.owner.onMorpho();
                                break;
                            case 4:
                                Utils.startPurchase(JsBridge.this.owner.activity, LaunchApplication.getCurrentProduct());
                                break;
                            case 8:
                                JsBridge.this.owner.onAddToFavourites();
                                break;
                            case 9:
                                JsBridge.this.owner.onDeleteFromFavourites();
                                break;
                        }
                    }
                }
            };
            // Computed once from the theme color when the bridge is built; color() returns this
            // same string afterwards.
            colorCss = toRgba(DeviceUtils.getThemeColor(owner.activity));
        }

        // Drops queued JS callbacks that have not been handled yet
        private void cancelMessages() {
            for (int next : pendingMessages) {
                handler.removeMessages(next);
            }
        }

        /**
         * The language string is read from its second character: "s2" selects style info 2 of the
         * current dictionary, and that code is byte-swapped into the lang value. Irregular-verbs
         * screens always use the English language id instead. Any character the translator reports
         * as a separator is removed from the text before the dict link is built and passed to
         * handleUrl.
         */
        private void openDictLink(String transfer, String language) {
            int dictionaryCode = DictionaryUtils.swapByteOrder(owner.session.getCurrentDictionary().getStyleInfos().get(Integer.parseInt(language.substring(1))).getCode());
            if (owner.activity instanceof IrregularVerbsActivity) {
                dictionaryCode = LanguageSettings.English.getLangId();
            }
            StringBuffer correctString = new StringBuffer();
            for (int i = 0; i < transfer.length(); i++) {
                char ch = transfer.charAt(i);
                if (!owner.session.getTranslator().isSeparator(ch)) {
                    correctString.append(ch);
                }
            }
            // The text is encoded twice so that handleUrl can decode it twice. "a b" becomes "a+b"
            // through URLEncoder and then "a%2Bb" through Uri.encode; getFragment gives back "a+b"
            // and URLDecoder turns that into "a b".
            owner.handleUrl("dict:/" + this.owner.session.getCurrentDictionary().getCurrentListId() + "?lang=" + String.valueOf(dictionaryCode) + "#" + Uri.encode(URLEncoder.encode(correctString.toString())));
        }

        /**
         * Only posts code 8; onAddToFavourites runs later on the main thread, unless the message
         * is cancelled first.
         */
        @JavascriptInterface
        public void addToFavourites() {
            handler.sendEmptyMessage(8);
        }

        @JavascriptInterface
        public void buyApp() {
            handler.sendEmptyMessage(4);
        }

        /**
         * Answered directly on the calling thread from the precomputed string.
         */
        @JavascriptInterface
        public String color() {
            return colorCss;
        }

        @JavascriptInterface
        public void deleteFromFavourites() {
            handler.sendEmptyMessage(9);
        }

        /**
         * Not posted, because the value has to return to the script; the lookup runs on the bridge
         * thread.
         */
        @JavascriptInterface
        public long getSoundDuration(final String url) {
            return owner.getSoundDuration(url);
        }

        @JavascriptInterface
        public void goMarket() {
            handler.sendMessage(Message.obtain(handler, 7, new Runnable() {
                public void run() {
                    DeviceUtils.openMarket(owner.activity, owner.activity.getPackageName());
                }
            }));
        }

        @JavascriptInterface
        public boolean isSwitchControlAffectedByAppSettings(int block) {
            return BrandSpecs.getInstance().isSwitchAffected(block);
        }

        @JavascriptInterface
        public void log(String message) {
            Log.e("shdd", "js: " + message);
        }

        /**
         * The body has its "<br>" tags removed before the mail is built; if no activity can handle
         * the mail intent, the failure is only logged.
         */
        @JavascriptInterface
        public void mailTo(final String address, final String body) {
            handler.sendMessage(Message.obtain(handler, 6, new Runnable() {
                public void run() {
                    try {
                        MailHelper.sendMail(owner.activity, address, MailHelper.getSubject(owner.activity, null), body.replaceAll("<br>", ""));
                    } catch (ActivityNotFoundException e) {
                        Log.e("shdd", "Try send mailTo intent", e);
                    }
                }
            }));
        }

        @JavascriptInterface
        public void morpho() {
            handler.sendEmptyMessage(2);
        }

        /**
         * Runs on the bridge thread. Invalid JSON is printed and onSwitchBlockInfo is not called.
         */
        @JavascriptInterface
        public void onSwitchBlockInfoReceived(String info) {
            try {
                owner.onSwitchBlockInfo(new JSONObject(info));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Calls onPageReset directly on the bridge thread instead of posting it.
         */
        @JavascriptInterface
        public void onSwitchStateChanged() {
            owner.onPageReset();
        }

        @JavascriptInterface
        public void pronounce() {
            handler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void scrollToFirstHighLight(final int dictionaryId, final int entryIndex) {
            handler.sendMessage(Message.obtain(handler, 0, new Runnable() {
                public void run() {
                    // Scrolls only when the current word is still the requested entry (list and index).
                    // A request that arrives after another article was opened is ignored.
                    if (owner.currentWord != null && owner.currentWord.getDictionaryId() == dictionaryId && owner.currentWord.getEntryIndex() == entryIndex) {
                        owner.scrollToHighlight();
                    }
                }
            }));
        }

        @JavascriptInterface
        public void showPopup(final int listId, final int entryId) {
            handler.sendMessage(Message.obtain(handler, 5, new Runnable() {
                public void run() {
                    owner.session.sendWordRequest(listId, entryId);
                }
            }));
        }

        @JavascriptInterface
        public void translate(final String transfer, final String language) {
            handler.sendMessage(Message.obtain(handler, 3, new Runnable() {
                public void run() {
                    openDictLink(transfer, language);
                }
            }));
        }
    }

    /**
     * Re-sends the URL that needed the microphone through handleUrl once access is granted or
     * already held, so a startrecord link is retried; any other result drops it.
     */
    public static class RecordPermissionRequest extends PermissionHolder {
        final ArticleView owner;
        final String url;

        RecordPermissionRequest(ActionBarActivity activity, ArticleView owner, String url) {
            super(activity, "android.permission.RECORD_AUDIO");
            this.owner = owner;
            this.url = url;
        }

        @Override
        public void handleResult(Result result) {
            if (EnumSet.of(Result.ALREADY_GRANTED, Result.GRANTED).contains(result)){
                owner.handleUrl(url);
            }
        }
    }

    public interface ArticleListener {
        boolean isAttached();

        void onCleared();

        void onLoadFinish();

        void onLoadStart();
    }

    /**
     * Ignores every page whose URL does not start with "shdd:/translation", including the
     * "shdd:/clear" page that clearView loads.
     */
    final class ArticleWebClient extends WebViewClient {
        ArticleWebClient() {
        }

        /**
         * Nothing runs while the activity is finishing.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!activity.isFinishing()) {
                if (url.startsWith("shdd:/translation")) {
                    // The word of the article now starting (set before its load) is recorded in the
                    // history, but only when there is one and session.isNotMorphologyList accepts its list
                    // index.
                    if (!(currentWord == null || !session.isNotMorphologyList(currentWord.getListIndex()))) {
                        wordHistory.push(currentWord);
                    }
                    if (listener != null) {
                        listener.onLoadStart();
                    }
                }
            }
        }

        /**
         * The content description has the form id,headword, then optional ",wordPartOfSpeech-" and
         * ",wordSortKey-" parts when those are non-empty. Word 42 "run" with part of speech "verb"
         * gives "42,run,wordPartOfSpeech-verb".
         */
        public void onPageFinished(WebView view, String url) {
            if (!activity.isFinishing()) {
                if (url.startsWith("shdd:/translation")) {
                    // Both the description and onLoadFinish are skipped when there is no listener
                    // or getContentView returns null.
                    if (!(listener == null || ArticleView.this.getContentView() == null)) {
                        if (currentWord != null) {
                            StringBuilder labels = new StringBuilder();
                            labels.append(currentWord.getWordId()).append(",").append(currentWord.getHeadword());
                            if (!(currentWord.getPartOfSpeech() == null || currentWord.getPartOfSpeech().equals(""))) {
                                labels.append(",wordPartOfSpeech-").append(currentWord.getPartOfSpeech());
                            }
                            if (!(currentWord.getSortKey() == null || currentWord.getSortKey().equals(""))) {
                                labels.append(",wordSortKey-").append(currentWord.getSortKey());
                            }
                            ArticleView.this.getContentView().setContentDescription(labels);
                        }
                        listener.onLoadFinish();
                    }
                    // Outside the listener check, so archivePage is called for every finished
                    // translation page, even when currentWord is null.
                    WebPageSaver.archivePage(currentWord);
                }
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself. That happens only when the
            // translation view is not busy, the activity takes input and handleUrl declines the URL.
            // Otherwise the URL is consumed, unhandled if either of the first two checks fails.
            if ((session.getTranslationView() == null || !session.getTranslationView().isBusy()) && !activity.isInputBlocked() && !handleUrl(url)) {
                return false;
            }
            return true;
        }
    }

    protected abstract View getContentView();

    public abstract boolean isTranslationReady();

    public abstract void onArticleOpened(WordItem wordItem, String url, String header, TranslationCallback callback);

    public abstract void onLinkOpened(String header, TranslationCallback callback);

    public abstract void onPageReset();

    public abstract void onSessionAction(int currentWordIndex, String params);

    public abstract void onSwitchBlockInfo(JSONObject jSONObject);

    public abstract void onWordShown(WordItem wordItem);

    /**
     * No-op by default. handleUrl calls it for link URLs that carry a swipe parameter, passing
     * true only when the value is "forward".
     */
    void onBlocksVisible(boolean visible) {
    }

    /**
     * The system font scale is turned into a percentage and truncated by the int cast, so a scale
     * of 1.5 gives a text zoom of 150.
     */
    public static void applyTextZoom(Context context, WebView webView) {
        webView.getSettings().setTextZoom((int) (context.getResources().getConfiguration().fontScale * 100.0f));
    }

    /**
     * The "shdd:/clear" base URL does not match the translation prefix, so loading this blank page
     * neither pushes history nor notifies the listener.
     */
    void clearView(WebView webView) {
        webView.stopLoading();
        webView.loadDataWithBaseURL("shdd:/clear", "", "text/html", null, null);
    }

    public void setTranslationCallback(TranslationCallback translationCallback) {
        this.translationCallback = translationCallback;
    }

    public void setListener(ArticleListener listener) {
        this.listener = listener;
    }

    /**
     * Queued bridge calls are dropped first, so a scroll or popup posted by the previous article
     * cannot act on the new one.
     */
    public void loadTranslation(String article) {
        if (jsBridge != null) {
            jsBridge.cancelMessages();
        }
        loadArticle(webView, article);
    }

    public void setCurrentWord(WordItem item) {
        currentWord = item;
    }

    /**
     * The block name is placed as-is inside a double-quoted JS string; null or empty calls
     * SwitchBlocks with no argument.
     */
    public void switchBlocks(String block) {
        if (TextUtils.isEmpty(block)) {
            webView.loadUrl("javascript:SwitchBlocks()");
        } else {
            webView.loadUrl("javascript:SwitchBlocks(\"" + block + "\")");
        }
    }

    /**
     * A null script is ignored; any other value is placed inside single quotes as the argument.
     */
    public void requestSwitchStateInfo(String script) {
        if (script != null) {
            webView.loadUrl("javascript:OnSwitchStateInfoRequested('" + script + "')");
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void updateFavouritesBlock(boolean inFavourites) {
        // The boolean is written as a JS true or false literal.
        webView.loadUrl("javascript:updateAddToFavouritesBlock(" + inFavourites + ")");
    }

    /**
     * Reached through bridge code 2.
     */
    public void onMorpho() {
        throw new IllegalAccessError();
    }

    public void onAddToFavourites() {
        throw new IllegalAccessError();
    }

    public void onDeleteFromFavourites() {
        throw new IllegalAccessError();
    }

    public ArticleView(ActionBarActivity activity, DictionaryManager2 session, WebView webView, boolean restoring) {
        this(activity, session, webView, restoring, null);
    }

    /**
     * When the API client is enabled, a fragment already added under the tag "API_CLIENT" is
     * reused, and a new one is added only if none is found. The voice player exists only when
     * BrandSpecs enables it, and its stop callbacks are forwarded to the page script.
     */
    public ArticleView(ActionBarActivity activity, DictionaryManager2 session, WebView webView, boolean restoring, History<WordItem> preserveHistory) {
        this.activity = activity;
        this.session = session;
        this.webView = webView;
        this.restoring = restoring;
        this.wordHistory = preserveHistory == null ? new History<>() : preserveHistory;
        if (BrandSpecs.getInstance().isApiClientEnabled()) {
            android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("API_CLIENT");
            if (fragment instanceof ApiClient) {
                apiClient = (ApiClient) fragment;
            } else {
                apiClient = new ApiClient();
                activity.getSupportFragmentManager().beginTransaction().add(apiClient, "API_CLIENT").commit();
            }
        }
        if (BrandSpecs.getInstance().isVoicePlayerEnabled()) {
            voicePlayer = new VoicePlayer(new VoicePlayer.Callback() {
                @Override
                public void onStopPlay(String params) {
                    notifyStopPlayClick(params);
                }

                @Override
                public void onStopRecord(String params) {
                    notifyStopRecordClick(params);
                }
            });
        }
    }

    /**
     * Cancels queued bridge calls and then loads the blank clear page.
     */
    public void reload() {
        if (jsBridge != null) {
            jsBridge.cancelMessages();
        }
        clearView(webView);
    }

    /**
     * Enables JavaScript and registers a new bridge as "Android" before the client is set, so page
     * script can reach Java as soon as a page loads. Each call replaces the stored bridge with a
     * new one.
     */
    public void initWebView() {
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setCacheMode(0);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        JsBridge jsBridge = new JsBridge(this);
        this.jsBridge = jsBridge;
        webView.addJavascriptInterface(jsBridge, "Android");
        webView.setFocusableInTouchMode(false);
        webView.setFocusable(true);
        setupWebViewClient();
        applyTextZoom(activity, webView);
        applyMinFontSize(activity, webView);
    }

    public void setupWebViewClient() {
        webView.setWebViewClient(new ArticleWebClient());
    }

    /**
     * A null word, such as one from an exhausted history, is ignored. Otherwise pending bridge
     * calls and the current load are stopped, voice stops and the listener is cleared before
     * BrandSpecs opens the word; pushWord is false for back and forward.
     */
    private synchronized void showWord(WordItem word, boolean pushWord) {
        if (word != null) {
            stopLoading();
            stopDictionaryTasks();
            clearCallbacks();
            BrandSpecs.getInstance().openWordItem(session, word, pushWord);
        }
    }

    /**
     * The URL fragment is used as the text to look up in the given list.
     */
    private void openInfo(Uri url, int listIndex) {
        session.requestWordLookup(listIndex, url.getFragment());
    }

    /**
     * When BrandSpecs requires a self match, the word listener's onLookup must accept the found
     * word. The word is then marked as highlighted, tracked as a cross reference and shown with a
     * history push.
     */
    private void openCrossReference(String transfer, String language) {
        String correctLanguage = transfer;
        WordItem wordItem = session.findWordInList(correctLanguage, language);
        if (wordItem != null && (!BrandSpecs.getInstance().requiresSelfMatch() || session.getWordListener().onLookup(wordItem, correctLanguage))) {
            if (BrandSpecs.getInstance().canOpenItem(session, wordItem)) {
                wordItem.setHighlighted(true);
                LaunchApplication.getInstance().getDictionaryEngine().trackAction("OPEN_ARTICLE", "CROSS_REFERENCE");
                showWord(wordItem, true);
            }
        }
    }

    /**
     * Called with the article HTML, so each article gets a base URL derived from its hash: a hash
     * of 12345 gives "shdd:/translation12345h", and a null text gives the bare prefix. The URL is
     * also stored on the WebView as a tag under a fixed key.
     */
    private static String buildBaseUrl(WebView webView, String word) {
        String baseUrl = "shdd:/translation" + (word != null ? String.valueOf(word.hashCode()) + "h" : "");
        webView.setTag(-1168244736, baseUrl);
        return baseUrl;
    }

    /**
     * WebView history is cleared first, so the WebView's own back navigation cannot return to an
     * earlier article; the HTML is passed to WebPageSaver before it is loaded.
     */
    public static void loadArticle(WebView webView, String article) {
        webView.clearHistory();
        String baseUrl = buildBaseUrl(webView, article);
        WebPageSaver.saveHtml(article);
        webView.loadDataWithBaseURL(baseUrl, article, "text/html", null, null);
    }

    /**
     * The context is not read; the minimum font size is always set to 1.
     */
    public static void applyMinFontSize(Context context, WebView webView) {
        webView.getSettings().setMinimumFontSize(1);
    }

    /**
     * Returns true when the URL is consumed; false is returned only for schemes not listed here.
     * Every scheme except "table" stops the translation view's voice first. listIndex is the first
     * path segment, so "sound:/2?id=15" gives 2, and it stays 0 when that segment is missing or
     * not a number.
     */
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!scheme.equals("table")) {
            stopDictionaryTasks();
        }
        int listIndex = 0;
        try {
            listIndex = Integer.parseInt(uri.getPathSegments().get(0));
        } catch (Exception e) {
        }
        // The list is selected before the link is checked, and the URL counts as handled even when
        // BrandSpecs rejects the link. Allowed links go to the API client, to an in-place popup or
        // to a cross-reference lookup, in that order of preference.
        if (scheme.equals("dict")) {
            String language = uri.getQueryParameter("lang");
            session.getDefaultDictionary().selectList(listIndex);
            String transfer = URLDecoder.decode(uri.getFragment());
            if (BrandSpecs.getInstance().isLinkAllowed(language, transfer, currentWord)) {
                if (BrandSpecs.getInstance().isApiClientEnabled()) {
                    apiClient.sendMessage(language, transfer);
                } else if (BrandSpecs.getInstance().shouldOpenInPlace(activity, session)) {
                    // Here the lang value is read as a dictionary id; a lookup result of -1 means
                    // no popup is requested.
                    int currentDictionaryIndex = session.getDictionaries().getIndexForDictionaryId(Integer.parseInt(language));
                    if (currentDictionaryIndex != -1) {
                        session.requestPopup(transfer, currentDictionaryIndex, -1, null);
                    }
                } else {
                    openCrossReference(transfer, language);
                }
            }
            return true;
        } else if (scheme.equals("sound")) {
            showPopupOrBuy(activity, session, listIndex, Integer.valueOf(uri.getQueryParameter("id")).intValue(), uri.getQueryParameter("lang"));
            return true;
        } else if (scheme.equals("extsnd")) {
            // The external dictionary id comes from the "extDixtId" query parameter.
            openExternalSound(activity, session, uri, listIndex, uri.getQueryParameter("extDixtId"));
            return true;
        } else if (scheme.equals("link")) {
            String fragment = uri.getFragment();
            if (uri.getQueryParameter("swipe") != null) {
                onBlocksVisible("forward".equals(uri.getQueryParameter("swipe")));
                return true;
            } else if (Boolean.parseBoolean(uri.getQueryParameter("self"))) {
                final String st = fragment;
                final boolean partOfSpeech = JNIEngine.eWordListType.DICTIONARY.equals(session.getDefaultDictionary().getListInfo(listIndex).getType());
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:scrollAnchor(\"" + st + "\")");
                    }
                };
                if (partOfSpeech) {
                    new FirstUseTips(FirstUseFeature.ARTICLE_GO_PART_SPEECH).show(activity, action);
                    return true;
                }
                action.run();
                return true;
            } else {
                String fragmentDecoded;
                if (TextUtils.isEmpty(fragment)) {
                    fragmentDecoded = null;
                } else {
                    fragmentDecoded = URLDecoder.decode(fragment);
                }
                int entryId = Integer.parseInt(uri.getQueryParameter("id"));
                // Negative ids, or a session with no word listener, consume the link without
                // opening anything.
                if (listIndex < 0 || entryId < 0 || session.getWordListener() == null) {
                    return true;
                }
                // On tablets, lists marked for popup articles get a word request instead of a full
                // article.
                if (DeviceUtils.isTablet() && session.getDictionaries().getPopupArticleIndexes().contains(listIndex)) {
                    session.sendWordRequest(listIndex, entryId);
                    return true;
                }
                try {
                    // The "type" parameter is an ordinal into LinkType.values(), so "type=0"
                    // selects the first constant.
                    ListLink model = new ListLink(LinkType.values()[Integer.parseInt(uri.getQueryParameter("type"))], listIndex, entryId, fragmentDecoded);
                    if (model.type == LinkType.PATH) {
                        Dictionary dictionary = session.getDictionaryAt(model.listId);
                        // The path list is saved before resolving and restored in the finally
                        // block, so probing a path link leaves the dictionary's position unchanged
                        // even on failure.
                        LinkedList<Integer> oldPathList = dictionary.getPathList();
                        try {
                            dictionary.goToLocalIndex(-1);
                            // A path link that cannot be resolved is opened as a plain article
                            model = !dictionary.setPath(dictionary.getPathsOfIndex(model.entryId))
                                    ? new ListLink(LinkType.ARTICLE, model.listId, model.entryId, model.label) : model;
                        } finally {
                            dictionary.goToLocalIndex(-1).setPath(oldPathList);
                        }
                    }
                    LaunchApplication.getInstance().getDictionaryEngine().trackAction("OPEN_ARTICLE", "LINK");
                    session.getWordListener().onResult(model);
                    return true;
                } catch (Exception e1) {
                    // Any failure while building or dispatching the link is printed, and the URL
                    // is still reported as handled.
                    new Exception("Can't open link: " + uri, e1).printStackTrace();
                    return true;
                }
            }
        } else if (scheme.equals("info")) {
            openInfo(uri, listIndex);
            return true;
        } else if (scheme.equals("image")) {
            setBusy(true);
            activity.startActivity(new Intent(activity, WebImage.class).putExtra("holding_translate_busy", isBusy()).putExtra("w", activity.getActivityKind()).putExtra("tag", "img").putExtra("url", new Uri.Builder().scheme("http").encodedAuthority(uri.getEncodedAuthority()).encodedPath(uri.getEncodedPath()).build().toString()));
            return true;
        } else if (scheme.equals("extimage")) {
            openExtImage(uri);
            return true;
        } else if (scheme.equals("table")) {
            setBusy(true);
            // The viewer gets the path without its leading slash, so "table:/t1" passes "t1".
            activity.startActivity(new Intent(activity, WebImage.class).putExtra("holding_translate_busy", isBusy()).putExtra("w", activity.getActivityKind()).putExtra("tag", "table").putExtra("url", uri.getPath().substring(1)));
            return true;
        } else if (scheme.equals("mailto")) {
            // The intent from BrandSpecs is started only if some activity resolves it; otherwise
            // the link is swallowed silently.
            Intent sendIntent = BrandSpecs.getInstance().createMailIntent(activity, url);
            if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(sendIntent);
            }
            return true;
        } else if (scheme.equals("http")) {
            // The whole URL, not just a part of it, is URL-decoded before it is opened.
            DeviceUtils.openUrl(activity, URLDecoder.decode(url));
            return true;
        } else if (scheme.equals("startrecord")) {
            // The URL authority is the id shared by the player and the page script. Without the
            // microphone permission, a request is made that replays this URL on grant.
            if (RecordAudioPermission.isGranted(activity.getApplicationContext())){
                if (voicePlayer.startRecording(uri.getAuthority())) {
                    notifyRecordClick(uri.getAuthority());
                }
            } else {
                activity.requestPermission(new RecordPermissionRequest(activity, this, url));
            }
            return true;
        } else if (scheme.equals("stoprecord")) {
            // The page is notified before recording stops.
            notifyStopRecordClick(uri.getAuthority());
            voicePlayer.stopRecording();
            return true;
        } else if (scheme.equals("startplay")) {
            if (voicePlayer.startPlaying(uri.getAuthority())) {
                notifyPlayClick(uri.getAuthority());
            }
            return true;
        } else if (!scheme.equals("stopplay")) {
            return false;
        } else {
            notifyStopPlayClick(uri.getAuthority());
            voicePlayer.stopPlaying();
            return true;
        }
    }

    /**
     * The id is placed inside single quotes in the script call; the same pattern is used by the
     * other notify methods.
     */
    private void notifyRecordClick(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onRecordClick('" + id + "')");
        }
    }

    private void notifyStopRecordClick(String id) {
        if (webView != null) {

            webView.loadUrl("javascript:onStopRecordClick('" + id + "')");
        }
    }

    private void notifyPlayClick(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onPlayClick('" + id + "')");
        }
    }

    private void notifyStopPlayClick(String id) {
        if (webView != null) {
            webView.loadUrl("javascript:onStopPlayClick('" + id + "')");
        }
    }

    /**
     * Only "sound" URLs can yield a duration, and only for sound data in format 2. An unparseable
     * list index or id returns 0 before any playback call.
     */
    private long getSoundDuration(String url) {
        long duration = 0L;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme.equals("sound")) {
            int listIndex;
            int entryIndex;
            try {
                listIndex = Integer.parseInt(uri.getPathSegments().get(0));
                entryIndex = Integer.valueOf(uri.getQueryParameter("id"));
            } catch (Exception e) {
                return duration;
            }
            // The result is only non-zero when playSoundWithCallback calls back before it returns. A
            // later callback is not seen.
            final long[] result = {0L};
            session.playSoundWithCallback(listIndex, entryIndex, new DictionaryManager2.SoundCallback() {
                @Override
                public void onSoundData(byte[] data, int freq, int format) {
                    if (2 == format) {
                        result[0] = SoundUtils.getDurationMs(data, freq);
                        Log.d("shdd",
                                "getSoundDuration(); Callback.buildSound() called with: data.length = [" + data.length
                                + "], freq = [" + freq + "], format = [" + format + "], duration = [" + result[0] + "ms]");
                    } else {
                        result[0] = 0L;
                    }
                }
            });
            // Any non-positive value is reported as 0.
            duration = result[0] > 0L ? result[0] : 0L;
        } else if (scheme.equals("extsnd")) {
            // no duration is reported for external sounds
        }
        return duration;
    }

    /**
     * playWordSound is handed to BrandSpecs.runAction as a Runnable with the dictionary id, so
     * whether and when it plays is decided there.
     */
    public static void showPopupOrBuy(final ActionBarActivity activity, final DictionaryManager2 session, final int listIndex, final int entryIndex, String dictId) {
        BrandSpecs.getInstance().runAction(activity, new Runnable() {
            @Override
            public void run() {
                session.playWordSound(listIndex, entryIndex);
            }
        }, dictId);
    }

    /**
     * With no catalog entry for dictId, only the promo path is tried. A downloaded or bundled
     * dictionary gets a local lookup of the decoded fragment. Otherwise the external sound helper
     * is used when supported, or else a dialog offers dictionary management.
     */
    public static void openExternalSound(final ActionBarActivity activity, final DictionaryManager2 session, Uri url, int listIndex, String dictId) {
        Product2 product = LaunchApplication.getCurrentProduct();
        CatalogItem catalogItem = product.findDictionary(dictId, LaunchApplication.isPromoMode());
        if (catalogItem == null) {
            showPromoSound(activity, dictId);
            return;
        }
        String transfer = URLDecoder.decode(url.getFragment());

        DownloadManager downloadManager = DownloadManager.getInstance();
        final DownloadState downloadState = downloadManager.getDownloadState(product, catalogItem);

        if (EnumSet.of(DownloadState.DOWNLOADED, DownloadState.ASSETS).contains(downloadState)) {
            // The four-character id is packed and byte-swapped into the form that
            // getIndexForDictionaryId takes.
            int packedDictIdReversed = DictionaryUtils.packFourChars(dictId);
            int packedDictId = DictionaryUtils.swapByteOrder(packedDictIdReversed);
            session.requestWordLookup(session.getCurrentDictionary().getDictManager().getIndexForDictionaryId(packedDictId), transfer);
        } else if (BrandSpecs.getInstance().isExternalSoundSupported()) {
            ExternalSoundHelper.open(activity, listIndex, dictId, transfer);
        } else {
            showMissingDialog(activity, "missing_ext_sound", new Runnable() {
                @Override
                public void run() {
                    MenuNavigator.runOrDeferActionNoExtra(null, activity, ProductType.MY_DICTIONARIES_MANAGE);
                }
            });
        }
    }

    /**
     * Shows the buy dialog only in promo mode, and only when the dictionary is found with promo
     * lookup turned off; otherwise nothing is shown.
     */
    private static void showPromoSound(final ActionBarActivity activity, String dictId) {
        if (LaunchApplication.isPromoMode()) {
            Product2 product = LaunchApplication.getCurrentProduct();
            CatalogItem item = product.findDictionary(dictId, false);
            if (item != null) {
                showMissingDialog(activity, "promo_buy_to_get_sound_message", new Runnable() {
                    @Override
                    public void run() {
                        Utils.startPurchase(activity, LaunchApplication.getCurrentProduct());
                    }
                });
            }
        }
    }

    /**
     * If the string resource is missing, the error is printed and no dialog appears.
     */
    private static void showMissingDialog(ActionBarActivity activity, String resourceKey, Runnable action) {
        try {
            DialogFactory.showRunnableOnlyDialog(activity, ResourceHelper.getString(resourceKey), action);
        } catch (Resources.NotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Checks the download state of the first PICT item of the current product. Only a downloaded
     * or bundled state opens the viewer, rewriting the URL to http in the same way as image links;
     * otherwise a dialog is offered when BrandSpecs allows opening the dictionary manager.
     */
    private void openExtImage(Uri url) {
        Product2 product = LaunchApplication.getCurrentProduct();
        final DownloadState downloadState =
                DownloadManager.getInstance().getDownloadState(
                        product, product.getItems(LaunchApplication.isPromoMode(), new CatalogItem.ProductType[]{CatalogItem.ProductType.PICT}).get(0));
        if (EnumSet.of(DownloadState.DOWNLOADED, DownloadState.ASSETS).contains(downloadState)) {
            setBusy(true);
            activity.startActivity(
                    new Intent(activity, WebImage.class)
                            .putExtra("holding_translate_busy", isBusy())
                            .putExtra("w", activity.getActivityKind())
                            .putExtra("tag", "extimage")
                            .putExtra("url", new Uri.Builder().scheme("http").encodedAuthority(url.getEncodedAuthority()).encodedPath(url.getEncodedPath()).build().toString()));
        } else if (BrandSpecs.getInstance().canOpenDictionaryManager()) {
            DialogFactory.showRunnableOnlyDialog(activity, ResourceHelper.getString("missing_ext_img"), new Runnable() {
                @Override
                public void run() {
                    MenuNavigator.runOrDeferActionNoExtra(null, activity, ProductType.MY_DICTIONARIES_MANAGE);
                }
            });
        }
    }

    /**
     * Queued bridge calls are cancelled before the WebView load is stopped.
     */
    private void stopLoading() {
        if (jsBridge != null) {
            jsBridge.cancelMessages();
        }
        webView.stopLoading();
    }

    private void stopDictionaryTasks() {
        if (session.getTranslationView() != null) {
            session.getTranslationView().stopVoice();
        }
    }

    private void clearCallbacks() {
        if (listener != null) {
            listener.onCleared();
        }
    }

    /**
     * The page script's scrollToFirstHighLight does the scrolling; it is reached from the bridge
     * once the word still matches.
     */
    private void scrollToHighlight() {
        webView.loadUrl("javascript:scrollToFirstHighLight()");
    }

    public boolean canGoBack() {
        return wordHistory.hasBack();
    }

    public void onPronounce() {
        throw new IllegalAccessError();
    }

    public boolean canGoForward() {
        return wordHistory.hasForward();
    }

    public void clearHistory() {
        wordHistory.clear();
    }

    /**
     * The action is tracked before the move; a null from previous() is ignored by showWord, and
     * the word is shown without pushing it onto the history.
     */
    public void goBack() {
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("OPEN_ARTICLE", "SESSION_BACK");
        showWord(wordHistory.previous(), false);
    }

    public void goForward() {
        LaunchApplication.getInstance().getDictionaryEngine().trackAction("OPEN_ARTICLE", "SESSION_FORWARD");
        showWord(wordHistory.next(), false);
    }

    public TranslationCallback getTranslationCallback() {
        return translationCallback;
    }

    /**
     * Releases the player when one was created; without the voice feature this does nothing.
     */
    public void stopVoice() {
        if (voicePlayer != null) {
            voicePlayer.release();
        }
    }

    public WordItem getCurrentWord() {
        return currentWord;
    }

    public boolean isBusy() {
        return busy;
    }

    public Dictionary getDictionary() {
        return session.getCurrentDictionary();
    }

    /**
     * Tells the user that the word looked up in the list was not found.
     */
    public void onWordNotFound(int listId, String word) {
        Toast.makeText(activity, activity.getString(R.string.no_match), Toast.LENGTH_SHORT).show();
    }

    public void showBlocks() {
        webView.loadUrl("javascript:ShowBlocks()");
    }

    public void hideBlocks() {
        webView.loadUrl("javascript:HideBlocks()");
    }


}
