/*
 * Manages downloading of catalog items to storage volumes, tracks the state of each item and
 * builds its status and notification text. A lazily created singleton wraps an HttpDownloader. The
 * downloader's listener keeps a URL-keyed task map in step with active downloads, prunes outdated
 * files after a success and resends state changes as an app-internal broadcast. The registered
 * receiver turns that broadcast back into events for DownloadCallback subscribers.
 * getDownloadState resolves each item from bundled assets, active tasks, files on disk and a saved
 * preference location, and caches the results in maps that the remove, cancel and delete methods
 * invalidate. Static helpers show volume-choosing dialogs before a download or copy starts.
 */
package com.torvibex.container;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.CatalogItem.ProductType;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.ManageDialog;
import com.torvibex.container.download.DownloadCallback;
import com.torvibex.container.layout.AssetHelper;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.SecurityCheck;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.LanguageSettings;
import com.evrivo.core.UserAgent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import shdd.android.components.httpdownloader.DownloadListener;
import shdd.android.components.httpdownloader.DownloadRequest;
import shdd.android.components.httpdownloader.DownloadStatus;
import shdd.android.components.httpdownloader.DownloadTask;
import shdd.android.components.httpdownloader.HttpDownloader;
import shdd.android.components.httpdownloader.NotificationConfig;
import shdd.android.components.httpdownloader.NotificationResources;
import shdd.android.components.httpdownloader.StorageUtils;

public class DownloadManager {

	/**
	 * States reported by getDownloadState: MISSED when nothing is found, ASSETS when the item is
	 * bundled in the app's assets, DOWNLOADED when a complete file is located, and DOWNLOADING
	 * while the downloader has the URL active.
	 */
	public enum DownloadState {
		MISSED,
		ASSETS,
		DOWNLOADED,
		DOWNLOADING;

		/**
		 * A linear scan that returns true when this constant equals any argument, and false with
		 * no arguments. Example: DOWNLOADED.isAnyOf(ASSETS, DOWNLOADED) is true.
		 */
		public boolean isAnyOf(DownloadState... states) {
			boolean result = false;
			for (DownloadState state : states) {
				if (this == state) {
					result = true;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Asked by checkAndDownload only once every required volume is present; its Boolean result
	 * goes straight back to ManageDialog as the selector's answer.
	 */
	public interface SelectionCallback {
		Boolean confirmSelection(Product2 product, StorageVolumes.StorageVolume[] requiredVolumes, CatalogItem item);
	}

	/**
	 * Status text with the download flag true, so the "download" string variants are used, showing
	 * the item's catalog size and no strikethrough.
	 */
	public static SpannableStringBuilder buildStatusText(Context context, Product2 product, CatalogItem item,
			TextView textView, Float relativeSize, Float alpha) {
		return buildStatusSpannable(context, true, product, item, textView, relativeSize, alpha, false, item.getSize());
	}

	/**
	 * Same text built with the download flag false, so the "downloaded" string variants are
	 * chosen.
	 */
	public static SpannableStringBuilder buildPlainStatusText(Context context, Product2 product, CatalogItem item,
			TextView textView, Float relativeSize, Float alpha) {
		return buildStatusSpannable(context, false, product, item, textView, relativeSize, alpha, false, item.getSize());
	}

	/**
	 * Downloaded-variant text with a caller-supplied size, struck through across its whole length.
	 */
	public static SpannableStringBuilder buildSizedStatusText(Context context, Product2 product, CatalogItem item,
			TextView textView, Float relativeSize, Float alpha, Long sizeBytes) {
		return buildStatusSpannable(context, false, product, item, textView, relativeSize, alpha, true, sizeBytes);
	}

	/**
	 * Picks a template by item type, replaces %size% with the formatted byte count, then styles
	 * only the size label. The download flag selects between each "download"/"downloaded" string
	 * pair. Any item type other than the four handled cases throws IllegalArgumentException.
	 */
	private static SpannableStringBuilder buildStatusSpannable(Context context, boolean download, Product2 product,
			CatalogItem item, TextView textView, Float relativeSize, Float alpha, boolean strike, Long sizeBytes) {
		String text;
		switch (item.getType()) {
			case DICT:
				int dictNameResId = BrandSpecs.getInstance().getDownloadLabelRes(context, download, product);
				text = context.getString(dictNameResId);
				break;
			case SOUND:
				String languageName = BrandSpecs.getInstance().getProductLabel(item);
				int soundNotificationTextResId = download ? R.string.download_sound : R.string.downloaded_sound;
				text = context.getString(soundNotificationTextResId).replace("%lang%", languageName);
				break;
			case PICT:
				text = ResourceHelper.getStringByName(download ? "download_pict" : "downloaded_pict");
				break;
			case GAME:
				LanguageSettings gameLang = LanguageSettings.forLanguage(item.getLanguage());
				text = context.getString(download ? R.string.download_game : R.string.downloaded_game).replace("%lang%", context.getString(ResourceHelper.getStringResId(context.getResources(), gameLang.nameResId)));
				break;
			default:
				throw new IllegalArgumentException();
		}
		// The index is taken before the substitution, so the spans start where the size label
		// lands; the spans below rely on the template containing %size%.
		int sizeStart = text.indexOf("%size%");
		String sizeLabel = ListFormatter.formatSize(sizeBytes);
		text = text.replace("%size%", sizeLabel);
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// A null alpha, or one outside 0..1, leaves the colour unchanged.
		if (alpha != null && alpha <= 1 && alpha >= 0) {
			int textColor = textView.getCurrentTextColor();
			// Multiplies the alpha byte of the current colour by the factor. Example: 0xFF333333
			// with alpha 0.5 gives 255 * 0.5 = 127.5, truncated to 127, so the label is drawn as
			// 0x7F333333.
			int scaledAlpha = (int) ((textColor >>> 24 & 0xff) * alpha);
			int fadedColor = textColor & 0x00ffffff | scaledAlpha << 24;
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(fadedColor);
			sb.setSpan(colorSpan, sizeStart, sizeStart + sizeLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Only factors in 0..1 shrink the label; a null or larger value adds no size span.
		if (relativeSize != null && relativeSize <= 1 && relativeSize >= 0) {
			RelativeSizeSpan sizeSpan = new RelativeSizeSpan(relativeSize);
			sb.setSpan(sizeSpan, sizeStart, sizeStart + sizeLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (strike) {
			sb.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	/**
	 * Lazy singleton bound to the application instance; the first call builds the downloader and
	 * registers the broadcast receiver.
	 */
	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager(LaunchApplication.getInstance());
		}
		return instance;
	}

	/**
	 * A downloaded file sits directly in the volume's root path under the item's file name, and
	 * every file check in this class goes through this method.
	 */
	public static File getDictFile(CatalogItem item, StorageVolumes.StorageVolume volume) {
		return new File(volume.path, item.getFileName());
	}

	/**
	 * Returns the saved base location of the product and forgets it.
	 *
	 * @return saved path or null if none is saved
	 */
	static String getSavedLocation(Product2 product) {
		// The key is the fixed prefix plus the product name, so each product has at most one saved
		// location.
		String locationKey = PREF_KEY_LAST_LOCATION_BASE_FOLDER + product.name;
		SharedPreferences locationsPrefs = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Bases);
		String location = locationsPrefs.getString(locationKey, null);
		if(!TextUtils.isEmpty(location)) {
			PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Bases).edit().remove(locationKey).apply();
		}
		return location;
	}

	/**
	 * Resolves a target volume for the item and passes it to the callback. With no volumes, or
	 * with a single volume that is emulated or not removable, that volume (or the internal one) is
	 * used without asking; otherwise a chooser dialog is shown. The callback is not invoked if a
	 * check fails or the user never confirms.
	 */
	public static void ensureDownloaded(final Activity activity, final CatalogItem item, final Utils.ResultCallback<StorageVolumes.StorageVolume, Void> callback) {
		final LinkedList<StorageVolumes.StorageVolume> volumes = StorageVolumes.findVolumes(null);
		// Example: if only one emulated volume is found there is nothing to choose, so the chooser
		// is skipped.
		if (volumes.isEmpty() || (volumes.size() == 1 && (volumes.getFirst().emulated || !volumes.getFirst().removable))) {
			StorageVolumes.StorageVolume targetVolume = volumes.isEmpty() ? StorageVolumes.internalVolume : volumes.getFirst();
			// Both checks must pass before the callback runs; && evaluates downloadAndVerify
			// first, so the network is checked only if it succeeds.
			if (Utils.downloadAndVerify(activity, targetVolume, item) && Utils.checkNetwork(activity)) {
				callback.onResult(targetVolume);
			}
		} else {
			if (!Utils.checkNetwork(activity)) {
				return;
			}
			// if internal not found add it manually
			if (!StorageVolumes.hasEmulatedVolume(volumes) && !StorageVolumes.hasRemovableVolume(volumes)) {
				volumes.add(StorageVolumes.internalVolume);
			}
			ManageDialog.showVolumeChooser(activity, item, volumes, new Utils.ResultCallback<StorageVolumes.StorageVolume, Boolean>() {
				@Override
				public Boolean onResult(StorageVolumes.StorageVolume volume) {
					// A selection counts only if the path is still on a mounted volume and that
					// volume has room for the bytes still missing there.
					if (StorageVolumes.isPathOnVolume(volume.path)
							&& StorageUtils.hasFreeSpace(new File(volume.path), item.getMissingBytes(volume))) {
						// verify network
						if (!Utils.checkNetwork(activity)) {
							return false;
						}
						// good for download
						callback.onResult(volume);
						return true;
					}
					// invalid selection or not enough space to download - ask again
					DownloadManager.ensureDownloaded(activity, item, callback);
					return true;
				}
			});

		}
	}

	/**
	 * Shows ManageDialog for the product over all found volumes. The selector forwards to the
	 * caller's SelectionCallback only when all required volumes are present. The confirm action
	 * copies a complete file from the required volumes to the chosen one. Whenever the volumes no
	 * longer match, the dialog is dismissed and the whole flow restarts.
	 */
	public static void checkAndDownload(
			final Activity activity,
			final Product2 product,
			final SelectionCallback selection,
			final Runnable onDone)
	{
		// check volumes, copy request
		final LinkedList<StorageVolumes.StorageVolume> allVolumes = StorageVolumes.findVolumes(null);
		// With neither an emulated nor a removable volume in the list, the internal volume is
		// appended so the dialog has at least one choice.
		if(!StorageVolumes.hasEmulatedVolume(allVolumes) && !StorageVolumes.hasRemovableVolume(allVolumes)) {
			allVolumes.add(StorageVolumes.internalVolume);
		}

		ManageDialog.show(
				activity,
				product,
				allVolumes, onDone,
				new ManageDialog.ItemSelector() {
					@Override
					public Boolean select(ManageDialog dialog, Product2 product, StorageVolumes.StorageVolume[] requiredVolumes, CatalogItem item) {
						if(StorageVolumes.containsAllVolumes( requiredVolumes)) {
							return selection.confirmSelection(product, requiredVolumes, item);
						} else {
							dialog.dismiss();
							checkAndDownload(activity, product, selection, onDone);
							return false;
						}
					}
				},
				new ManageDialog.ConfirmAction() {
					@Override
					public Boolean confirm(final ManageDialog dialog, Product2 product, StorageVolumes.StorageVolume[] requiredVolumes, StorageVolumes.StorageVolume selectedVolume, CatalogItem item, Utils.ResultCallback<Boolean, Void> onComplete) {
						// A copy needs the source volumes, the chosen volume and a complete source
						// file (length equal to the item size) on one of the required volumes.
						if(StorageVolumes.containsAllVolumes(requiredVolumes) && StorageVolumes.containsAllVolumes(selectedVolume) && hasCompleteFile(requiredVolumes, item)) {
							File targetFile = DownloadManager.getDictFile(item, selectedVolume);
							if (!StorageUtils.hasFreeSpace(new File(selectedVolume.path), item.getMissingBytes(selectedVolume))) {
								Toast.makeText(activity, R.string.insufficient, Toast.LENGTH_SHORT).show();
								return false;
							} else {
								// Any partial file at the destination is deleted before the copy
								// task writes it.
								targetFile.delete();
								// The dialog is made non-cancelable and busy while the copy runs
								// and is restored in onFinish; onComplete receives the copy
								// result.
								Utils.executeParallel(new FileCopyTask(item, requiredVolumes, selectedVolume, onComplete) {
									@Override
									protected void onStart() {
										dialog.setCancelable(false);
										dialog.setBusy(true);
									}

									@Override
									protected void onFinish() {
										dialog.setCancelable(true);
										dialog.setBusy(false);
									}
								}, new Void[0]);
							}
						} else {
							// refresh volumes
							dialog.dismiss();
							// didnt select any or nothing with volumes
							checkAndDownload(activity, product, selection, onDone);
							// null marks a restarted flow, as distinct from false (not enough
							// space) and true (copy started).
							return null;
						}
						return true;
					}
				});

	}

	/**
	 * Receives the app's own download broadcasts, sent by broadcastState, and hands them to
	 * onBroadcastReceived.
	 */
	private void registerReceiver(Context context) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onBroadcastReceived(intent);
			}
		};
		// The app's own broadcast: from API 26 the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= 26) {
			context.registerReceiver(receiver, new IntentFilter(DownloadCallback.downloadAction), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, new IntentFilter(DownloadCallback.downloadAction));
		}
	}

	/**
	 * Stores the path under the same prefixed key that getSavedLocation and getValidSavedLocation
	 * read; apply writes asynchronously.
	 */
	static void setSavedLocation(Product2 product, String location) {
		PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Bases).edit()
				.putString(PREF_KEY_LAST_LOCATION_BASE_FOLDER + product.name, location).apply();
	}

	/**
	 * Cached result of getDownloadState for one URL: the state and, for DOWNLOADED, where the file
	 * was found. MISSED entries carry a null info.
	 */
	public static final class ResolvedFile {
		final DownloadState state;
		final FileResult.FileInfo info;

		private ResolvedFile(DownloadState state, FileResult.FileInfo info) {
			this.state = state;
			this.info = info;
		}
	}

	public static class FileResult {

		/**
		 * Location of a resolved file. kind is NORMAL for a file found on a volume and UPDATE for
		 * one found through the saved preference location.
		 */
		public static class FileInfo {
			public final FileKind kind;
			public final String path;

			FileInfo(FileKind kind, String path) {
				this.kind = kind;
				this.path = path;
			}
		}

		public enum FileKind {
			NORMAL,
			UPDATE
		}
	}

    /**
     * Starts downloads for the product's DICT items through tryUseExisting and marks the product
     * downloaded when at least one download started. Each item is tried even after an earlier one
     * fails.
     */
    public static boolean downloadAllForProduct(final Activity activity, final Product2 product) {
		boolean result = false;
        for (final CatalogItem item : product.getItems(true, new ProductType[]{ProductType.DICT})) {
			result |= tryUseExisting(activity, product, item);
        }
		if(result) {
			ProductState.onProductDownloaded(product);
		}
		return result;
    }

	/**
	 * Starts the download on the first volume, in getAllVolumes order, that has room for the
	 * item's missing bytes. If that volume fits but the network check fails, it returns false
	 * without trying later volumes. The insufficient-space toast appears only when no volume fits.
	 */
	public static boolean tryUseExisting(final Activity activity, Product2 product, CatalogItem item) {
		for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
			if (StorageUtils.hasFreeSpace(new File(volume.path), item.getMissingBytes(volume))) {
				if (Utils.checkNetwork(activity)) {
					DownloadManager.getInstance().startDownload(product, item, volume);
					return true;
				}
				return false;
			}
		}
		Utils.showInsufficientSpaceToast(activity);
		return false;
	}

	/**
	 * Reads the status placed in the notification's content intent; an intent without that extra
	 * counts as successful.
	 */
	public static boolean isStatusOk(Intent intent) {
		return !intent.hasExtra("info_status") || DownloadStatus.SUCCESSFULL == intent.getSerializableExtra("info_status");
	}

	/**
	 * Supplies HttpDownloader with notification layouts, view ids, texts, icons and the content
	 * intent. Each method reads the product and the item back from the request extras under the
	 * "product" and "base" keys set in startDownload.
	 */
	public static class NotificationProvider implements NotificationResources {

		private final Context context;

		public NotificationProvider(Context context) {
			this.context = context;
		}

		/**
		 * Maps the downloader's view roles to ids in the app's notification layouts; an unknown
		 * role throws.
		 */
		@Override
		public int getViewId(ViewType type) {
			switch (type) {
				case LARGE_ICON:
					return R.id.large_icon;
				case SMALL_ICON:
					return R.id.small_icon;
				case TEXT:
					return R.id.text;
				case SUB_TEXT:
					return R.id.sub_text;
				case PROGRESS:
					return R.id.progress;
				case INFO:
					return R.id.info;
				case WHEN:
					return R.id.when;
				case TITLE:
					return R.id.title;
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Active tasks use the progress layout. A successful DICT download gets the layout with a
		 * sub-text row, which getNotificationText fills with the ready-for-use message.
		 */
		@Override
		public int getLayoutId(DownloadTask task, LayoutType type) {
			switch (type) {
				case NOTIFICATION:
					switch (task.status) {
						case CONNECTING:
						case DOWNLOADING:
							return R.layout.http_downloader_notification_active;
						case SUCCESSFULL:
							CatalogItem item = (CatalogItem) task.request.extras.get("base");
							if (CatalogItem.ProductType.DICT == item.getType()) {
								return R.layout.http_downloader_notification_message_with_subtext;
							} else {
								return R.layout.http_downloader_notification_message;
							}
						default:
							return R.layout.http_downloader_notification_message;
					}
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * Builds each part of the notification text from the task status and the item type.
		 */
		@Override
		public String getNotificationText(DownloadTask task, TextType type) {
			Product2 product = (Product2) task.request.extras.get("product");
			CatalogItem item = (CatalogItem) task.request.extras.get("base");
			String result;
			switch (type) {
				case TITLE:
					switch (task.status) {
						case CONNECTING:
						case DOWNLOADING:
							result = ResourceHelper.getString(R.string.downloading);
							break;
						case SUCCESSFULL:
							result = ResourceHelper.getString(R.string.download_success);
							break;
						default:
							result = ResourceHelper.getString(R.string.download_error);
							break;
					}
					break;
				case TEXT:
					switch (item.getType()) {
						// PENREADER and DICT items show the product's formatted name; item types
						// with no case here throw IllegalArgumentException.
						case PENREADER:
						case DICT:
							result = product.formatName(" ", true);
							break;
						case SOUND:
							String languageName = BrandSpecs.getInstance().getProductLabel(item);
							result = ResourceHelper.getString(R.string.download_sound_notification).replace("%lang%", languageName);
							break;
						case PICT:
							result = ResourceHelper.getStringByName("download_pict_notification");
							break;
						default:
							throw new IllegalArgumentException();
					}
					break;
				case SIZE:
					// Formats "downloaded of total" from the two byte counts.
					result = ResourceHelper.getString(R.string.download_size_of, new Object[]{ListFormatter.formatSize(task.downloadedBytes), ListFormatter.formatSize(task.request.size)});
					break;
				case REMAINING:
					// Divides the remaining bytes by bytes per second and multiplies by 1000 to
					// get milliseconds. Example: size 5,000,000, downloaded 3,000,000 and speed
					// 500,000 give 2,000,000 * 1000 / 500,000 = 4000 ms.
					result = ResourceHelper.getString(R.string.download_remaining, new Object[]{ListFormatter.formatDuration((task.request.size - task.downloadedBytes) * 1000L / task.speed)});
					break;
				case SPEED:
					result = ListFormatter.formatSize(task.speed) + "/s";
					break;
				case SUB_TEXT:
					// Sub-text is produced only for a successful DICT download, matching the
					// layout choice in getLayoutId; otherwise it is null.
					if (CatalogItem.ProductType.DICT == item.getType() && DownloadStatus.SUCCESSFULL.equals(task.status)) {
						result = ResourceHelper.getString(R.string.app_ready_for_use);
					} else {
						result = null;
					}
					break;
				default:
					throw new IllegalArgumentException();
			}
			return result;
		}

		@Override
		public NotificationConfig createChannelConfig() {
			// Each call creates a new config object; its large icon is cached in the field below
			// after the first request.
			return new NotificationConfig() {

				private Bitmap icon;

				@Override
				public NotificationChannel createChannel() {
					// Channel named by the "download" string with default importance; the id comes
					// from getChannelId so the two stay equal.
					return new NotificationChannel(getChannelId(),
							ResourceHelper.getString(R.string.download),
							NotificationManager.IMPORTANCE_DEFAULT);
				}

				@Override
				public String getChannelId() {
					return "channel_download";
				}

				@Override
				public PendingIntent createContentIntent(DownloadTask task, DownloadListener.EventType state) {
					// Using the hash of the task id as request code gives each task its own
					// PendingIntent, so FLAG_UPDATE_CURRENT replaces the extras only for the same
					// task.
					int reqCode = task.id.hashCode();

					int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

					// Relaunches the app's launch activity in a cleared task, carrying the product
					// name, the item and the status; isStatusOk reads the status back.
					return PendingIntent.getActivity(
							NotificationProvider.this.context,
							reqCode,
							NotificationProvider.this.context.getPackageManager()
									.getLaunchIntentForPackage(NotificationProvider.this.context.getPackageName())
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
									.putExtra("base_from_notification", true)
									.putExtra("base_product", ((Product2) task.request.extras.get("product")).name)
									.putExtra("base", (CatalogItem) task.request.extras.get("base"))
									.putExtra("info_status", task.status),
							flags);
				}

				@Override
				public int getSmallIcon(DownloadTask task) {
					int icon;
					// System download icon while connecting or downloading, the app's success icon
					// on success, and the system warning icon for any other status.
					switch (task.status) {
						case CONNECTING:
						case DOWNLOADING:
							icon = android.R.drawable.stat_sys_download;
							break;
						case SUCCESSFULL:
							icon = R.drawable.ic_status_bar_succes;
							break;
						default:
							icon = android.R.drawable.stat_sys_warning;
							break;
					}
					return icon;
				}

				@Override
				public Bitmap getLargeIcon(DownloadTask task) {
					final Bitmap result;
					// Decodes and scales the app icon only on first use. Example: density 2.0
					// gives a 96 x 96 pixel bitmap (48 x 2.0).
					if (icon != null) {
						result = icon;
					} else {
						float density = context.getResources().getDisplayMetrics().density;
						icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(NotificationProvider.this.context.getResources(), R.drawable.icon), (int) (48f * density), (int) (48f * density), true);
						result = icon;
					}
					return result;
				}
			};
		}
	}

	/**
	 * A download listener that the manager can also ask to redraw or show busy; notifyListeners
	 * and setListenersPaused reach only listeners of this type.
	 */
	public interface UiDownloadListener extends DownloadListener {

		void setBusy(boolean isBusy);

		void refreshView();

	}

	/**
	 * Registers directly with the downloader, unlike addListener, which subscribes to the
	 * rebroadcast DownloadState events.
	 */
	public void addDownloadListener(DownloadListener listener) {
		downloader.addListener(listener);
	}

	public void removeDownloadListener(DownloadListener listener) {
		downloader.removeListener(listener);
	}

	/**
	 * Removes and returns the cached resolution, so the next getDownloadState call for that URL
	 * scans storage again.
	 */
	public ResolvedFile takeResolved(String key) {
		return resolvedFiles.remove(key);
	}

	/**
	 * Tasks are keyed by URL and are added only by resumeTask when the downloader listener reports
	 * an active task.
	 */
	public DownloadTask getTask(CatalogItem item) {
		return tasks.get(item.getUrl());
	}

	public void addListener(DownloadCallback callback) {
		listeners.add(callback);
	}

	public void removeListener(DownloadCallback downloadCallback) {
		listeners.remove(downloadCallback);
	}

    /**
     * Deletes older .sdc files of a non-DICT component. Candidates on each volume start with the
     * item id and differ from its current file name. A name is kept if any product still uses it
     * for an item of the same type. Example: id "abc" with current file "abc_2.sdc" removes
     * "abc_1.sdc" unless a product still lists it.
     */
    public void removeOutdatedFiles(AppSettings settings, CatalogItem base) {
		final List<StorageVolumes.StorageVolume> volumes = StorageVolumes.getAllVolumes(null);
        if (settings == null || base == null || volumes == null || volumes.isEmpty() || base.getType() == CatalogItem.ProductType.DICT) {
            return;
        }
        final List<File> outdated = new ArrayList<>();
		for(StorageVolumes.StorageVolume volume : volumes) {
			outdated.addAll(listOldFiles(base, volume));
		}
        if (!outdated.isEmpty()) {
            final Set<String> keep = new TreeSet<>();
            for (Product2 product : settings.getProducts()) {
                final List<CatalogItem> items = product.getItems(false, new ProductType[]{base.getType()});
                for (final CatalogItem item : items) {
                    final String fileName = item.getFileName();
                    keep.add(fileName);
                }
            }
            for (File file : outdated) {
                if (!keep.contains(file.getName())) {
					try {
						// A failure is logged and the loop moves on to the next file.
						if (!file.delete()) {
							Log.e("shdd", "Cant delete outdated database. file : " + file.getPath());
						}
					} catch (SecurityException e) {
						Log.e("shdd", "Cant delete outdated database. file : " + file.getPath() + " Exception : " + e);
					}
                }
            }
        }
    }

	/**
	 * Creates the target directory if needed and hands a resumable request to the downloader. The
	 * product and the item travel in the request extras, which the notification provider and the
	 * state listener read back.
	 */
	public void startDownload(Product2 product, CatalogItem item, StorageVolumes.StorageVolume storage) {
		File targetDir = new File(storage.path);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
		BrandSpecs.getInstance().onComponentInstalled(product, item);
		DownloadRequest request = new DownloadRequest();
		request.extras.put("product", product);
		request.extras.put("base", item);
		request.url = item.getUrl();
		request.directory = targetDir;
		request.fileName = item.getFileName();
		request.size = item.getSize();
		request.resumable = true;
		// No notification is shown for WORDFORM or GAME items, or for demo items.
		request.showNotification = !Arrays.asList(ProductType.WORDFORM, ProductType.GAME).contains(item.getType()) && !item.isDemo();
		request.headers = new LinkedList<>();
		request.headers.add(new Pair<>("User-Agent", UserAgent.build(context)));
		downloader.start(request);
		// Refreshes the UI listeners, then tells SecurityCheck that a download has started.
		notifyListeners();
		SecurityCheck.onDownloadChanged(context, true);
	}

	/**
	 * Asks the downloader to refresh each of the product's items that is not currently
	 * downloading; with onlyMissing set, only MISSED items are refreshed. The background step only
	 * publishes the items, so getDownloadState and the maps run in onProgressUpdate on the main
	 * thread.
	 */
	public void refreshDownloadStates(final Product2 product, final boolean onlyMissing) {
		new AsyncTask<Void, CatalogItem, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (CatalogItem item : product.getAllItems()) {
					publishProgress(item);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(CatalogItem... values) {
				for (CatalogItem item : values) {
					DownloadState state = getInstance().getDownloadState(product, item);
					if (state != DownloadState.DOWNLOADING && (!onlyMissing || state == DownloadState.MISSED)) {
						downloader.refresh(DownloadRequest.forUrl(item.getUrl()));
					}
				}
			}
		}.execute();
	}

	public void enqueueTask(DownloadRequest task) {
		downloader.refresh(task);
	}

	/**
	 * Deletes the item's file on every volume, clears its cached state and, for non-demo DICT
	 * items, deletes the saved location. Returns true if anything was deleted, in which case
	 * listeners are set to not busy.
	 */
	public boolean requestDownload(Product2 product, CatalogItem item) {
		return requestDownloadInto(product, item, StorageVolumes.getAllVolumes(null));
	}

	/**
	 * Same removal limited to the given volumes, and never silent.
	 */
	public boolean requestDownloadInto(Product2 product, CatalogItem item, List<StorageVolumes.StorageVolume> volumes) {
		return removeFiles(product, item, volumes, false);
	}

	/**
	 * Removal across all volumes; silent skips the listener update.
	 */
	public boolean requestDownloadForced(Product2 product, CatalogItem item, boolean silent) {
		return removeFiles(product, item, StorageVolumes.getAllVolumes(null), silent);
	}

	/**
	 * Cancels only the items currently reported as DOWNLOADING and skips null items. Returns true
	 * if any cancel was issued.
	 */
	public boolean cancelDownloads(Product2 product, CatalogItem... items) {
		boolean startedRemove = false;
		for(CatalogItem item : items) {
			if(item != null) {
				if (getDownloadState(product, item) == DownloadState.DOWNLOADING) {
					cancelDownload(item);
					startedRemove |= true;
				}
			}
		}
		return startedRemove;
	}

	/**
	 * Runs requestDownload for every item of every listed product and returns true if any file was
	 * removed.
	 */
	public boolean requestProductDownloads(List<Product2> demoProducts) {
		boolean result = false;
		for (Product2 product : demoProducts) {
			for (CatalogItem item : product.getAllItems()) {
				result |= requestDownload(product, item);
			}
		}
		return result;
	}

	/**
	 * Null when the item has no cached resolution or was resolved as MISSED.
	 */
	public FileResult.FileInfo getFileInfo(CatalogItem item) {
		ResolvedFile resolved = resolvedFiles.get(item.getUrl());
		return resolved == null ? null : resolved.info;
	}

	/**
	 * Resolves the state in this order: bundled asset, active download, cached result, then a
	 * storage scan. The asset lookup runs once per URL and is kept in assetStates. Every result
	 * after it is cached in resolvedFiles until removed.
	 */
	public DownloadState getDownloadState(Product2 product, CatalogItem item) {
		if (item == null) {
			return null;
		}
		String filePath = item.getUrl();
		if (!assetStates.containsKey(filePath)) {
			if(hasAssetFile(item)) {
				assetStates.put(filePath, DownloadState.ASSETS);
				return DownloadState.ASSETS;
			} else {
				assetStates.put(filePath, DownloadState.MISSED);
			}
		} else {
			if(assetStates.get(filePath) == DownloadState.ASSETS) {
				return DownloadState.ASSETS;
			}
		}
		// An active URL clears any cached result, so the state is resolved again once the download
		// stops.
		if (resumeTask(filePath, null)) {
			return DownloadState.DOWNLOADING;
		} else if (!resolvedFiles.containsKey(filePath)) {
			for (StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
				File regularFile = getDictFile(item, volume);
				// A missing file has length 0, so only a file of exactly the catalog size counts
				// as complete.
				if(regularFile.length() == item.getSize()) {
					resolvedFiles.put(filePath, new ResolvedFile(DownloadState.DOWNLOADED, new FileResult.FileInfo(FileResult.FileKind.NORMAL, regularFile.getAbsolutePath())));
					return DownloadState.DOWNLOADED;
				}
				// A sound item may still be under its archive name. A complete file is renamed to
				// the final name, or used in place if the rename fails; an incomplete one is
				// deleted.
				if(item.getType() == ProductType.SOUND) {
					File tmpFile = new File(volume.path, item.getArchiveName());
					if(tmpFile.exists()) {
						if(tmpFile.length() == item.getSize()) {
							File targetFile = new File(volume.path, item.getFileName());
							if(!tmpFile.renameTo(targetFile)) {
								targetFile = tmpFile;
							}
							resolvedFiles.put(filePath, new ResolvedFile(DownloadState.DOWNLOADED, new FileResult.FileInfo(FileResult.FileKind.NORMAL, targetFile.getAbsolutePath())));
							return DownloadState.DOWNLOADED;
						} else {
							tmpFile.delete();
						}
					}
				}
			}
			// A non-demo dictionary may also be found at the saved location, as long as that path
			// is still on a mounted volume and is a regular file.
			if (item.getType() == ProductType.DICT && !item.isDemo()) {
				String savedLocation = getValidSavedLocation(product);
				if(!TextUtils.isEmpty(savedLocation)) {
					if (StorageVolumes.isPathOnVolume(savedLocation)) {
						File saved = new File(savedLocation);
						if (saved.isFile()) {
							resolvedFiles.put(filePath, new ResolvedFile(DownloadState.DOWNLOADED, new FileResult.FileInfo(FileResult.FileKind.UPDATE, saved.getAbsolutePath())));
							return DownloadState.DOWNLOADED;
						}
					}
				}
			}
			// MISSED is cached too, so repeated queries do not rescan storage until the entry is
			// removed.
			resolvedFiles.put(filePath, new ResolvedFile(DownloadState.MISSED, null));
			return DownloadState.MISSED;
		}
		return resolvedFiles.get(filePath).state;
	}

	/**
	 * True if at least one item has a bundled asset; false for an empty list.
	 */
	public static boolean hasAssetFile(List<CatalogItem> items) {
		for (CatalogItem item : items) {
			if (hasAssetFile(item)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An item with a null or empty variant never has an asset; otherwise its archive name is
	 * looked up under the variant.
	 */
	private static boolean hasAssetFile(CatalogItem item) {
		String variantName = item.getVariant();
		return variantName != null
				&& !"".equals(variantName)
				&& AssetHelper.findAssetFile(
				LaunchApplication.getInstance(),
				variantName, item.getArchiveName()) != null;
	}

	/**
	 * Keeps the task map in step with the downloader. An active URL drops its cached resolution
	 * and, when a task is given, records that task; an inactive URL is removed from tasks. Returns
	 * whether the URL is active.
	 */
	private boolean resumeTask(String key, DownloadTask task) {
		if (downloader.isActive(DownloadRequest.forUrl(key))) {
			resolvedFiles.remove(key);
			if (task != null) {
				tasks.put(key, task);
			}
			return true;
		} else {
			tasks.remove(key);
			return false;
		}
	}

	/**
	 * Checks only the tasks map, so it reflects tasks reported through listener callbacks rather
	 * than querying the downloader.
	 */
	public static boolean anyActive(List<CatalogItem> items) {
		for(CatalogItem item : items) {
			if(getInstance().tasks.containsKey(item.getUrl())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels every URL held in tasks, then refreshes the UI listeners.
	 */
	public void cancelAll() {
		for (String url : this.tasks.keySet()) {
			downloader.cancel(DownloadRequest.forUrl(url));
		}
		notifyListeners();
	}

	/**
	 * Drops every cached resolution so each item is resolved again on its next query; asset
	 * lookups stay cached.
	 */
	public static void clearResolvedFiles() {
		getInstance().resolvedFiles.clear();
	}

	/**
	 * True when any of the given volumes holds the item's file at its full catalog size.
	 */
	public static boolean hasCompleteFile(StorageVolumes.StorageVolume[] requiredVolumes, CatalogItem item) {
		for(StorageVolumes.StorageVolume volume : requiredVolumes) {
			File file = getDictFile(item, volume);
			if(file.length() == item.getSize()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefix of the preference keys that hold each product's saved base location;
	 * clearSavedLocations removes every key that starts with it.
	 */
	private static final String PREF_KEY_LAST_LOCATION_BASE_FOLDER = "llbf_";

	private final HttpDownloader downloader;
	private final Context context;
	/**
	 * Active tasks keyed by item URL.
	 */
	private final HashMap<String, DownloadTask> tasks;
	/**
	 * Results of getDownloadState keyed by item URL.
	 */
	private final HashMap<String, ResolvedFile> resolvedFiles;
	/**
	 * Result of the asset lookup per URL, either ASSETS or MISSED.
	 */
	private final HashMap<String, DownloadState> assetStates;
	private static DownloadManager instance;
	/**
	 * DownloadCallback subscribers for rebroadcast events. It is initialised in the declaration,
	 * so it exists before the constructor registers the receiver.
	 */
	private final List<DownloadCallback> listeners = new ArrayList<>();

	/**
	 * Wires up the downloader listener, then registers the receiver. The listener notifies
	 * BrandSpecs, updates the task map through resumeTask and prunes outdated files on success,
	 * all before rebroadcasting, so receivers see the updated task map.
	 */
	private DownloadManager(Context context) {
		this.context = context;
		this.downloader = new HttpDownloader(context, new NotificationProvider(context.getApplicationContext()));
		downloader.setListener(new DownloadListener() {
			@Override
			public void onStateChanged(DownloadTask task, DownloadListener.EventType state) {
				BrandSpecs.getInstance().onComponentInstalled((Product2) task.request.extras.get("product"), (CatalogItem) task.request.extras.get("base"));
				resumeTask(task.request.url, task);
				// A finished component replaces the older files of its kind.
				if (state == DownloadListener.EventType.STATE && task.status == DownloadStatus.SUCCESSFULL) {
					removeOutdatedFiles(AppSettings.getInstance(), (CatalogItem) task.request.extras.get("base"));
				}
				broadcastState(task, state);
			}
		});
		registerReceiver(context);
		this.assetStates = new HashMap<>(50);
		this.resolvedFiles = new HashMap<>(50);
		this.tasks = new HashMap<>(50);
	}

	/**
	 * Only STATE events are broadcast; other event types reach only the listeners registered on
	 * the downloader. Any error while packing or sending is printed and swallowed.
	 */
	private void broadcastState(DownloadTask task, DownloadListener.EventType state) {
		if (state == DownloadListener.EventType.STATE) {
			try {
				Intent intent = new Intent(DownloadCallback.downloadAction);
				intent.putExtras(new com.torvibex.container.download.DownloadState(task, state).getBundle());
				context.sendBroadcast(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the busy flag on every UiDownloadListener registered with the downloader.
	 */
	private void setListenersPaused(final boolean paused) {
		for (DownloadListener listener : downloader.getListeners()) {
			if (listener instanceof UiDownloadListener) {
				((UiDownloadListener) listener).setBusy(paused);
			}
		}
	}

	/**
	 * Stops tracking any task for the URL, deletes the item file on each given volume, drops the
	 * cached state and, for non-demo dictionaries, deletes the saved-location file. result is true
	 * if any delete succeeded.
	 */
	private boolean removeFiles(final Product2 product, final CatalogItem item, List<StorageVolumes.StorageVolume> volumes, boolean silent) {
		if(item == null) {
			return false;
		}
		boolean result = false;
		String key = item.getUrl();
		if (this.tasks.containsKey(key)) {
			this.downloader.remove(DownloadRequest.forUrl(key));
			this.tasks.remove(key);
		}
		// delete the item's file on every given volume
		for(StorageVolumes.StorageVolume volume : volumes) {
			result |= getDictFile(item, volume).delete();
		}
		resolvedFiles.remove(key);
		if(item.getType() == ProductType.DICT && !item.isDemo()) {
			result |= deleteSavedLocation(product);
		}
		// Listeners are updated only after an actual deletion, and not in silent mode.
		if (result) {
			if(!silent) {
				setListenersPaused(false);
			}
		}
		return result;
	}

	/**
	 * Reads and forgets the saved location, then deletes the file it names; returns false when
	 * nothing is saved.
	 */
	private static boolean deleteSavedLocation(Product2 product) {
		String savedLocation = getSavedLocation(product);
		if (!TextUtils.isEmpty(savedLocation)) {
			return new File(savedLocation).delete();
		}
		return false;
	}

	/**
	 * Like getSavedLocation, but a valid entry stays in place; a rejected entry is forgotten and
	 * its file deleted.
	 */
	private static String getValidSavedLocation(Product2 product) {
		String locationKey = PREF_KEY_LAST_LOCATION_BASE_FOLDER + product.name;
		SharedPreferences locationsPrefs = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Bases);
		String location = locationsPrefs.getString(locationKey, null);
		if(!TextUtils.isEmpty(location)) {
			File f = new File(location);
			// demo bases and short-named files are not kept
			if(f.getName().contains("demo") || f.getName().length() == "xxxx.sdc".length()) {
				deleteSavedLocation(product);
				location = null;
			}
		}
		return location;
	}

	/**
	 * Rebuilds a DownloadState from the broadcast extras and passes it to each callback; with no
	 * callbacks the intent is not parsed. An error while parsing, or thrown by a callback, is
	 * printed and ends delivery to the remaining callbacks.
	 */
	private void onBroadcastReceived(Intent intent) {
		if (listeners.isEmpty()) {
			return;
		}
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()) {
			try {
				com.torvibex.container.download.DownloadState downloadEvent = new com.torvibex.container.download.DownloadState(extras);
				for (DownloadCallback listener : listeners) {
					listener.onDownloadState(downloadEvent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Files in the volume root whose names start with the item id, end in .sdc and are not the
	 * current file name; a directory that cannot be listed gives an empty list.
	 */
	private Collection<File> listOldFiles(CatalogItem base, StorageVolumes.StorageVolume storage) {
		final String excludedName = base.getFileName();
		final String targetId = base.getId();
		File[] files = (new File(storage.path)).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return !filename.equals(excludedName) && filename.startsWith(targetId) && filename.endsWith(".sdc");
			}
		});
		return files == null ? new ArrayList<File>() : Arrays.asList(files);
	}

	/**
	 * Removes all tracked tasks, deletes every .sdc file in each volume root, clears the cached
	 * resolutions and all saved locations, and sets listeners busy if anything was deleted.
	 * Returns whether any file was deleted.
	 */
	public boolean deleteAllFiles() {
		for (String key : tasks.keySet()) {
			downloader.remove(DownloadRequest.forUrl(key));
		}
		tasks.clear();
		boolean result = false;
		for(StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
			File[] dictFiles = (new File(volume.path))
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".sdc");
						}
					});
			if(dictFiles != null && dictFiles.length != 0) {
				for (File file : dictFiles) {
					result |= file.delete();
				}
			}
		}

		resolvedFiles.clear();
		clearSavedLocations();
		if (result) {
			setListenersPaused(true);
		}
		return result;
	}

	/**
	 * Keys are collected first and then removed through one editor, so the map returned by getAll
	 * is not changed while it is iterated.
	 */
	private static void clearSavedLocations() {
		SharedPreferences locationsPrefs = PrefsFile.getPrefs(LaunchApplication.getInstance(), PrefsFile.Bases);
		LinkedList<String> forRemove = new LinkedList<>();
		for (Map.Entry<String, ?> entry : locationsPrefs.getAll().entrySet()) {
			if (entry.getKey() != null && entry.getKey().startsWith(PREF_KEY_LAST_LOCATION_BASE_FOLDER)) {
				forRemove.add(entry.getKey());
			}
		}
		SharedPreferences.Editor prefsEditor = locationsPrefs.edit();
		for(String key : forRemove) {
			prefsEditor.remove(key);
		}
		prefsEditor.apply();
	}

	/**
	 * Returns true as soon as any one item has a full-size file on any volume; an empty list gives
	 * false.
	 */
	public boolean hasAllFilesComplete(List<CatalogItem> items) {
		for(CatalogItem item : items) {
			for(StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
				File file = getDictFile(item, volume);
				if(file.length() == item.getSize()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any volume root holds at least one .sdc file.
	 */
	public boolean hasAnyFiles() {
		for(StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
			File[] dictFiles = (new File(volume.path))
					.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".sdc");
						}
					});
			if(dictFiles != null && dictFiles.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like hasAllFilesComplete, but accepts a file of any size.
	 */
	public boolean anyFileExists(List<CatalogItem> items) {
		for(CatalogItem item : items) {
			for(StorageVolumes.StorageVolume volume : StorageVolumes.getAllVolumes(null)) {
				File file = getDictFile(item, volume);
				if(file.isFile()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Asks every UiDownloadListener registered with the downloader to redraw after a download
	 * starts or is cancelled.
	 */
	private void notifyListeners() {
		for (DownloadListener listener : downloader.getListeners()) {
			if (listener instanceof UiDownloadListener) {
				((UiDownloadListener) listener).refreshView();
			}
		}
	}

	/**
	 * Cancels by URL, then refreshes the UI listeners.
	 */
	private void cancelDownload(CatalogItem item) {
		downloader.cancel(DownloadRequest.forUrl(item.getUrl()));
		notifyListeners();
	}
}
