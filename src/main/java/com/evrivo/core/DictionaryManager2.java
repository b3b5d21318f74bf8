/*
 * Coordinates word lookup, translation and sound playback on top of a DictionaryManager. Requests
 * come in as messages on MessageHandler, coded 11 to 14: play sound bytes, translate an item, look
 * up a word, or show a list position. A translation is queued as a TranslateTask in pendingTasks
 * and run on taskQueue; the engine then feeds blocks to addBlock and signals through
 * onEngineEvent, which builds the title and posts the result to an ArticleView. The volatile
 * translationReady flag decides whether that engine output is accepted. Sound and dictionary
 * updates run on a lazily created LoaderThread. setContext and a successful initEngine must come
 * before most other calls, and release shuts the workers down.
 */
package com.evrivo.core;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.flashcard.FlashCardBox;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.torvibex.dictionary.AboutActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.progress.ProgressListener;
import com.evrivo.progress.ResultInfo;
import com.evrivo.sound.online.OnlineSound;
import com.evrivo.translation.ArticleView;
import com.evrivo.translation.HtmlBuilder;
import com.evrivo.translation.History;
import com.evrivo.translation.TranslationCallback;
import com.evrivo.translation.block.BaseBlock;
import com.evrivo.translation.block.InfoBlock;
import com.evrivo.wrappers.engine.JNIEngine;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DictionaryManager2
{
  /**
   * Translations waiting for taskQueue, guarded by its own monitor. New tasks go to the front, and
   * runQueuedTask takes the front task and drops the rest, so only the newest queued item is
   * translated.
   */
  private final Deque<Runnable> pendingTasks;
  /**
   * Handed out by getWordItemSource only when the brand enables it; otherwise callers get null.
   */
  private final History<WordItem> wordItemSource;
  /**
   * Single worker thread on which translations, translator setup and style rebuilding run in
   * submission order. Its getCurrentTask exposes the object passed to executeWithTask, which
   * translateWord uses to carry its ArticleView.
   */
  private final TaskRunner taskQueue;

  /**
   * Background HandlerThread named "loader"; runnables posted here run one at a time in posting
   * order.
   */
  class LoaderThread
  {
    private final Looper looper;
    private final Handler handler;

    LoaderThread()
    {
      super();
      HandlerThread thread = new HandlerThread("loader");
      thread.start();
      // HandlerThread.getLooper waits until the thread has prepared its looper, so the handler
      // below can be used at once.
      this.looper = thread.getLooper();
      this.handler = new Handler(this.looper);
    }

    void quit()
    {
      if (looper != null)
      {
        // After quit, pending runnables are dropped and later posts to this handler are not run.
        looper.quit();
      }
    }

    void post(Runnable runnable)
    {
      handler.post(runnable);
    }
  }

  /**
   * One queued translation. It captures the view current at queue time so a failure can clear that
   * view's busy state even if translationView has changed since.
   */
  private class TranslateTask implements Runnable
  {

    private final WordItem item;

    private final ArticleView translationView;

    private TranslateTask(WordItem item, ArticleView translationView)
    {
      this.item = item;
      this.translationView = translationView;
    }

    public void run()
    {
      try
      {
        translateAndShow(dictionaries.getTranslationDictionary(), this.item);
      } catch (Exception e)
      {
        e.printStackTrace();
        // The busy state set in enqueueTranslation is otherwise cleared only in onEngineEvent,
        // which a failed translation does not reach.
        translationView.setBusy(false);
      }
    }

  }

  /**
   * Plays one block of sound bytes. The sample rate and the mode are chosen by the caller.
   */
  class SoundTask implements Runnable
  {

    private final byte[] data;
    private final int frequency;
    private final int mode;

    SoundTask(byte[] bytes, int freq, int mode)
    {
      this.data = bytes;
      this.frequency = freq;
      this.mode = mode;
    }

    public void run()
    {
      // Locking on the class keeps tasks run inline on the caller's thread and tasks run on the
      // loader thread from playing at the same time.
      synchronized (SoundTask.class)
      {
        try
        {

          SoundPlayer sound = SoundPlayer.getInstance(context.getApplicationContext());
          // Mode 2 plays raw engine bytes, encoded or PCM depending on the brand; mode 4 wraps the
          // bytes in a file descriptor and plays that. Any other mode does nothing.
          switch (this.mode)
          {
            case 2:
              if (BrandSpecs.getInstance().useEncodedSound())
              {
                sound.playEncoded(data, frequency);
              }
              else
              {
                sound.playPcm(data, frequency);
              }
              break;
            case 4:
              FileDescriptor descriptor = sound.createDescriptor(context.getApplicationContext(), data);
              sound.play(context.getApplicationContext(), descriptor, null);
              break;
          }
        } catch (Exception e)
        {
          e.printStackTrace();
        }

      }

  }

  }

  /**
   * Built with the no-argument Handler constructor in the manager's constructor, so it binds to
   * the looper of the thread that creates the manager. Codes: 11 sound bytes, 12 translate a
   * WordItem, 13 look up a word by text or id, 14 show the word at a list position.
   */
  public class MessageHandler extends Handler
  {
    /**
     * Sample rate of the 16-bit mono PCM the engine writes back.
     */
    public static final int PCM_RATE = 22050;

    public MessageHandler()
    {
    }

    /**
     * Sound bytes from the engine: copied and sent as message 11 for playing.
     */
    public void write(byte[] buffer, int offset, int count)
    {
      Message msg = obtainMessage(11);
      // Only count bytes from offset are kept; for example, offset 100 and count 400 store bytes
      // 100 to 499.
      msg.getData().putByteArray("data", java.util.Arrays.copyOfRange(buffer, offset, offset + count));
      msg.getData().putInt("freq", PCM_RATE);
      sendMessage(msg);
    }

    /**
     * A pending SoundCallback takes the bytes once and is then cleared, so the next sound plays
     * normally. Otherwise the sound plays inline when the current product reports the main thread,
     * and on the loader thread in all other cases.
     */
    public synchronized void playSound(byte[] bytes, int freq, int mode)
    {
      if (soundCallback != null) {
          soundCallback.onSoundData(bytes, freq, mode);
          soundCallback = null;
      }
      else {
          if (LaunchApplication.getCurrentProduct().isMainThread())
            new SoundTask(bytes, freq, mode).run();
          else
            postLoad(new SoundTask(bytes, freq, mode));
      }
    }

    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 11: // sound data
        {
          // Engine sound always goes through mode 2, at the rate stored by write.
          playSound(msg.getData().getByteArray("data"), msg.getData().getInt("freq"), 2);
          break;
        }
        case 12: // translate an item
        {
          WordItem item = (WordItem) msg.obj;
          translateSafely(item);
          break;
        }
        case 13: // look up a word
        {
          // The dictionary's path is saved and cleared for the lookup, then restored, so the
          // lookup does not move the user's place in the list tree.
          Dictionary dict = getCurrentDictionary();
          LinkedList<Integer> oldPath = dict.getPathList();
          dict.clearPath();
          int listId = msg.getData().getInt("listId");
          String word = msg.getData().getString("word");
          // Messages without a word id look up by text only; -1 is the "no id" value.
          int wordId = msg.getData().getInt("wordId", -1);

          WordItem item = BrandSpecs.getInstance().lookupWordItem(dict, word, wordId, listId);
          dict.clearPath().setPath(oldPath);

          TranslateArgs otherArgs = (TranslateArgs) msg.getData().getSerializable("translateArgs");
          if ((item != null) && (otherArgs != null)) {
              item.setTranslateArgs(otherArgs);
          }

          // Only the presence of the key matters; createPopupMessage is the only sender shown that
          // adds it.
          boolean popup = msg.getData().containsKey("popup");
          if ((item != null) && (popup)) {
              item.setPopup(popup);
          }

          // For stateful brands the word listener can veto the lookup. A false result ends
          // handling here: no translation and no not-found notice.
          if (BrandSpecs.getInstance().isStateful()) {
              if (!getWordListener().onLookup(item, word)) {
                  break;
              }
          }
          if (item != null) {
              if (popup) {
                  item.setHighlight(false);

                  if (!BrandSpecs.getInstance().isRestricted()) {
                    item.inlineMode = true;
                    item.setDisplayIndex(true);

                    item.setShowInfo(false);

                    item.setHeaderVisible(true);
                  }

                  // Popup items get list position -1 and are shown fully expanded with flashcard
                  // controls hidden.
                  item.setListPosition(-1);

                  item.setCollapsed(false);
                  item.setExpanded(true);
                  item.getFlashFlags().setVisibleFlag(false);
              }
              else {
                  // Entries from additional-info and morphology lists are not highlighted, and
                  // marked items cannot be selected.
                  item.setHighlight((! getDictionaries().getAdditionalInfoIndexes().contains(item.getListId())) &&
                                     (! getDictionaries().getMorphologyArticleIndexes().contains(item.getListId())));
                  item.setSelectable(! item.isMarked());
              }

              item.setLabel(msg.getData().getString("label"));

              // When the brand opens the item it is translated and the not-found notice is
              // skipped. A null item, or one the brand does not open, falls through to the notice
              // for non-popup lookups.
              if (BrandSpecs.getInstance().shouldOpen(DictionaryManager2.this, item)) {
                  translateItem(item);
                  break;
              }
          }
          if (!popup) {
              notifyWordChanged(listId, word);
          }
          break;
        }
        case 14: // show the word at a list position
        {
          // showItem ignores a null lookup result, so an empty position does nothing.
          showItem(getDefaultDictionary().selectList(msg.getData().getInt("listId")).lookupWordItem(null, msg.getData().getInt("position"), false));
          break;
        }
        default:
          super.handleMessage(msg);
      }
    }
    }

  /**
   * Null until initTranslator runs. It is used on the taskQueue thread and from engine callbacks.
   */
  private HtmlBuilder translator;

  private final MessageHandler messageHandler;
  private DictionaryManager dictionaries;
  private Dictionary currentDictionary;
  private Context context;
  /**
   * Written on the caller's thread in enqueueTranslation and on taskQueue in translateAndShow, and
   * read by the engine callbacks; volatile so each thread sees the latest value.
   */
  volatile private boolean translationReady;
  /**
   * Set by stop and only read back through isStopped.
   */
  private boolean stopped;
  private ArticleView translationView;
  private WordListener wordListener;
  private Installer installer;
  private final Executor exe;
  private FlashCardBox flashcardSession;
  private ProductType productType;
  private Activity activity;
  /**
   * One-shot receiver for the next sound data; playSound clears it after use.
   */
  private SoundCallback soundCallback;
  /**
   * Created on first postLoad and quit in release.
   */
  private LoaderThread loader;
  private HistoryStore pronunciationCache;
  private FavoritesStore secondaryCache;

  /** Latch for checking API readiness */
  private final CountDownLatch readyLatch = new CountDownLatch(1);

  /**
   * Two separate single-thread executors: taskQueue for translation work and exe for ResultInfo
   * playback, so playback never waits behind a translation. MessageHandler binds here, so the
   * constructing thread needs a Looper.
   */
  public DictionaryManager2()
  {
    this.pendingTasks = new LinkedList<Runnable>();
    this.wordItemSource = new History<WordItem>();
    this.taskQueue = new TaskRunner(Executors.newSingleThreadExecutor());
    this.messageHandler = new MessageHandler();
    this.exe = Executors.newSingleThreadExecutor();
  }

  private void setCurrentDictionary(Dictionary dictionary)
  {
    this.currentDictionary = dictionary;
  }

  /**
   * Runs on the loader thread, locked on dict so it cannot interleave with playSoundWithCallback
   * on the same dictionary. Optional data is installed as speex data before selectWord.
   * playWordSound passes (idx, 0) and downloadSound passes (1, 1).
   */
  private void applyDictionaryUpdate(final Dictionary dict, final int freq, final int mode, final byte[] data)
  {
    postLoad(new Runnable()
    {
      public void run()
      {
        synchronized (dict)
        {
          if (data != null)
            dict.setSpeexData(data, data.length);
          dict.selectWord(freq, mode);
        }
      }
    });
  }

  private void setDictionaryManager(DictionaryManager dictionary)
  {
    // isReady also requires dictionaries to be non-null, so the early countDown does not make it
    // true before the assignment. The latch opens only once; after release, readiness rests on
    // dictionaries alone.
    readyLatch.countDown();
    dictionaries = dictionary;
  }

  private void notifyAsync(final ResultInfo target, final int i)
  {
    if (target == null)
      return;
    // exe plays these one after another, off the caller's thread; a null target was already
    // filtered out above.
    exe.execute(new Runnable()
    {
      public void run()
      {
        target.play(i);
      }
    });
  }

  private void postLoad(Runnable runnable)
  {
    if (loader == null)
      loader = new LoaderThread();
    loader.post(runnable);
  }

  /**
   * True as soon as one info block reports text; an empty block list gives false.
   */
  private boolean hasPlayableItem(TranslationCallback doc)
  {
    for (InfoBlock block : doc.getInfoBlocks())
    {
      if (block.textLength())
        return true;
    }
    return false;
  }

  /**
   * Tells the current view that the lookup for this list and word found nothing to open; it is
   * skipped when no view is set.
   */
  private void notifyWordChanged(int i, String word)
  {
    if (getTranslationView() != null)
      getTranslationView().onWordNotFound(i, word);
  }

  /**
   * Runs on taskQueue. It clears the previous translation, hands the item to the translator,
   * selects the item's list, resets the path and computes the target index, which may set a new
   * path. Only then does it accept engine output and move to the index.
   */
  private void translateAndShow(Dictionary dictionary, WordItem item)
  {
    dictionary.clearTranslate();
    this.translator.prepareItem(dictionary, item);
    dictionary.selectList(item.getListId());
    dictionary.clearPath();
    int index = getTargetIndex(dictionary, item);
    // Set just before goToIndex so the blocks and completion event that goToIndex triggers are
    // accepted by addBlock and onEngineEvent.
    translationReady = true;
    BrandSpecs.getInstance().beforeTranslate(dictionary);
    dictionary.goToIndex(index);
  }

  // Index of the word to open: the saved article position if usable, otherwise the word itself after restoring its path
  private int getTargetIndex(Dictionary dictionary, WordItem item)
  {
    int index;
    if (!item.isInvalid() && item.getArticleEntry() != null && item.getArticleEntry().selectedIndex != -1 && !item.getArticleEntry().forward)
    {
      index = item.getArticleEntry().selectedIndex;
    }
    else
    {
      LinkedList<Integer> path = dictionary.getPathsOfIndex(item.getGlobalIndex());
      if (path.size() > 1)
      {
        // The path to the word ends with the word's own element; all but the last are set, so for
        // example [3, 7, 12] becomes [3, 7].
        dictionary.setPath(path.subList(0, path.size() - 1));
      }
      index = item.getWordIndex();
    }
    return index;
  }

  /**
   * Message 13. listId and wordId are read back with getInt, and a missing wordId reads as -1.
   */
  private Message createWordMessage(String text, int listId, int wordId)
  {
    Message msg = Message.obtain(messageHandler, 13);
    msg.getData().putString("word", text);
    msg.getData().putInt("listId", listId);
    msg.getData().putInt("wordId", wordId);
    return msg;
  }

  /**
   * A non-empty typeface string travels as the item's label; an empty one leaves the label unset.
   */
  private Message createPopupMessage(String text, int listId, int wordId, String typeFace)
  {
    Message msg = createWordMessage(text, listId, wordId);
    msg.getData().putBoolean("popup", true);
    if (!TextUtils.isEmpty(typeFace))
      msg.getData().putString("label", typeFace);
    return msg;
  }

  /**
   * Message 14: the list and position that showItem will open.
   */
  private Message createPositionMessage(int listId, int idx)
  {
    Message msg = Message.obtain(messageHandler, 14);
    msg.getData().putInt("position", idx);
    msg.getData().putInt("listId", listId);
    return msg;
  }

  /**
   * Only Chinese, Japanese and Korean entries change. They are looked up again by text in the
   * right list, and the display mode is reset when that list's alphabet is not the native script
   * (Hanzi, Kana or Kanji, Hangul). Other languages come back unchanged.
   */
  private WordItem normalizeCjkItem(WordItem item, final Dictionary dictionary)
  {
    WordItem adjusted;
    String code = item.getEntry().getLanguageInfo().code;
    if (LanguageSettings.Chinese.code.equals(code) || LanguageSettings.Japanese.code.equals(code) || LanguageSettings.Korean.code.equals(code))
    {
      // Working on a copy leaves the caller's item and its list id untouched.
      adjusted = item.copy();
      if (!isDictionaryOrGrammarTestList(adjusted.getListId()))
      {
        adjusted.setListId(findListId(adjusted));
      }
      dictionary.selectList(adjusted.getListId());
      // Lookup by text alone; -1 means no word id.
      item = dictionary.lookupWordItem(adjusted.getText(), -1, false);
      JNIEngine.AlphabetType alphabet = dictionary.getAlphabetType(item.getListId());
      if (LanguageSettings.Chinese.code.equals(code))
      {
        if (alphabet != JNIEngine.AlphabetType.EAlphabet_Chin_Hierogliph)
        {
          item.resetDisplayMode();
        }
      }
      else if (LanguageSettings.Korean.code.equals(code))
      {
        if (alphabet != JNIEngine.AlphabetType.EAlphabet_Kore_Hangul)
        {
          item.resetDisplayMode();
        }
      }
      else if (LanguageSettings.Japanese.code.equals(code))
      {
        if ((alphabet != JNIEngine.AlphabetType.EAlphabet_Japa_Kana) && (alphabet != JNIEngine.AlphabetType.EAlphabet_Japa_Kanji))
        {
          item.resetDisplayMode();
        }
      }
    }
    return item;
  }

  /**
   * Returns the shared current dictionary with the list selected, or null when no current
   * dictionary is available.
   */
  private synchronized Dictionary selectDictionaryAt(int list)
  {
    Dictionary dictionary = getCurrentDictionary();
    if (dictionary != null)
    {
      dictionary.selectList(list);
      return dictionary;
    }
    return null;
  }

  /**
   * An index of -1 means there is nothing to play. When the caller prefers the provider and the
   * list has a secondary encoder, the index is played through it on exe. Otherwise it goes through
   * playWordSound on the loader thread.
   */
  private void applySelection(int list, int idx, boolean preferProvider)
  {
    if (idx != -1)
    {
      if (preferProvider && (selectDictionaryAt(list).getSecondaryEncoder() != null))
      {
        notifyAsync(selectDictionaryAt(list).getSecondaryEncoder(), idx);
      }
      else
      {
        playWordSound(list, idx);
      }
    }
  }

  private void applySelection(int list)
  {
    getCurrentDictionary().selectList(list);
  }

  /**
   * Does nothing without a translation view. For valid items the view is updated at once on the
   * caller's thread: flashcard controls are hidden while the view is not ready, then the current
   * word, busy state, shown notice and highlight are set. Invalid items are still queued.
   */
  private void enqueueTranslation(final WordItem item)
  {
    final ArticleView articleView = translationView;
    if (articleView == null)
      return;

    if (!item.isInvalid())
    {
      if (getTranslationView() == null)
        return;

      if (!getTranslationView().isTranslationReady())
      {
        item.getFlashFlags().setVisibleFlag(false);
        item.getFlashFlags().setPlayFlag(false);
      }
      getTranslationView().setCurrentWord(item);
      getTranslationView().setBusy(true);

      getTranslationView().onWordShown(item);
      item.setHighlight(BrandSpecs.getInstance().resolveHighlight(getDictionaries(), item.getListId()));

    }
    // Cleared before queueing, so onEngineEvent and addBlock ignore translator
    // output until translateAndShow has set up the new item.
    translationReady = false;

    synchronized (pendingTasks)
    {
        // Several calls before the worker runs collapse to the last one. For example, items A, B
        // and C queued quickly leave three runnables: the first takes C and clears A and B, and
        // the other two find the deque empty.
        pendingTasks.offerFirst(new TranslateTask(item, articleView));
    }
    runQueuedTask();
  }

  private void translateItem(WordItem item)
  {
      // Resolution and history or favorites updates happen on the caller's thread, before the item
      // is queued.
      enqueueTranslation(prepareItem(item));
  }

  /**
   * Translatable items are looked up and resolved. If the result has variants, it is recorded in
   * the history store and replaces the item when a translation source exists. Favorites are
   * touched unless the brand skips that. Items that cannot be translated are only flagged for
   * later resolution. The brand's resolveEntry has the final say either way.
   */
  private WordItem prepareItem(WordItem item)
  {
    boolean validItem = isAvailableItem(item);
    if (validItem)
    {
      try
      {
        WordItem resolved = resolveItem(lookupItem(item));

        // Zero variants means the lookup found nothing usable, so the history and the item are
        // left alone.
        final boolean everythingLoaded = resolved.getVariantCount() > 0;
        if (everythingLoaded)
        {
          getPronunciationCache().addWord(resolved);
          // The resolved item replaces the original only when it has a translation source. It
          // keeps the original's list type, flags, label, display settings and searched words.
          if (hasTranslationSource(item))
          {
            WordItem original = item;
            item = resolved;
            resolved.setWordListType(original.getWordListType());
            resolved.setDirect(original.isDirect());
            resolved.setDisplayIndex(original.hasDisplayIndex());
            resolved.setRefreshed(true);
            resolved.setFlags(original.getFlags());
            resolved.setLabel(original.getLabel());
            resolved.setSenses(original.getSenses());
            resolved.needsResolve = false;
          }
        }
        if (!BrandSpecs.getInstance().skipFavoritesUpdate())
          getSecondaryCache().touchWord(resolved);
      } catch (SQLiteException innocentThroughout)
      {
        // Store errors are only printed; the method goes on with the item as it stood when the
        // error was thrown.
        innocentThroughout.printStackTrace();
      }
    }
    else
    {
      item.needsResolve = true;
    }

    // Both branches end here, so the brand can still swap or adjust the item.
    return BrandSpecs.getInstance().resolveEntry(this, item);
  }

  private boolean isAvailableItem(WordItem item)
  {
    return BrandSpecs.getInstance().isTranslatable(item);
  }

  /**
   * A null item, for example a failed position lookup from message 14, is ignored.
   */
  private void showItem(WordItem item)
  {
    if (item == null)
    {
      return;
    }

    enqueueTranslation(item);
  }

  /**
   * The item is normalized by the current dictionary, then spoken as text through the secondary
   * encoder of the session's flashcard dictionary. This leaves the flashcard dictionary on its
   * Pinyin list.
   */
  private void playPinyinAudio(WordItem item)
  {
    Dictionary current = getCurrentDictionary();
    item = current.normalizeItem(item);
    Dictionary dictionary = LaunchApplication.getInstance().getOrCreateSession().getDictionaries().getFlashcardDictionary();
    dictionary.selectList(dictionary.findAlphabetPosition(JNIEngine.AlphabetType.EAlphabet_Chin_Pinyin));
    dictionary.getSecondaryEncoder().playText(item.getText());
  }

  /**
   * Only regular-search items, full-text auxiliary items or direct items qualify, and only when
   * their location can be resolved in the default dictionary.
   */
  private boolean hasTranslationSource(WordItem item)
  {
    JNIEngine.eWordListType type = item.getWordListType();
    if (type != JNIEngine.eWordListType.REGULAR_SEARCH && type != JNIEngine.eWordListType.FULL_TEXT_AUXILIARY && !item.isDirect())
    {
      return false;
    }

    return resolveWordLocation(getDefaultDictionary(), item) != null;
  }

  /**
   * The built HTML is discarded when the block sink holds an info block with text; the About page
   * for the translator's dictionary is returned instead.
   */
  private String getTitleText()
  {
    String html = translator.buildHtml();
    return hasPlayableItem(translator.getBlockSink()) ? AboutActivity.getAboutHtml(context, translator.getDictionary()) : html;
  }

  /**
   * Each call submits one runnable; with offerFirst in enqueueTranslation this gives latest-wins
   * translation.
   */
  private void runQueuedTask()
  {
    taskQueue.execute(new Runnable()
    {
      public void run()
      {
        Runnable task;
        synchronized (pendingTasks)
        {
          task = pendingTasks.pollFirst();
          // Clearing drops older requests; only the newest is run.
          pendingTasks.clear();
        }
        if (task != null)
        {
          task.run();
        }
      }
    });
  }

  private void initialize()
  {
    // Order matters. loadSounds returns early and loadPictures fails without dictionaries, so the
    // manager is set first. initTranslator must run before applyDictionaryStyles, which does nothing while
    // translator is null.
    setDictionaryManager(installer.getDictionaryManager());
    loadSounds();
    loadPictures();

    // Resetting the field makes getCurrentDictionary read it again from dictionaries, unless
    // restoreDictionaryState pins it first.
    setCurrentDictionary(null);

    restoreDictionaryState();

    dictionaries.setCallback(this);

    dictionaries.setDictionaryProvider(new DictionaryProvider(context, dictionaries));

    initTranslator();

    applyDictionaryStyles();

    BrandSpecs.getInstance().updatePhrasebookState(this);
  }

  /**
   * The translator is built on the calling thread. The image provider is set on taskQueue, so it
   * is in place before any translation queued later.
   */
  private void initTranslator()
  {
    translator = new HtmlBuilder(context);
    taskQueue.execute(new Runnable()
    {
      public void run()
      {
        PictureCache.setProvider(dictionaries.getTranslationDictionary().getImageProvider());
      }
    });
  }

  /**
   * Applies the saved list and localization. A saved list id of -1 means none. A saved list that
   * no longer exists pins the manager's dictionary to the manager's current one. The chosen
   * localization is copied to the other four dictionaries, and both ids are stored back at the
   * end.
   */
  private void restoreDictionaryState()
  {
    Dictionary currentDictionary = dictionaries.getCurrentDictionary();

    if (currentDictionary != null)
    {
      BrandSpecs.getInstance().onDictionaryLoaded(context, currentDictionary);
    }

    int savedListID = AppPreferences.getSavedListId();
    if (savedListID != -1)
    {
      if (dictionaries.getDictionaryIndexes().contains(savedListID))
      {
        applySelection(savedListID);
      }
      else
      {
        setCurrentDictionary(currentDictionary);
      }
    }

    if (currentDictionary != null)
    {
      int lastDictId = AppPreferences.getSavedDictionaryId();
      int dictsCount = currentDictionary.getLocalizationCount();

      // A saved id of 0 means none. The saved id is matched against localization codes. For
      // example, codes [10, 20, 30] with saved 20 give i = 1; saved 40 ends the loop at i = 3,
      // which falls back to 0.
      if ((lastDictId != 0) && (dictsCount > 0))
      {
        int i;
        for (i = 0; i < dictsCount; i++)
        {
          if (currentDictionary.getLocalizationCode(i) == lastDictId)
          {
            break;
          }
        }
        if (i >= dictsCount)
        {
          i = 0;
        }
        currentDictionary.selectDictionary(i);

        // Each non-null dictionary gets the current dictionary's list and the same localization
        // index, so they stay in step.
        for (Dictionary dictionary : new Dictionary[] { dictionaries.getSecondDictionary(), dictionaries.getTranslationDictionary(), dictionaries.getSearchDictionary(), dictionaries.getFlashcardDictionary() })
        {
          if (dictionary != null)
          {
            dictionary.selectList(currentDictionary.getCurrentListId());
            dictionary.selectDictionary(i);
          }
        }
      }
    }
    AppPreferences.storeListId(context);
    AppPreferences.storeDictionaryId(context);
  }

  /**
   * Receives lookup notices. For stateful brands, onLookup returning false cancels the handling of
   * message 13.
   */
  public interface WordListener
  {
    boolean isActive();

    void onResult(HtmlBuilder.LinkModel.ListLink result);

    boolean onLookup(WordItem item, String path);

    void onItem(WordItem item);
  }

  /**
   * Installed by playSoundWithCallback; gets the bytes, rate and mode of the next sound in place
   * of playback.
   */
  public interface SoundCallback
  {
    void onSoundData(byte[] bytes, int freq, int mode);
  }

  public enum ProductType
  {
    DICTIONARY, PHRASEBOOK, VERBTABELLEN, AEB, UNKNOWN, GRAMMATIK, GAME;

    public static ProductType fromConfig(Product2 product)
    {
      // No product gives UNKNOWN; any other product is mapped by the brand.
      return (product == null) ? ProductType.UNKNOWN : BrandSpecs.getInstance().getProductType(product);
    }

    public static ProductType current()
    {
      return ProductType.fromConfig(LaunchApplication.getCurrentProduct());
    }

    public boolean isDictionary()
    {
      return ProductType.DICTIONARY == this;
    }

    /**
     * Products browsed by dictionary lists take their extra texts from ADDITIONAL_INFO lists;
     * catalogue-based products from their CATALOG lists.
     */
    public boolean hasAdditionalInfo()
    {
      return getWordListType() == JNIEngine.eWordListType.DICTIONARY;
    }

    public boolean isOneOf(ProductType... types)
    {
      for (ProductType t : types)
      {
        if (this == t)
          return true;
      }
      return false;
    }

    public boolean isDictionaryEnabled()
    {
      // DICTIONARY in full mode only; isDictionaryOnly ignores the mode.
      return ProductType.DICTIONARY == this && LaunchApplication.isFullMode();
    }

    public boolean isDictionaryOnly()
    {
      return DICTIONARY == this;
    }

    public JNIEngine.eWordListType getWordListType()
    {
      final JNIEngine.eWordListType wlt;
      // Phrasebook, verb tables, AEB and grammar products use catalogue lists. DICTIONARY, UNKNOWN
      // and GAME use dictionary lists.
      if (this == PHRASEBOOK || this == VERBTABELLEN || this == AEB || this == GRAMMATIK)
      {
        wlt = JNIEngine.eWordListType.CATALOG;
      }
      else
      {
        wlt = JNIEngine.eWordListType.DICTIONARY;
      }
      return wlt;
    }
  }

  public enum RegistrationState
  {
    regDemo, regOk, regSuper
  }

  /**
   * Returns the cached box unless reload is asked. A new box needs: not demo mode, storage ready,
   * and an engine that is ready or opens successfully. The check can open the engine as a side
   * effect. Otherwise the cache is cleared and FlashCardBox.EMPTY is returned.
   */
  public FlashCardBox applyHalfSelection(boolean reload)
  {
    FlashCardBox box;
    if ((this.flashcardSession != null) && !reload)
    {
      box = this.flashcardSession;
    }
    else if (!LaunchApplication.isDemoMode() && Utils.isStorageReady() && (isReady() || initEngine(false) == Installer.OpenResult.ERROR_NO))
    {
      box = new FlashCardBox(LaunchApplication.getCurrentProduct(), dictionaries.getFlashcardDictionary());
      this.flashcardSession = box;
    }
    else
    {
      this.flashcardSession = null;
      box = FlashCardBox.EMPTY;
    }
    return box;
  }

  /**
   * Blank text or a null code gives null. listCode must parse as an integer dictionary id; a bad
   * number or an unknown id (-1) also gives null. A matching index found for the text replaces the
   * list id for the lookup.
   */
  public WordItem findWordInList(String text, String listCode)
  {
    WordItem item = null;
    if ((text != null) && !text.trim().equals("") && (listCode != null))
    {
      Dictionary dictionary = getCurrentDictionary();
      try
      {
        int listId = dictionaries.getIndexForDictionaryId(Integer.parseInt(listCode));
        if (listId != -1)
        {
          dictionary.selectList(listId);
          int found = DictionaryUtils.findMatchingDictionaryIndex(dictionary, listId, text);
          if (found >= 0)
          {
            dictionary.selectList(found);
          }
          else
          {
            found = listId;
          }
          item = BrandSpecs.getInstance().lookupWordItem(dictionary, text, -1, found);
        }
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
    }
    return item;
  }

  /**
   * An existing activity is replaced only once it is finishing; returns this for chaining.
   */
  public DictionaryManager2 setActivity(Activity activity)
  {
    if ((this.activity == null) || (this.activity.isFinishing()))
    {
      this.activity = activity;
    }
    return this;
  }

  public void stop()
  {
    stopped = true;
  }

  /**
   * Mode 0 prepares the translator for new output. Mode 65535 finishes a translation and delivers
   * it. Other modes are ignored.
   */
  public void onEngineEvent(int mode)
  {
    switch (mode)
    {
    case 0:
      translator.prepare();
      break;
    case 65535:
      // Results are dropped while no translation is expected, for example after enqueueTranslation
      // cleared the flag and before translateAndShow set it again.
      if ((dictionaries == null) || (!translationReady))
      {
        return;
      }

      ArticleView view = null;
      // A view attached by translateWord through executeWithTask wins over the manager's
      // translationView.
      Object queuedTask = taskQueue.getCurrentTask();
      if (queuedTask instanceof ArticleView)
      {
        view = (ArticleView) queuedTask;
      }
      else
      {
        view = translationView;
      }

      if ((view == null) || view.activity.isFinishing())
      {
        return;
      }

      view.setBusy(false);
      final String title = getTitleText();

      // Read again: another thread can clear the flag after the first check. In that case only the
      // busy state is cleared and nothing is posted.
      if (translationReady)
      {
        final TranslationCallback result = translator.getBlockSink();
        result.setFlashCardLinks(getDictionaries().getFlashcardDictionary().sortLinkBlocks(result.getFlashCardLinks(), translator.getCurrentItem()));
        final ArticleView article = view;
        // Posting to messageHandler moves the view callbacks to that handler's thread.
        messageHandler.post(new Runnable()
        {
          public void run()
          {
            // Invalid items open as a new article with their text; valid ones go through
            // onLinkOpened with the title and blocks only.
            if (translator.getCurrentItem().isInvalid())
            {
              article.onArticleOpened(translator.getCurrentItem(), translator.getCurrentItem().getText(),
                                      title, result);
            }
            else
            {
              article.onLinkOpened(title, result);
            }
          }
        });
      }
      break;
    }
  }

  public void playWordSound(int list, int idx)
  {
    // Selects the list on the current dictionary, then asks it on the loader thread to select the
    // word at idx with mode 0.
    applyDictionaryUpdate(selectDictionaryAt(list), idx, 0, null);
  }

  /**
   * The callback is set before selectWord so the sound bytes that come back through
   * MessageHandler.playSound reach it. selectWord runs here on the caller's thread, under the
   * dictionary lock.
   */
  public void playSoundWithCallback(int list, int pos, SoundCallback callback)
  {
    soundCallback = callback;
    Dictionary dictionary = selectDictionaryAt(list);
    synchronized (dictionary)
    {
      dictionary.selectWord(pos, 0);
    }
  }

  public void requestWordLookup(int listId, String text)
  {
    // findWordPosition gives -1 for unknown text, and nothing is sent then.
    int idx = getDictionaryAt(listId).findWordPosition(text);
    if (idx != -1)
    {
      messageHandler.sendMessage(createPositionMessage(listId, idx));
    }
  }

  /**
   * Must come before initEngine, because the installer and preferences are created here.
   */
  public void setContext(Context context)
  {
    this.context = context;
    AppPreferences.init(context);
    installer = new Installer(context);
  }

  public void downloadSound(FragmentActivity activity, final String soundId, int vocabulary, String title)
  {
    final DictionaryManager2 manager = this;
    // The downloaded bytes become speex data on the current dictionary, applied on the loader
    // thread with selectWord(1, 1).
    OnlineSound.getInstance().request(activity, soundId, title, new OnlineSound.RequestHandler(activity, new OnlineSound.DataCallback()
    {
      public void onData(byte[] data)
      {
        Dictionary dict = getCurrentDictionary();
        manager.applyDictionaryUpdate(dict, 1, 1, data);
      }
    }));

  }

  /**
   * Message 12; handleMessage passes the item to translateSafely on the handler's thread.
   */
  public void setHalfSelectionFor(WordItem item)
  {
    Message msg = Message.obtain(messageHandler, 12);
    msg.obj = item;
    msg.sendToTarget();
  }

  /**
   * Unlike translateItem, this targets the given view and submits straight to taskQueue with that
   * view attached. It bypasses pendingTasks, so calls are not collapsed. Null arguments do
   * nothing.
   */
  public void translateWord(WordItem word, final ArticleView articleView)
  {
    if ((articleView == null) || (word == null))
    {
      return;
    }

    // Works on a copy so the caller's item is not changed by resolution.
    WordItem copy = word.copy();

    // The article entry is only looked up for unresolved items that lack one; a failed lookup is
    // printed and translation goes on without it.
    if ((copy.getArticleEntry() == null) && (!copy.isResolved()))
    {
      try
      {
        copy.setArticleEntry(getDictionaryFor(copy).findArticle(copy.getText(), false, false));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    final WordItem prepared = prepareItem(copy);
    final Dictionary dictionary = dictionaries.getTranslationDictionary();
    if (!prepared.isInvalid())
    {
      if (!articleView.isTranslationReady())
      {
        prepared.getFlashFlags().setVisibleFlag(false);
        prepared.getFlashFlags().setPlayFlag(false);
      }
      articleView.setCurrentWord(prepared);

      articleView.setBusy(true);
      articleView.onWordShown(prepared);
      prepared.setHighlight(BrandSpecs.getInstance().resolveHighlight(getDictionaries(), prepared.getListId()));
    }

    // The view goes in with the task. onEngineEvent prefers an ArticleView from getCurrentTask
    // over translationView.
    this.taskQueue.executeWithTask(new Runnable()
    {
      public void run()
      {
        ArticleEntry backup = prepared.getArticleEntry();
        int listIndex = -1;

        translator.prepareItem(dictionary, prepared);
        dictionary.selectList(prepared.getListId());

        dictionary.clearPath();

        // Same choice as getTargetIndex: the saved article position is used only for a valid item
        // with a non-forward entry whose selectedIndex is not -1.
        if (prepared.isInvalid() || backup == null || backup.selectedIndex == -1 || backup.forward)
        {
          listIndex = prepared.getWordIndex();
          LinkedList<Integer> path = dictionary.getPathsOfIndex(prepared.getGlobalIndex());
          if (path.size() > 1)
          {
            dictionary.setPath(path.subList(0, path.size() - 1));
          }
        }
        else
        {
          listIndex = backup.selectedIndex;
        }

        try
        {
          dictionary.goToIndex(listIndex);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // The view's busy state is cleared here because no completion event follows a failed
          // goToIndex.
          articleView.setBusy(false);
        }
      }
    }, articleView);
  }

  public void setWordListener(WordListener listener)
  {
    wordListener = listener;
  }

  public void speakText(ResultInfo target, String text)
  {
    if (target != null)
    {
      // The index is found by text alone; a null target is ignored.
      notifyAsync(target, target.findIndex(null, text));
    }
  }

  public synchronized void setTranslationView(ArticleView translationView)
  {
    this.translationView = translationView;
  }

  public void requestPopup(String text, int listId, int wordId, String callerName)
  {
    messageHandler.sendMessage(createPopupMessage(text, listId, wordId, callerName));
  }

  public boolean addBlock(BaseBlock item)
  {
    // Blocks are dropped while no translation is expected; false tells the caller the block was
    // not taken.
    if ((dictionaries == null) || (!translationReady))
    {
      return false;
    }

    translator.visit(item);
    return true;
  }

  /**
   * CJK entries are moved to their native-script list first, then the brand resolves the list item
   * in the default dictionary.
   */
  public WordItem resolveItem(WordItem item)
  {
    Dictionary dictionary = getDefaultDictionary();
    item = normalizeCjkItem(item, dictionary);
    item = BrandSpecs.getInstance().resolveListItem(item, dictionary);
    return item;
  }

  /**
   * When the engine is already open and no reopen is asked for, only the saved list and
   * localization are applied again. Otherwise the product type is refreshed and the installer
   * opens the bases; on ERROR_NO, which this code treats as success, initialize runs and games
   * load.
   */
  public synchronized Installer.OpenResult initEngine(boolean ready)
  {
    Installer.OpenResult initResult;

    if (isReady() && !ready)
    {
      restoreDictionaryState();
      initResult = Installer.OpenResult.ERROR_NO;
    }
    else
    {
      productType = ProductType.current();
      initResult = installer.open();
      if (initResult == Installer.OpenResult.ERROR_NO)
      {
        initialize();
        dictionaries.loadGames(context);
      }
    }
    return initResult;
  }

  public void sendWordRequest(int list, int pos)
  {
    // Sends a popup lookup with no text, using pos as the word id.
    requestPopup(null, list, pos, null);
  }

  public void sendWordMessage(String text, int listId, int wordId, String label)
  {
    Message msg = createWordMessage(text, listId, wordId);
    if (label != null)
    {
      msg.getData().putString("label", label);
    }
    messageHandler.sendMessage(msg);
  }

  public boolean isStopped()
  {
    return stopped;
  }

  /**
   * Translates the word shown in the translation view again, e.g. after a font change.
   */
  public void refreshArticle()
  {
    // The field is read once so the check and the call use the same view.
    ArticleView view = translationView;
    if (view != null && view.getCurrentWord() != null)
    {
      translateWord(view.getCurrentWord(), view);
    }
  }

  /**
   * After a font size change: the article styles are built again for the new size (as when the
   * dictionary opens) and the shown word is translated again.
   */
  public void refreshFonts()
  {
    applyDictionaryStyles();
    refreshArticle();
  }

  /**
   * In demo mode only the lists of the dictionary's list sets are open.
   */
  public boolean isDictionaryLocked(int listId)
  {
    // In demo mode, a manager without dictionaries counts every list as locked.
    return LaunchApplication.isDemoMode() && (dictionaries == null || !dictionaries.isListed(listId));
  }

  /**
   * True while a translation started by translateWord runs.
   */
  public boolean isBusy()
  {
    // Only work submitted with a task object, as translateWord does, shows up here.
    return taskQueue.getCurrentTask() != null;
  }

  /**
   * Closes the open bases and opens the current product's base again.
   */
  public synchronized void reload()
  {
    // The forced initEngine(true) reopens even though the old bases are gone.
    if (dictionaries != null)
    {
      dictionaries.release();
      dictionaries = null;
    }
    initEngine(true);
  }

  public boolean isInfoOrMorphologyList(int listId)
  {
    return (getDictionaries().getAdditionalInfoIndexes().contains(listId) || getDictionaries().getMorphologyArticleIndexes().contains(listId));
  }

  public History<WordItem> getWordItemSource()
  {
    if (BrandSpecs.getInstance().isWordSourceEnabled())
    {
      return wordItemSource;
    }

    return null;
  }

   public void translateSafely(WordItem item)
   {
     if (item == null)
       return;

    // Works on a copy. Items with empty text skip the article lookup, and the copy goes into the
    // collapsing translation queue.
    item = item.copy();
    if ((item.getArticleEntry() == null) && (!item.isResolved()) && (!TextUtils.isEmpty(item.getText())))
    {
      try {
          item.setArticleEntry(getDictionaryFor(item).findArticle(item.getText(), false, false));
      }
      catch (Exception e) {
          e.printStackTrace();
      }
    }
    translateItem(item);

  }

  public boolean isDictionaryOrGrammarTestList(int listId)
  {
    return (getDictionaries().getDictionaryIndexes().contains(listId) || getDictionaries().getGrammarTestIndexes().contains(listId));
  }

  public FlashCardBox saveState()
  {
    // Gives the cached flashcard box, or builds one if none exists.
    return applyHalfSelection(false);
  }

  public void handleWordItem(WordItem item)
  {
    // The brand may handle the item itself. Otherwise Pinyin items are spoken as text, and all
    // others play their sound index in their resolved list.
    if (BrandSpecs.getInstance().handleCustom(this, item))
      return;

    if (item.needsPinyin())
    {
      playPinyinAudio(item);
    }
    else
    {
      applySelection(findListId(item), item.getSoundIndex(), item.usesSoundProvider());
    }
  }

  public boolean isNotMorphologyList(int list)
  {
    return !getDictionaries().getMorphologyArticleIndexes().contains(list);
  }

  public Dictionary getDictionaryAt(int pos)
  {
    // Every caller shares the same default dictionary, so the list selected here stays selected
    // for later users.
    Dictionary dictionary = getDefaultDictionary();
    dictionary.selectList(pos);
    return dictionary;
  }

  public Dictionary getDictionaryFor(WordItem list)
  {
    return (list == null) ? null : getDictionaryAt(list.getListId());
  }

  public synchronized ProductType getProductType()
  {
    // Null before initEngine has set it and after release, so this throws then.
    if (productType == null)
      throw new IllegalStateException();

    return productType;
  }

  public int getListId(WordItem item)
  {
    // Regular-search or direct items inside a folder or subfolder are mapped with findListId; all
    // others keep their own list id.
    if ((item.getWordListType() == JNIEngine.eWordListType.REGULAR_SEARCH || item.isDirect()) && (item.getFolder() != null || item.getSubFolder() != null))
    {
      return findListId(item);
    }

    return item.getListId();
  }

  public HtmlBuilder getTranslator()
  {
    return this.translator;
  }

  /**
   * Dictionary and catalogue items use their origin list. For others, the candidate lists are
   * looked up by the entry's language code. Exactly one candidate is used as is. Otherwise the
   * item's location in the second dictionary wins. If there is none, the item's own list is used
   * when there are no candidates, then the first candidate that contains the text, and finally the
   * first candidate.
   */
  public int findListId(WordItem item)
  {
    JNIEngine.eWordListType type = item.getWordListType();
    int listId;
    if (type != JNIEngine.eWordListType.DICTIONARY && type != JNIEngine.eWordListType.CATALOG)
    {
      java.util.List<Integer> candidates = dictionaries.getPathForIndex(DictionaryUtils.swapByteOrder(DictionaryUtils.packFourChars(item.getEntry().getLanguageInfo().code)));
      if ((candidates == null) || (candidates.size() != 1))
      {
        Dictionary second = dictionaries.getSecondDictionary();

        JNIEngine.IndexPair pos = resolveWordLocation(second, item);
        if (pos == null)
        {
          if ((candidates == null) || candidates.isEmpty())
            return item.getListId();
          LinkedList<Integer> lists = new LinkedList<Integer>(candidates);
          // For example, candidates [4, 9] with the text only in list 9: list 4 fails the search
          // and 9 is returned. This leaves the second dictionary on the last list tried.
          do
          {
            listId = lists.remove();
            second.selectList(listId);
            if (second.getEngine().findWordByText(item.getText(), true) >= 0)
            {
              return listId;
            }
          } while (!lists.isEmpty());

          return candidates.get(0);
        }
        else
        {
          listId = pos.first;
        }
      }
      else
      {
        listId = candidates.get(0);
      }
    }
    else
    {
      listId = item.getOriginListId();
    }
    return listId;
  }

  public void applyDictionaryStyles()
  {
    // Before initTranslator there is no translator and nothing is rebuilt. The rebuild is queued
    // on taskQueue, so it runs after any translation already queued.
    if (translator != null)
      taskQueue.execute(new Runnable()
      {
        public void run()
        {
          translator.applyDictionaryStyles();
        }
      });
  }

  public WordItem lookupItem(WordItem item)
  {
    return BrandSpecs.getInstance().resolveWord(item);
  }

  /**
   * Returns the (list, index) of the dictionary entry behind a search or full-text item, or null.
   * Direct items of an excluded word type give null. A list of dictionary or catalogue type gives
   * its pair at once. Otherwise the path to the index is walked, and the first translation the
   * brand counts as the same item is returned.
   */
  public static JNIEngine.IndexPair resolveWordLocation(Dictionary dictionary, WordItem item)
  {
    JNIEngine.eWordListType type = item.getWordListType();
    int folder = -1;
    int subFolder = -1;

    if (item.isDirect() && com.evrivo.jni.engine.types.WordTypes.isExcluded(dictionary.getWordType(item.getWordIndex())))
    {
      return null;
    }

    if (type == JNIEngine.eWordListType.REGULAR_SEARCH || item.isDirect())
    {
      folder = item.getListId();

      type = dictionary.getListInfo(folder).getType();
      if ((type == JNIEngine.eWordListType.DICTIONARY) || type == JNIEngine.eWordListType.CATALOG)
        return new JNIEngine.IndexPair(folder, item.getGlobalIndex());

      if (type == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY)
        subFolder = item.getGlobalIndex();
      else
        folder = -1;
    }
    else if (type == JNIEngine.eWordListType.FULL_TEXT_AUXILIARY)
    {
      folder = item.getOriginListId();
      subFolder = item.getGlobalIndex();
    }

    // Both parts are needed. For example, a regular-search item in a list that is neither
    // dictionary, catalogue nor full-text leaves folder at -1.
    if ((folder < 0) || (subFolder < 0))
    {
      return null;
    }

    dictionary.selectList(folder);
    dictionary.clearPath();
    java.util.List<Integer> pathList = dictionary.getPathsOfIndex(subFolder);

    if (pathList.size() > 0)
    {
      // Intermediate path lists are released, and the last path element is the folder whose
      // translations are scanned.
      dictionary.releaseLists(pathList.subList(0, pathList.size() - 1));
      folder = pathList.get(pathList.size() - 1);

      if (dictionary.getTranslationCount(folder) > 0)
      {
        JNIEngine.IndexPair ip = null;
        for (int i = 0; i < dictionary.getTranslationCount(folder); i++)
        {
          ip = dictionary.getRealIndexes(folder, i);
          // Pairs with a negative part are skipped.
          if (ip.second >= 0 && ip.first >= 0)
          {
            WordItem found = dictionary.getWordItemAt(ip.first, ip.second);
            if (BrandSpecs.getInstance().isSameItem(found, item))
              return ip;
          }
        }
      }
    }

    return null;
  }

  public ArticleView getTranslationView()
  {
    return translationView;
  }

  public MessageHandler getMessageHandler()
  {
    return messageHandler;
  }

  public boolean isReady()
  {
    // True only once the latch has opened and dictionaries is set; release makes it false again.
    return readyLatch.getCount() == 0 && dictionaries != null;
  }

  /**
   * Uses only the first picture item of the current base. It is read from the package asset at its
   * offset and length, or from a downloaded file whose length equals the catalogue size. Otherwise
   * it returns without changing the sources. On success the metadata sources are replaced with a
   * one-entry map.
   */
  public void loadPictures()
  {
    Product2 product = LaunchApplication.getCurrentProduct();
    List<CatalogItem> items = product.getItemsOf(LaunchApplication.getCurrentBase(), new CatalogItem.ProductType[] { CatalogItem.ProductType.PICT });

    if (!items.isEmpty())
    {
      final CatalogItem pictureData = items.get(0);
      MetadataResource res;

      if (CatalogItem.hasAsset(context, pictureData))
      {
        res = MetadataResource.open(pictureData.getId(), new File(DeviceUtils.getPackagePath(context)), CatalogItem.getAssetOffset(context, pictureData), CatalogItem.getAssetLength(context, pictureData));
      }
      else
      {
        DownloadManager.DownloadState pictureDownloadState = DownloadManager.getInstance().getDownloadState(product, pictureData);

        if (DownloadManager.DownloadState.DOWNLOADED == pictureDownloadState)
        {
          File pictureFile = new File(DownloadManager.getInstance().getFileInfo(pictureData).path);

          if (pictureFile.isFile() && pictureFile.length() == pictureData.getSize())
          {
            res = MetadataResource.open(pictureData.getId(), pictureFile, 0L, 0L);
          }
          else
          {
            return;
          }
        }
        else
        {
          return;
        }
      }

      if (res != null)
      {
        HashMap<String, MetadataResource> metaPictures = new HashMap<String, MetadataResource>();
        metaPictures.put(pictureData.getId(), res);
        dictionaries.setMetadataSources(metaPictures);
      }
    }
  }

  /**
   * Returns early when no dictionaries are loaded. The existing progress listener is reused, or a
   * new one is made. Each sound item is added from the package asset, or from a complete download
   * whose length matches. Items not yet downloaded are skipped, and the listener is set back even
   * when nothing was added.
   */
  public void loadSounds()
  {
    if (dictionaries == null)
    {
      return;
    }

    ProgressListener listener = dictionaries.getListener();
    if (listener == null)
    {
      listener = new ProgressListener(context, this);
    }

    Product2 product = LaunchApplication.getCurrentProduct();

    List<CatalogItem> items = product.getItemsOf(LaunchApplication.getCurrentBase(), new CatalogItem.ProductType[] { CatalogItem.ProductType.SOUND });
    for (CatalogItem soundData : items)
    {
      DownloadManager.DownloadState soundDownloadState;

      if (CatalogItem.hasAsset(context, soundData))
      {
        listener.addSource(soundData.getLanguage(), soundData.getId(), new File(
                DeviceUtils.getPackagePath(context)), CatalogItem.getAssetOffset(context, soundData),
                CatalogItem.getAssetLength(context, soundData));
      }
      else
      {
        soundDownloadState = DownloadManager.getInstance().getDownloadState(product, soundData);

        if (DownloadManager.DownloadState.DOWNLOADED == soundDownloadState)
        {
          File soundFile = new File(DownloadManager.getInstance().getFileInfo(soundData).path);

          if (soundFile.isFile() && soundFile.length() == soundData.getSize())
          {
            listener.addSource(soundData.getLanguage(), soundData.getId(), soundFile, 0L, 0L);
          }
        }

      }
    }
      dictionaries.setListener(listener);
  }

  public DictionaryManager getDictionaries()
  {
    return dictionaries;
  }

  public synchronized Dictionary getCurrentDictionary()
  {
    // Cached on first read from dictionaries; null while no dictionaries are loaded.
    if (currentDictionary == null)
    {
      if (dictionaries == null)
      {
        return null;
      }
      
      currentDictionary = dictionaries.getCurrentDictionary();
      return currentDictionary;
    }
    
    return currentDictionary;
  }

  public Dictionary getDefaultDictionary()
  {
    // Opens the engine on demand with a forced initEngine, then returns the second dictionary.
    if (dictionaries == null)
    {
      initEngine(true);
    }
    return dictionaries.getSecondDictionary();
  }

  public synchronized void release()
  {
    // Clearing productType makes getProductType throw until the next initEngine.
    productType = null;
    if (dictionaries != null)
    {
      dictionaries.release();
      dictionaries = null;
    }
    if (loader != null)
    {
      loader.quit();
      loader = null;
    }
    if (pronunciationCache != null)
    {
      pronunciationCache.close();
      pronunciationCache = null;
    }
    if (secondaryCache != null)
    {
      secondaryCache.close();
      secondaryCache = null;
    }
    ((ExecutorService) exe).shutdown();
    // exe takes no new tasks after shutdown, though work already queued still runs.
    taskQueue.shutdown();
  }

  public HistoryStore getPronunciationCache()
  {
    if (pronunciationCache == null)
    {
      // Created lazily; open() is called on every access, and its result is returned.
      pronunciationCache = new HistoryStore(context);
    }
    return (HistoryStore) pronunciationCache.open();
  }

  public FavoritesStore getSecondaryCache()
  {
    if (secondaryCache == null)
    {
      // Same lazy pattern as the history store: created once, opened on every access.
      secondaryCache = new FavoritesStore(context);
    }
    return (FavoritesStore) secondaryCache.open();
  }

  public WordListener getWordListener()
  {
    return wordListener;
  }

}
