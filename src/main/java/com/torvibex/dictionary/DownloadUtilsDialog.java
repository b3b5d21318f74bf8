/*
 * Downloads one file over HTTP inside a dialog, shows its progress and reports the outcome as a
 * broadcast intent that a Receiver subclass turns into callbacks. The first call to
 * createContentView builds a request from the DownloadArguments, starts the downloader and
 * attaches a listener bound to the inflated progress bar and status texts. The listener turns each
 * task status either into a progress update or, on success or failure, into a DialogAction that
 * broadcasts a result and dismisses the dialog. Such an action runs at once, or is held until
 * onResume while the fragment's state is saved. Cancelling the dialog cancels the stored request.
 */
package com.torvibex.dictionary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.evrivo.branding.BrandSpecs;

import java.io.File;

import shdd.android.components.httpdownloader.DownloadListener;
import shdd.android.components.httpdownloader.DownloadRequest;
import shdd.android.components.httpdownloader.DownloadTask;
import shdd.android.components.httpdownloader.HttpDownloader;

public class DownloadUtilsDialog extends CommonDialogFragment {

    /**
     * Action and extra keys are the class string of CommonDialogFragment plus a suffix; Receiver
     * compares against these same constants, so sender and receiver agree only while both use
     * these fields.
     */
    private static final String onCompleteAction = String.valueOf(CommonDialogFragment.class) + ".on_complete";
    private static final String onConnectionUnavailableAction = String.valueOf(CommonDialogFragment.class) + ".on_connection_unavailable";

    private static final String extraFilePath = String.valueOf(CommonDialogFragment.class) + ".item_file_path";
    private static final String extraErrorMessage = String.valueOf(CommonDialogFragment.class) + ".item_error_message";

    private HttpDownloader downloader;
	private DownloadRequest downloadRequest;
	
	/**
	 * Holds at most one deferred action; deferring a second one before onResume replaces the
	 * first.
	 */
	private DialogAction pendingAction = null;
	/**
	 * The dialog is passed to execute, so a deferred action calls methods on the instance it is
	 * given rather than on one captured when it was created.
	 */
	private abstract static class DialogAction{
		protected abstract void execute(DownloadUtilsDialog dialog);
	}
	
	// While isStateSaved() reports true the action is kept and run later from onResume(); otherwise it runs at once.
	private void runWhenResumed(DialogAction action) {
		if (isStateSaved())
			pendingAction = action;
		else
			action.execute(this);
	}
	
	/**
	 * The target directory is the parent of the argument file and the name is its last segment, so
	 * the file needs a parent path. The request is also kept in a field so that onCancel can
	 * cancel the same object.
	 */
	private DownloadRequest buildDownloadRequest() {
		downloadRequest = new DownloadRequest();
		downloadRequest.url = getDownloadArguments().url;
		downloadRequest.directory = getDownloadArguments().file.getParentFile();
		downloadRequest.fileName = getDownloadArguments().file.getName();
		downloadRequest.size = getDownloadArguments().size;
		downloadRequest.resumable = true;
		downloadRequest.showNotification = false;
		return downloadRequest;
	}
	
	private void runPendingAction() {
		if (pendingAction != null) {
			// The field is cleared before the call so that, if isStateSaved() is still true, runWhenResumed
			// stores the action again rather than running it twice or dropping it.
			DialogAction action = pendingAction;
			pendingAction = null;
			runWhenResumed(action);
		}
	}
    
    /**
     * Filled through its setters by the caller and read back through getDownloadArguments; file
     * serves both to build the request and as the path reported on success.
     */
    public static class DownloadArguments extends CommonDialogFragment.DialogArgs {
 
        private String url;
        private long size;
        private File file;
        
        public void setSize(long size) {
			this.size = size;
		}
        
        public void setFile(File file) {
			this.file = file;
		}

        public void setUrl(String urlToDownload) {
            url = urlToDownload;
        }
    }

    /**
     * Subclasses implement the two callbacks; onReceive picks one by matching the intent's
     * listener type against the two action constants and ignores any other type. getStringExtra
     * yields null when the extra is absent.
     */
    public abstract static class Receiver extends BroadcastReceiver {

        public abstract void onDownloadComplete(String localPath);
        public abstract void onDownloadError(String errorMessage);

        @Override
        public void onReceive(Context context, Intent intent) {
            if(TextUtils.equals(getListenerType(intent), onCompleteAction))
                onDownloadComplete(intent.getStringExtra(extraFilePath));
            else if (TextUtils.equals(getListenerType(intent), onConnectionUnavailableAction))
                onDownloadError(intent.getStringExtra(extraErrorMessage));
        }
    }

    /**
     * Throws ClassCastException if args holds any other DialogArgs subtype.
     */
    private DownloadArguments getDownloadArguments(){
        return (DownloadArguments) args;
    }

    /**
     * The three views are looked up once here and captured by the listener, so updates go to the
     * view passed on the first content creation.
     */
    private DownloadListener createDownloadListener(final View parentView) {
    	final ProgressBar progressBar = (ProgressBar)parentView.findViewById(R.id.progress_bar);
    	final TextView statusLeft = (TextView)parentView.findViewById(R.id.status_left);
    	final TextView statusRight = (TextView)parentView.findViewById(R.id.status_right);
        return new DownloadListener() {

            @Override
            public void onStateChanged(DownloadTask task, DownloadListener.EventType param) {
                // Stays null for progress and success states; only the failure cases set it, and a
                // non-null value triggers the failure action below.
                String connectionUnavailableMessage = null;
                switch (task.status) {

                    case CONNECTING:
                    	statusLeft.setText(BrandSpecs.getInstance().getDownloadingText());
                    	progressBar.setIndeterminate(true);
                    	statusRight.setVisibility(View.INVISIBLE);
                        break;
                    case DOWNLOADING:

                        // With 2,500,000 bytes downloaded of 10,000,000, the double division gives
                        // 0.25, times 100 is 25, shown as "25%" and set as progress. Casting to
                        // double first keeps integer division from yielding 0 until completion.
                        if (DownloadTask.hasTotalSize(task)) {
                        	
							int progress = (int) ((double) task.downloadedBytes / task.request.size * 100d);
							statusLeft.setText(ResourceHelper.getString(R.string.download_size_of, 
									ListFormatter.formatSize(task.downloadedBytes), 
									ListFormatter.formatSize(task.request.size)));
							statusRight.setText(progress + "%");
							statusRight.setVisibility(View.VISIBLE);
							
							progressBar.setIndeterminate(false);
							progressBar.setProgress(progress);
                        	
                        } else {
                        	statusLeft.setText(BrandSpecs.getInstance().getDownloadingText());
                        	progressBar.setIndeterminate(true);
                        	statusRight.setVisibility(View.INVISIBLE);
                        }
                        break;

                    // These states change neither the UI nor send any broadcast.
                    case PAUSED:
                    case CANCELED:
                        break;

                    case SUCCESSFULL: {
                    	
                    	DialogAction action = new DialogAction() {
							
							@Override
							protected void execute(DownloadUtilsDialog dialog) {
								dialog.broadcast(dialog.buildActionIntent(onCompleteAction)
			                            .putExtra(extraFilePath, dialog.getDownloadArguments().file.getAbsolutePath()));
								// Here the result is broadcast before the dialog's dismiss() runs, while
								// the failure action below runs dismiss() first.
								dialog.dismiss();
							}
						} ;
						
						runWhenResumed(action);
                        break;
                    }

                    // Each group of failure statuses maps to one user-facing string resource; the
                    // message is the only thing that differs between the groups.
                    case NETWORK_UNAVAILABLE:
                	case HTTP_DATA_ERROR:
                    	connectionUnavailableMessage = ResourceHelper.getString(R.string.cant_download_base_check_network);
                    	break;

                    case HTTP_CODE_500_INTERNAL_ERROR:
                    case HTTP_CODE_503_UNAVAILABLE:
                    case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                    case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                    case HTTP_CODE_all_UNHANDLED_OTHER:
                	case HTTP_CANNOT_RESUME:
                	case TOO_MANY_REDIRECTS:
                    	connectionUnavailableMessage = ResourceHelper.getString(R.string.cant_download_base_try_later);
                        break;

                    case FILE_ERROR:
                    	connectionUnavailableMessage = ResourceHelper.getString(R.string.cant_download_base_fs_error);
                        break;

                    case STORAGE_INSUFFICIENT_SPACE:
                    	connectionUnavailableMessage = ResourceHelper.getString(R.string.cant_download_base_ext_storage_insufficient_space);
                    	break;
                	case UNKNOWN_ERROR:
                		connectionUnavailableMessage = ResourceHelper.getString(R.string.cant_download_base);
                    	break;
                    // A status not listed here makes the listener throw IllegalArgumentException.
                    default:
                        throw new IllegalArgumentException();
                }

                if (connectionUnavailableMessage != null) {
                	final String message = connectionUnavailableMessage;
                	DialogAction action = new DialogAction() {
						@Override
						protected void execute(DownloadUtilsDialog dialog) {
							dialog.dismiss();
							dialog.broadcast(dialog.buildActionIntent(onConnectionUnavailableAction)
		                            .putExtra(extraErrorMessage, message));
						}
					};
					runWhenResumed(action);
                }
            }
        };
    }
    
	/**
	 * super.onResume() runs first, so by the time runPendingAction checks isStateSaved() the
	 * fragment is resumed and a held action normally executes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		runPendingAction();
	}

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	
    	// Inflated with a null parent, so the layout's root parameters are not applied against a
    	// container.
    	View view = LayoutInflater.from(getActivity()).inflate(R.layout.mpenreader_download, null);
    	
    	// Only the first call creates and starts a downloader; later calls inflate a fresh view
    	// without starting another download or adding a listener.
    	if(downloader == null){

            // Built with the activity and a NotificationProvider on the application context,
            // although the request itself asks for no notification.
            downloader = new HttpDownloader(getActivity(), new DownloadManager.NotificationProvider(getActivity().getApplicationContext()));

    		downloader.start(buildDownloadRequest());
            downloader.addListener(createDownloadListener(view));
    	}
    	
    	return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancels the same request object that was passed to start, since
    	// buildDownloadRequest stores it in downloadRequest.
    	downloader.cancel(downloadRequest);
        super.onCancel(dialog);
    }
}
