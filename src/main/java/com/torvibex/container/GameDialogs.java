package com.torvibex.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequenceList;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.EnterSerialDialog;
import com.torvibex.container.pons_games.game_settings.SettingsGamesActivityGroups;
import com.torvibex.container.spell_game.SpellGameStartActivityCat;
import com.torvibex.dictionary.DownloadDialogHelper;
import com.torvibex.dictionary.DownloadUtilsDialog;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.LanguageSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialogs of the container screens; the one shown last is remembered with its activity.
 */
public class GameDialogs {
    private static WeakReference<Dialog> current = new WeakReference<>(null);

    /** A wait dialog with an optional message, not cancelable by default. */
    public static class ProgressDialog extends android.app.ProgressDialog {
        public ProgressDialog(ActionBarActivity activity) {
            this(activity, null);
        }

        public ProgressDialog(ActionBarActivity activity, String message) {
            super(activity);
            setMessage(message);
            setIndeterminate(true);
            setCancelable(false);
        }

        @Override
        public void show() {
            super.show();
            current = new WeakReference<Dialog>(this);
        }
    }

    /** A new screen takes over: a dialog left open by another screen is closed. */
    public static void attach(ActionBarActivity activity) {
        final Dialog dialog = current.get();
        if (dialog != null && dialog.getOwnerActivity() != activity && dialog.getContext() != activity) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            current = new WeakReference<>(null);
        }
    }

    public static boolean isShowing(FragmentActivity activity) {
        final Dialog dialog = current.get();
        return dialog != null && dialog.isShowing() && (dialog.getContext() == activity
                || dialog.getContext() instanceof ContextWrapper
                && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity);
    }

    public static void showEnterCode(ActionBarActivity activity) {
        new EnterSerialDialog(activity).show();
    }

    /**
     * Sends the serial for the current product, or without one for the products of the catalogue,
     * once the phone-state permission is settled.
     */
    public static void registerSerial(ActionBarActivity activity, Dialog dialog, String serial) {
        final Product2 current = LaunchApplication.getCurrentProduct();
        final LinkedList<Product2> products = current != null ? new LinkedList<>(Collections.singletonList(current))
                : AppSettings.getInstance().getProducts();
        activity.requestPermission(new SerialManager.SerialPermissionAction(activity, dialog, products, serial));
    }

    /** Title, message and the list of the products' names. */
    public static void showProductsDialog(ActionBarActivity activity, String title, String message, Product2[] products) {
        final List<CharSequence> names = new ArrayList<>();
        for (Product2 product : products) {
            names.add(Html.fromHtml(product.formatName("<br/>", true)));
        }
        new CommonDialogCharSequenceList().show(activity,
                new CommonDialogCharSequenceList.ListArgs().setItems(names).setHtmlText(message).setTitle(title)
                        .setButtons(CommonDialogFragment.DialogButton.OK), DialogTag.UNKNOWN, null);
    }

    /** Asks before leaving a running game; yes closes the game screen. */
    public static class ExitGameDialog extends AlertDialog {
        public ExitGameDialog(final Activity activity) {
            super(activity);
            setMessage(activity.getString(R.string.flashcard_main_quit_test_dialog));
            setButton(BUTTON_POSITIVE, activity.getString(R.string.yes), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            setButton(BUTTON_NEGATIVE, activity.getString(R.string.no), (OnClickListener) null);
        }
    }

    /** The game needs the full product: buy it (the purchase flow of the current product) or not now. */
    public static class UpgradeDialog extends AlertDialog {
        public UpgradeDialog(final ActionBarActivity activity) {
            super(activity);
            setMessage(activity.getString(R.string.demo_head_buy_no_price));
            setButton(BUTTON_POSITIVE, activity.getString(R.string.in_app_buy), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.startPurchase(activity, LaunchApplication.getCurrentProduct());
                }
            });
            setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel_purchase), (OnClickListener) null);
        }
    }

    /**
     * A game cannot start for want of data: the spelling game's data of a language, or the
     * vocabulary chosen for a word game (then the choice of the vocabulary opens from here).
     */
    public static class LanguageDialog extends AlertDialog {
        public LanguageDialog(final Activity activity, final String language) {
            super(activity);
            setMessage(activity.getString(R.string.download_game)
                    .replace("%lang%", LanguageSettings.fromCode(language).getName()));
            setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downloadGame((SpellGameStartActivityCat) activity, language);
                }
            });
        }

        /** The product's game package of the language, downloaded where the games look for it; the screen then offers the language. */
        static void downloadGame(final SpellGameStartActivityCat activity, final String language) {
            final CatalogItem item = Product2.findForLanguage(LaunchApplication.getCurrentProduct(), language);
            if (item == null) {
                return;
            }
            DownloadDialogHelper.showDownloadDialog(activity, item.getUrl(), DownloadManager.getDictFile(item, StorageVolumes.internalVolume),
                    item.getSize(), new DownloadUtilsDialog.Receiver() {
                        @Override
                        public void onDownloadComplete(String localPath) {
                            DownloadManager.getInstance().takeResolved(item.getUrl());
                            activity.applyLanguage(language);
                        }

                        @Override
                        public void onDownloadError(String errorMessage) {
                            DownloadDialogHelper.showDownloadError(activity, new Runnable() {
                                @Override
                                public void run() {
                                    downloadGame(activity, language);
                                }
                            }, errorMessage);
                        }
                    });
        }

        public LanguageDialog(final Activity activity, final String to, final String from, final boolean unlocked,
                              int game, final int sampleType) {
            super(activity);
            setMessage(activity.getString(R.string.vokabeltrainer_first_launch_dialog));
            setButton(BUTTON_POSITIVE, activity.getString(R.string.select_folder), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsGamesActivityGroups.start(activity,
                            new ArrayList<Integer>(), to, from, unlocked, sampleType);
                }
            });
            setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), (OnClickListener) null);
        }
    }
}
