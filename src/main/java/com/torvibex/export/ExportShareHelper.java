/*
 * Exports the favorites or history word list as one HTML page and hands it to a share chooser. The
 * constructor picks an ExportType from the store's class. startExport starts a HandlerThread and
 * links two handlers: ExportWorkerHandler, bound to the calling thread's looper, walks the folder
 * tree depth first with a stack, while HtmlExportHandler, on the new thread, appends markup. The
 * two trade one message at a time until the tree is done; the finished page then returns to the
 * worker handler, which shares it and stops the thread. For large pages the host activity must
 * forward onActivityResult so that read grants made before Jelly Bean are revoked.
 */
package com.torvibex.export;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.FavoritesActivity;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.Dictionary;
import com.evrivo.core.WordItem;
import com.evrivo.core.adapter.FavoritesAdapter;
import com.evrivo.core.db.FavoritesStore;
import com.evrivo.core.db.HistoryStore;
import com.evrivo.core.db.WordListStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

/**
 * Helper class for share exported history and favorites
 */
public class ExportShareHelper
{
	private final Activity activity;
	private final WordListStore persistObject;
	private final ExportType exportType;
	/**
	 * Formats today's date for the export title, using the default date style and locale.
	 */
	private final DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * Revoke read permissions from activities
	 *
	 * @param activity current activity
	 * @param urisOnHold queue of URI on hold
	 */
	public static void revokeUriPermissions(Activity activity, Queue<Uri> urisOnHold)
	{
		// Explicit grants are only made below Jelly Bean (see grantUriPermissions), so only there
		// is anything to revoke; on newer releases the queue is left as it is.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			// Drains the queue so each URI is revoked once; a SecurityException for one URI is
			// logged and the loop goes on with the rest.
			while (!urisOnHold.isEmpty())
			{
				Uri uri = urisOnHold.poll();

				try
				{
					activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				catch (SecurityException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Grant read permissions to activities
	 *
	 * @param activity current activity
	 * @param share intent to grant
	 * @param sharedUri URI of shared file
	 * @param uriOnHold queue to save URI which must be released later
	 */
	public static void grantUriPermissions(Activity activity, Intent share, Uri sharedUri, Queue<Uri> uriOnHold)
	{
		// Below Jelly Bean the read grant is given to every package with an activity that can
		// handle the share intent, because the chooser picks the target later. The URI is queued
		// so that revokeUriPermissions can withdraw it after the chooser returns.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(packageName, sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			uriOnHold.offer(sharedUri);
		}
	}

	/**
	 * Create helper instance for export type supported by persist object
	 *
	 * @param activity host activity
	 * @param persistObject source persist object
	 */
	public ExportShareHelper(Activity activity, WordListStore persistObject)
	{
		this.activity = activity;
		this.persistObject = persistObject;
		// Throws IllegalArgumentException unless the store is a FavoritesStore or a HistoryStore,
		// so an unsupported store fails here rather than during export.
		this.exportType = ExportType.fromPersistObject(persistObject);
	}

	/**
	 * Writes the page to cache/export/<display name>.html, replacing any earlier export of the
	 * same type, and returns a FileProvider content URI whose authority is the package name plus
	 * ".export". Returns null when the directory cannot be made or the write fails.
	 */
	private Uri writeExportFile(String html)
	{
		Uri uri = null;

		File internalCache = activity.getCacheDir();
		File exportDirectory = new File(internalCache, "export");
		if (exportDirectory.exists() || exportDirectory.mkdir())
		{
			File exportFile = new File(exportDirectory, exportType.displayName() + ".html");
			FileOutputStream fout = null;
			boolean append = false;
			try
			{
				fout = new FileOutputStream(exportFile, append);
				try
				{
					fout.write(html.getBytes());
				}
				finally
				{
					// Closing in finally releases the file even when write throws; the IOException
					// then skips the URI lookup, and null is returned.
					fout.close();
				}

				uri = FileProvider.getUriForFile(activity,
						LaunchApplication.getInstance().getPackageName() + ".export",
						exportFile);

			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		return uri;
	}

	private void shareHtml(final Activity activity, String html, String header, String chooser)
	{
		ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(activity)
				.setType("text/html")
				.setSubject(header);

		Intent intent;
		// large pages are shared as a file attachment instead of inline text
		if (html.length() > 50000)
		{
			// Example: a 60,000-character page is written to a file and sent as a stream, with the
			// branded placeholder as the body text, while a 40,000-character page goes inline as
			// the text extra.
			Uri uriToStream = writeExportFile(html);

			//textTemplate getting from branding
			String textTemplate = exportType.attachmentPlaceholder();

			shareIntentBuilder.setStream(uriToStream);
			shareIntentBuilder.setText(textTemplate);

			intent = shareIntentBuilder.getIntent();

			// The flag on the intent carries the read grant to the chosen target.
			// grantUriPermissions adds explicit grants on older releases and remembers the URI in
			// pendingUris.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			grantUriPermissions(activity, intent, uriToStream, pendingUris);
		}
		else
		{
			shareIntentBuilder.setText(html);
			intent = shareIntentBuilder.getIntent();
		}

		// If no activity can handle text/html, the chooser is never shown and nothing happens.
		// Request code 17283 is the value onActivityResult matches to revoke grants.
		if (intent.resolveActivity(activity.getPackageManager()) != null)
			activity.startActivityForResult(Intent.createChooser(intent, chooser), 17283);
	}

	/**
	 * Pass {@link Activity}'s onActivityResult to this method
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result for the share request, including a cancellation, triggers the revoke, because
		// the chooser has closed either way.
		if (requestCode == 17283)
			revokeUriPermissions(activity, pendingUris);
	}

	/**
	 * Start export of items to html page
	 *
	 * @param items path of the folder to export
	 * @param dictionary current dictionary
	 */
	public void startExport(List<String> items, Dictionary dictionary)
	{
		// Quits any export that is still running, so only one worker thread exists at a time. The
		// new worker handler is created on the calling thread, which must therefore have a looper.
		stopThread();
		ExportWorkerHandler workerHandler = new ExportWorkerHandler(this, items, dictionary);

		thread = new HandlerThread(exportType.workerName());
		thread.start();

		// getLooper waits until the started thread has prepared its looper, so the HTML handler is
		// bound to the background thread and its messages run there.
		workerHandler.currentState = new HtmlExportHandler(thread.getLooper(),
				workerHandler, LaunchApplication.getCurrentProduct(),
				exportType.exportTitle(dateFormat.format(new Date()))
		);

		// Starts the exchange: the first call loads the root folder and sends its first item to
		// the HTML handler.
		workerHandler.processNext();
	}

	/**
	 * Check if worker is running
	 */
	public boolean isRunning()
	{
		// stopThread clears the field, so this reads false after a finished or stopped export,
		// even before the thread has fully exited.
		return thread != null && thread.isAlive();
	}

	/**
	 * Stop worker thread
	 */
	public void stopThread()
	{
		if (thread == null) return;
		// quitSafely lets messages that are already due finish before the looper stops. Older
		// releases only have quit, which drops pending messages.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			thread.quitSafely();
		}
		else
		{
			thread.quit();
		}
		thread = null;
	}

	/**
	 * One level of the depth-first walk. It holds the level's path from the root, the words shown
	 * after its subfolders, and an iterator over subfolder names that is used up as each child is
	 * visited.
	 */
	private static class ExportFolderState
	{
		private final LinkedList<String> path;
		private final List<WordItem> items;
		private final Iterator<String> iterator;

		private ExportFolderState(LinkedList<String> path,
		                          List<WordItem> items,
		                          List<String> newFolders)
		{
			this.path = path;
			this.items = items;
			this.iterator = newFolders.iterator();
		}

		/**
		 * True while a subfolder remains to visit or while the level holds any words. The items
		 * list is never emptied, so a level with words still reports more after its folders are
		 * done.
		 */
		private boolean hasMore()
		{
			return iterator.hasNext() || !items.isEmpty();
		}
	}

	/**
	 * Drives the traversal on the thread that called startExport. state is 0 before the root is
	 * loaded, 1 while the stack holds folders, and 2 once every folder has been popped. Each
	 * STATE_ITEM reply from the HTML handler triggers the next step. The owner is held weakly: if
	 * the helper has been collected, processNext returns and the exchange stops.
	 */
	private static class ExportWorkerHandler extends Handler
	{
		private final Stack<ExportFolderState> stack;
		private final WeakReference<ExportShareHelper> owner;
		private final List<String> rootItems;
		private final Dictionary dictionary;

		private int state;
		private HtmlExportHandler currentState;

		private ExportWorkerHandler(ExportShareHelper owner, List<String> rootItems, Dictionary dictionary)
		{
			this.dictionary = dictionary;
			this.owner = new WeakReference<>(owner);
			this.stack = new Stack<>();
			this.rootItems = rootItems;

			state = 0;
		}

		/**
		 * Loads the level's entries in the given sort order. Folder names are collected up to the
		 * first entry that is not a folder, and every entry from there on is kept as a word,
		 * folder or not. Example: [F1, F2, w1, w2] gives folders F1 and F2 and words w1 and w2.
		 */
		private ExportFolderState buildFolder(WordListStore persistObject, List<String> path, FavoritesActivity.SortOrder sortOrder)
		{
			List listItems = FavoritesAdapter.loadWordItems(dictionary, persistObject,
					path, sortOrder);

			List<WordItem> wordItems = new ArrayList<>();
			List<String> newRootFolders = new ArrayList<>();

			// folders come first, the rest of the list are words
			for (int index = 0; index < listItems.size(); index++)
			{
				if (!WordItem.isFolder(listItems.get(index)))
				{
					wordItems.addAll(listItems.subList(index, listItems.size()));
					break;
				}

				newRootFolders.add(((WordItem) listItems.get(index)).getName());
			}


			// The path is copied, so later changes to the caller's list do not alter this level's
			// path.
			LinkedList<String> lastChoosePath = new LinkedList<>(path);

			ExportFolderState choosePath = new ExportFolderState(
					lastChoosePath,
					wordItems,
					newRootFolders
			);

			return choosePath;
		}

		private ExportFolderState buildChildFolder(WordListStore persistObject, List<String> folderPath, String newFolder, FavoritesActivity.SortOrder sort)
		{
			// The child path is a new list, so the parent's path stays unchanged for its remaining
			// siblings.
			List<String> newPath = new LinkedList<>(folderPath);
			newPath.add(newFolder);

			return buildFolder(persistObject, newPath, sort);
		}

		private void processNext()
		{
			ExportShareHelper exportHelper = owner.get();
			if (exportHelper == null) return;

			switch (state)
			{
				case 0:
				{
					// There is no break here: after the root is pushed, control falls through into
					// case 1, so the first item goes out in the same call.
					ExportFolderState rootFolder = buildFolder(exportHelper.persistObject,
							rootItems, exportHelper.exportType.sortOrder());

					stack.push(rootFolder);
					state = 1;
				}
				case 1:
				{
					// The message targets the HTML handler, so sendToTarget runs its STATE_ITEM
					// branch on the export thread. Exactly one message is sent per call in this
					// state.
					Message msg = Message.obtain(currentState, HtmlExportHandler.STATE_ITEM);
					ExportFolderState currentFolder = stack.lastElement();

					// Subfolders are handled one per call, before the level's words. The folder
					// name is sent in bold. The child is pushed only if it has subfolders or
					// words; otherwise the empty flag makes the HTML side close, at once, the list
					// it opens for that folder.
					if (currentFolder.iterator.hasNext())
					{
						String childName = currentFolder.iterator.next();

						Spannable spannableText = new SpannableStringBuilder(childName);
						spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, childName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						String itemHtml = Html.toHtml(spannableText);
						msg.getData().putString("folder", itemHtml);

						ExportFolderState nextFolder = buildChildFolder(
								exportHelper.persistObject, currentFolder.path,
								childName, exportHelper.exportType.sortOrder()
						);

						if (nextFolder.hasMore())
						{
							stack.push(nextFolder);
						}
						else
						{
							msg.getData().putBoolean("empty", true);
						}
					}
					else if (currentFolder.hasMore())
					{
						// The subfolders are used up, so hasMore here means the level has words.
						// Each word is turned into HTML through the brand's item span and sent
						// with level_up, and then the level is popped.
						ArrayList<String> wordsHtml = new ArrayList<>();

						for (WordItem item : currentFolder.items)
						{
							//use BrandSpecs to display items according branding
							wordsHtml.add(Html.toHtml((Spanned) BrandSpecs.getInstance().getItemSpan(item, exportHelper.activity, dictionary)));
						}

						msg.getData().putStringArrayList("children", wordsHtml);
						msg.getData().putBoolean("level_up", true);
						stack.pop();
					}
					else
					{
						// An exhausted level with no words only closes its list.
						msg.getData().putBoolean("level_up", true);
						stack.pop();
					}

					msg.sendToTarget();
					// Once the root is popped, the next reply from the HTML handler lands in state
					// 2. Example: a root whose only subfolder A holds one word takes four calls:
					// item A, A's words with level_up, the root's level_up, then the final
					// request.
					if (stack.isEmpty()) state = 2;
					break;
				}
				case 2:
				{
					// Asks the HTML handler to close the page; the finished HTML comes back as a
					// STATE_FINAL message that handleMessage below takes.
					Message.obtain(currentState, HtmlExportHandler.STATE_FINAL)
							.sendToTarget();
				}
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HtmlExportHandler.STATE_ITEM:
				{
					processNext();
					break;
				}
				case HtmlExportHandler.STATE_FINAL:
				{
					ExportShareHelper exportHelper = owner.get();
					if (exportHelper != null)
					{
						// Runs on the worker handler's thread. It shares the page with the header
						// as the subject, then quits the export thread, whose work is done.
						String htmlOutput = msg.getData().getString("html");
						String subject = msg.getData().getString("header");
						exportHelper.shareHtml(exportHelper.activity, htmlOutput, subject, exportHelper.exportType.chooserTitle());
						exportHelper.stopThread();
					}
				}
			}
		}
	}

	/**
	 * Builds the page on the export thread. closingTags mirrors the open lists: the root list's
	 * closer is added at construction and each folder item adds one for its nested list. Each
	 * level_up or empty flag therefore pops the closer of the innermost open list.
	 */
	private static class HtmlExportHandler extends Handler
	{
		public static final int STATE_ITEM = 0;
		public static final int STATE_FINAL = 1;

		private final StringBuilder htmlBuilder;
		private final LinkedList<String> closingTags;

		private final Product2 user;
		private final ExportWorkerHandler worker;
		private final String header;

		private HtmlExportHandler(Looper looper, ExportWorkerHandler worker, Product2 user, String header)
		{
			super(looper);
			this.worker = worker;
			this.user = user;
			this.header = header;

			htmlBuilder = new StringBuilder();
			closingTags = new LinkedList<>();

			// The header string is inserted unchanged here and is also returned later as the share
			// subject.
			htmlBuilder.append("<html><head>" +
					"<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
					"</head><body>")
					.append("<h2>").append(header).append("</h2>")
					.append("<ul style=\"padding-left:0px;list-style:none;list-style-type:none;\">");

			closingTags.add("</ul>");
		}

		/**
		 * A folder is written as its name followed by an open nested list for its children. A null
		 * value means the message carried no folder, so nothing is added.
		 */
		private void appendItem(String html)
		{
			if (html == null) return;
			htmlBuilder.append("<li>").append(html).append("</li>");
			htmlBuilder.append("<li style=\"list-style-type:none\"><ul style=\"list-style:none;list-style-type:none;\">");
			closingTags.add("</ul></li>");
		}

		private void appendItems(List<String> items)
		{
			if (items == null || items.isEmpty()) return;
			for (String itemHtml : items)
			{
				htmlBuilder.append("<li>").append(itemHtml).append("</li>");
			}
		}

		private void closeLevel(boolean canClose)
		{
			if (canClose)
			{
				// pollLast takes the most recently added closer, which belongs to the innermost
				// open list.
				htmlBuilder.append(closingTags.pollLast());
			}
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case STATE_ITEM:
				{
					Bundle data = msg.getData();

					// Order matters. A message's words belong to the level being closed, so they
					// are written before any new folder opens and before closeLevel runs. The
					// reply to the worker then asks for the next step.
					appendItems(data.getStringArrayList("children"));

					appendItem(data.getString("folder"));
					closeLevel(data.getBoolean("level_up") || data.getBoolean("empty"));
					Message.obtain(worker, STATE_ITEM).sendToTarget();
					break;
				}
				case STATE_FINAL:
				{
					// Drains any closers still queued, from the front, so that the lists are
					// closed before the footer is added.
					while (!closingTags.isEmpty())
					{
						htmlBuilder.append(closingTags.poll());
					}

					// The footer joins the brand's product title for the current product and the
					// app's footer text, with a space between them.
					String productDesc = String.format("%s %s", BrandSpecs.getInstance().getProductTitle(user),
							AppSettings.getInstance().getFooterText());
					htmlBuilder.append("<h3>").append(productDesc).append("</h3>");
					htmlBuilder.append("</body></html>");

					// The result goes back in the message bundle under "html" and "header", the
					// keys the worker handler reads.
					Message finalStage = Message.obtain(worker, STATE_FINAL);
					finalStage.getData().putString("html", htmlBuilder.toString());
					finalStage.getData().putString("header", header);
					finalStage.sendToTarget();
					break;
				}
			}
		}
	}

	/**
	 * Each constant supplies the strings and the sort order for one list. Its text comes from
	 * resources looked up by name, with the current product name and, for the title, the formatted
	 * date filled in.
	 */
	private enum ExportType
	{
		FAVORITES
				{
					@Override
					String workerName()
					{
						return "FavoritesExportWorker";
					}

					@Override
					FavoritesActivity.SortOrder sortOrder()
					{
						// Favorites use the sort order that FavoritesActivity has stored.
						return FavoritesActivity.loadSortOrder(LaunchApplication.getInstance());
					}

					@Override
					String displayName()
					{
						return ResourceHelper.getString(R.string.shdd_favorites_title);
					}

					@Override
					String attachmentPlaceholder()
					{
						return ResourceHelper.formatStringByName("favorites_attachment_placeholder", new Object[]{BrandSpecs.getInstance().getCurrentProductName()});
					}

					String chooserTitle()
					{
						return ResourceHelper.getStringByName("favorites_export_chooser");
					}


					String exportTitle(String date)
					{
						return ResourceHelper.formatStringByName("favorites_export_title",
								new Object[]{BrandSpecs.getInstance().getCurrentProductName(),
								date});
					}

				},
		HISTORY
				{
					@Override
					String workerName()
					{
						return "HistoryExportWorker";
					}

					@Override
					FavoritesActivity.SortOrder sortOrder()
					{
						// History is always exported in descending date order.
						return FavoritesActivity.SortOrder.DATE_SORT_DESC;
					}

					@Override
					String displayName()
					{
						return ResourceHelper.getString(R.string.shdd_history);
					}

					@Override
					String attachmentPlaceholder()
					{
						return ResourceHelper.formatStringByName("history_attachment_placeholder", new Object[]{BrandSpecs.getInstance().getCurrentProductName()});
					}

					String chooserTitle()
					{
						return ResourceHelper.getStringByName("history_export_chooser");
					}


					String exportTitle(String date)
					{
						return ResourceHelper.formatStringByName("history_export_title",
								new Object[]{BrandSpecs.getInstance().getCurrentProductName(),
								date});
					}
				};

		abstract String workerName();

		abstract FavoritesActivity.SortOrder sortOrder();

		abstract String displayName();

		abstract String attachmentPlaceholder();

		abstract String chooserTitle();

		abstract String exportTitle(String date);

		/**
		 * Chooses by the store's runtime class; any other WordListStore throws.
		 */
		static ExportType fromPersistObject(WordListStore persistObject)
		{
			if (persistObject instanceof FavoritesStore)
				return ExportType.FAVORITES;
			else if (persistObject instanceof HistoryStore)
				return ExportType.HISTORY;

			throw new IllegalArgumentException("Not supported instance of persist object");
		}
	}

	/**
	 * Content URIs granted explicitly and waiting to be revoked after the chooser returns; only
	 * filled below Jelly Bean.
	 */
	private final Queue<Uri> pendingUris = new LinkedList<>();

	/**
	 * The export thread of the current run, or null when none was started or it has been stopped.
	 */
	private HandlerThread thread;
}
