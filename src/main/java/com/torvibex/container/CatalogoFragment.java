/*
 * Shows the product catalogue as a list in one of two modes: NORMAL for browsing, and MANAGE for
 * owned or downloaded content, where rows get an edit button and a long press starts multi-item
 * selection. The list is built by reloadList(), which creates a new ArrayAdapter with three row
 * kinds, attaches a footer from createManageDialog() and wires the language pickers. Events from
 * several singleton managers arrive through the listener interfaces registered in onStart() and
 * removed in onStop(). Each event either calls refreshList(), which rebinds the existing rows, or
 * reloadAndSelect(), which rebuilds the adapter and asks the host activity to show a product. The
 * order onAttach (host), onCreate (mode and selection set), onViewCreated (views, first list
 * build) must hold, because each step reads fields set by the one before it. A static instance
 * field lets only the most recently created fragment cancel the shared managers in onDestroy().
 */
package com.torvibex.container;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.MainNavDrawerActivity;
import com.torvibex.container.account.AccountManager;
import com.torvibex.container.analytics.ScreenTracker;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.LanguageSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.CommonDialogCharSequence;
import com.torvibex.container.dialogs.CommonDialogFragment;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.dialogs.DialogTag;
import com.torvibex.container.dialogs.ManageDialog;
import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.MenuNavigator;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.container.restriction.ProductRestriction;
import com.torvibex.container.widget.BadgeView;
import com.torvibex.container.widget.DownloadButtons;
import com.torvibex.container.widget.PriceLabel;
import com.torvibex.container.widget.ProductPanel;
import com.torvibex.dictionary.LaunchApplication;
import com.torvibex.security.trial.TrialManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.core.PublisherCatalog;
import com.evrivo.settings.SettingsStore;
import com.evrivo.widget.DownloadButton;
import com.evrivo.widget.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import shdd.android.components.httpdownloader.DownloadListener;
import shdd.android.components.httpdownloader.DownloadTask;
import shdd.android.components.httpdownloader.StorageUtils;

/**
 * Besides being the list's click listener, the fragment receives download, purchase, check, sync,
 * registry, media and serial events. They are active only between onStart() and onStop().
 */
public class CatalogoFragment extends Fragment
        implements AdapterView.OnItemClickListener,
                   DownloadManager.UiDownloadListener,
                   PurchaseManager.ProductListener, CheckManager.CheckListener,
                   SyncManager.Listener,
                   ProductRegistry.ProductObserver, MediaMountWatcher.MediaListener, SerialManager.SerialListener {

    /**
     * Intent extra key whose value is Mode.NORMAL.name() or Mode.MANAGE.name(). resolveMode()
     * reads it. String.valueOf on the class yields "class " plus the full class name, so the key
     * is tied to this class.
     */
    public static final String EXTRA_MODE = String.valueOf(CatalogoFragment.class) + ": extra_mode";

    /**
     * Holds the fragment whose onCreate ran last. onDestroy() shuts down the shared managers only
     * when the fragment being destroyed is still this one.
     */
    private static CatalogoFragment instance;

    /**
     * Source-language label in languageHeader. When there are several languages,
     * setupLanguageSelector() gives it a popup of choices.
     */
    private TextView fromView;
    /**
     * Target-language label, the counterpart of fromView, wired the same way in reloadList().
     */
    private TextView toView;
    /**
     * Products chosen while the action mode is open. It is created in onCreate() and read by
     * getView() to highlight rows. onDestroyActionMode() empties it.
     */
    private HashSet<Product2> selectedProducts;
    /**
     * Container above the list that BrandSpecs.setupCatalogHeader() fills on every reloadList().
     */
    private ViewGroup listHeader;
    /**
     * Last product opened or selected. On tablets a language change reselects it after the reload.
     */
    private Product2 lastSelectedProduct;
    /**
     * Receives open and download requests from rows. Click handlers call it without a null check,
     * so setSelectionListener() must run before rows can be clicked.
     */
    private SelectionListener listener;
    /**
     * Footer currently attached to listView. It is kept so that updateFooter() can remove it
     * before adding a fresh one.
     */
    private View footerView;
    /**
     * Whether the INSTALL_SHORTCUT permission is granted, computed in onActivityCreated(). The
     * home-screen shortcut action item is shown only when this is true.
     */
    private boolean shortcutAllowed;
    /**
     * Replaced by a new adapter on every reloadList(). refreshRunnable compares its count with the
     * filtered catalogue to choose between a rebind and a rebuild.
     */
    ArrayAdapter<Product2> adapter;
    /**
     * Cleared by reloadList(). While true, onResume() performs a full reload instead of only
     * rebinding rows.
     */
    boolean reloadPending;
    /**
     * Set in onAttach(), so it is available before onCreate() and every later callback.
     */
    private CatalogoActivity hostActivity;
    /**
     * Non-null only while the selection action mode is open. A long press sets it and
     * onDestroyActionMode() clears it.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * Found in onViewCreated(). Every later refresh, selection or footer change goes through it.
     */
    private ListView listView;
    /**
     * Row holding fromView, toView and a separator. reloadList() shows it only in NORMAL mode when
     * the catalogue has several languages.
     */
    private View languageHeader;


    /**
     * Builds the inline manage view that is used as the list footer. It picks the brand's default
     * product, falling back to the first entry from getProductsOfTypes with an empty type array,
     * and lists storage volumes to choose from. The view comes from ManageDialog.show() with two
     * callbacks. onDone runs after each select and on the failure paths of confirm; the fragment
     * passes refreshRunnable. Throws IllegalStateException when neither source yields a product.
     */
    static View createManageDialog(final ActionBarActivity activity, final Runnable onDone) {
        final View view;
        Product2 evriVo = BrandSpecs.getInstance().getDefaultProduct();
        // The brand default takes priority, and the settings list is consulted only when it is
        // null.
        if (evriVo == null) {
            evriVo = AppSettings.getProductsOfTypes(new LicenseType[0]).get(0);
        }
        if (evriVo != null) {
            // findVolumes is called with null. The list it returns is mutated just below before
            // being handed to the dialog.
            final LinkedList<StorageVolumes.StorageVolume> volumes = StorageVolumes.findVolumes(null);
            // Fall back to the internal volume when neither an emulated nor a removable volume was found.
            if (!StorageVolumes.hasEmulatedVolume(volumes) && !StorageVolumes.hasRemovableVolume(volumes)) {
                volumes.add(StorageVolumes.internalVolume);
            }
            // The returned view is what updateFooter() adds to the list, so it must be a View fit
            // to be a ListView footer.
            view = ManageDialog.show(activity,
                    evriVo,
                    volumes,
                    new ManageDialog.ItemSelector() {
                        // Runs when the user applies a change to a product's bases. The work
                        // happens only if every chosen volume is still present. Then
                        // requestDownloadInto() gets the volumes and its boolean picks the success
                        // or failure toast. onDone refreshes the caller, the nav drawer is
                        // refreshed when the activity has one, and in standalone builds a DICT
                        // base also triggers navigation to the dictionary manage screen. Returns
                        // that boolean, or false when a volume is gone.
                        @Override
                        public Boolean select(ManageDialog manageDialog, Product2 product, StorageVolumes.StorageVolume[] volumes, CatalogItem baseType) {
                            final boolean deleted;
                            // containsAllVolumes guards against a volume that was unmounted while
                            // the dialog was open. Without it the request could target a path that
                            // no longer exists.
                            if (StorageVolumes.containsAllVolumes(volumes)) {
                                final boolean removed = DownloadManager.getInstance().requestDownloadInto(product, baseType, Arrays.asList(volumes));
                                Toast.makeText(activity, removed ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                onDone.run();
                                if (activity instanceof MainNavDrawerActivity) {
                                    NavDrawerController navDrawerController = ((MainNavDrawerActivity) activity).getDrawerHelper();
                                    if (navDrawerController != null) {
                                        navDrawerController.refreshDrawer();
                                    }
                                }
                                // Only DICT bases in standalone builds trigger the extra
                                // navigation; other base types just refresh.
                                if (AppSettings.getInstance().isStandalone() && baseType.getType() == CatalogItem.ProductType.DICT) {
                                    MenuNavigator.runOrDeferAction(null, activity, ProductType.MY_DICTIONARIES_MANAGE, null);
                                }
                                deleted = removed;
                            } else {
                                onDone.run();
                                deleted = false;
                            }

                            return deleted;
                        }
                    },
                    new ManageDialog.ConfirmAction() {
                        // Moves a base between volumes. Returns a three-state Boolean: true when a
                        // copy task was started, false when the target lacks space, and null
                        // (after running onDone) when a volume is gone or the source file is
                        // incomplete. magicOption is passed on unchanged to FileCopyTask.
                        @Override
                        public Boolean confirm(ManageDialog manageDialog, Product2 product, StorageVolumes.StorageVolume[] fromVolumes, StorageVolumes.StorageVolume toVolume, CatalogItem baseType, final Utils.ResultCallback<Boolean, Void> magicOption) {
                            final Boolean result;
                            // All three checks must pass before copying: every source volume and
                            // the target volume are present, and the base is completely present on
                            // the sources.
                            if (StorageVolumes.containsAllVolumes(fromVolumes) && StorageVolumes.containsAllVolumes(toVolume)
                                    && DownloadManager.hasCompleteFile(fromVolumes, baseType)) {
                                final File toDir = new File(toVolume.path);
                                // Space is checked against getMissingBytes for the target, the
                                // amount still needed there, not the full size. A toast reports a
                                // shortfall and nothing is deleted.
                                if (StorageUtils.hasFreeSpace(toDir, baseType.getMissingBytes(toVolume))) {
                                    // The existing dictionary file on the target is deleted before
                                    // the copy starts, so the copy writes into an empty location.
                                    DownloadManager.getDictFile(baseType, toVolume).delete();
                                    // The copy runs on a parallel executor. The anonymous subclass
                                    // shows a progress dialog in onStart and dismisses it in
                                    // onFinish, so onFinish relies on onStart having created the
                                    // dialog first.
                                    Utils.executeParallel(
                                            new FileCopyTask(baseType, fromVolumes, toVolume, magicOption) {
                                                private GameDialogs.ProgressDialog dialog;

                                                @Override
                                                protected void onStart() {
                                                    dialog = new GameDialogs.ProgressDialog(activity);
                                                    dialog.show();
                                                }

                                                @Override
                                                protected void onFinish() {
                                                    dialog.dismiss();
                                                }
                                            }, new Void[0]);
                                    result = true;
                                } else {
                                    Toast.makeText(activity, R.string.insufficient, Toast.LENGTH_SHORT).show();
                                    result = false;
                                }
                            } else {
                                onDone.run();
                                result = null;
                            }
                            return result;
                        }
                    });
        } else {
            // Reached only when both product lookups returned null.
            throw new IllegalStateException("Product unknown for use in Inline Manage Bases.");
        }
        return view;
    }


    /**
     * Creates the adapter for the list. Rows are of three kinds: product rows bound with names,
     * icons, badges, prices and download controls, a "found for" language row, and a
     * "lang_not_found" row. Fields below are captured when the adapter is built, so getActivity()
     * must be non-null whenever reloadList() runs.
     */
    private ArrayAdapter<Product2> createAdapter(List<Product2> products) {
        return new ArrayAdapter<Product2>(getActivity(), R.layout.mcatalog_item, products) {
            private final LayoutInflater inflater = getActivity().getLayoutInflater();
            private final Resources resources = getActivity().getResources();
            // The highlight colour for selected rows and the transparent colour are resolved once
            // per adapter rather than per row.
            private final int checkedColor = resources.getColor(R.color.action_mode_item_checked);
            private final int transparentColor = resources.getColor(android.R.color.transparent);


            // Maps each item to a layout kind so that ListView recycles convertView only among
            // rows of the same layout. Example: a language row whose id is "lang_not_found" gives
            // 2, any other language row gives 1, and a product gives 0. The values must stay below
            // getViewTypeCount().
            @Override
            public int getItemViewType(int position) {
                final Product2 product = getItem(position);
                final int itemType;

                if (Product2.isLanguageRow(product)) {
                    if ("lang_not_found".equals(product.id)) {
                        itemType = 2;
                    } else {
                        itemType = 1;
                    }
                } else {
                    itemType = 0;
                }

                return itemType;
            }

            // Must equal the number of distinct values getItemViewType() can return, here 0, 1 and
            // 2.
            @Override
            public int getViewTypeCount() {
                return 3;
            }

            // Compact binding used on tablets. Header products get a title button that requests a
            // download with a null state. For other products the panel shows one of three things
            // in priority order: a lowercased downloading text when an asset file is present, an
            // open button when owned and downloaded, or the price text.
            void bindInfo(final Product2 product, final boolean bought, boolean promo, final ProductPanel productPanel) {
                if (product.isHeader()) {
                    productPanel.buyPanel.appButton.setText(BrandSpecs.getInstance().getProductTitle(product));
                    productPanel.buyPanel.setVisibilityWithOwner(productPanel.buyPanel.appButton, View.VISIBLE);
                    productPanel.buyPanel.appButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onDownloadRequested(product, null);
                        }
                    });
                } else {
                    // The flag passed to getItems is true only for products that are neither owned
                    // nor promo. The item types are limited to DICT and SOUND.
                    final List<CatalogItem> items =
                            product.getItems(!bought && !promo, CatalogItem.ProductType.DICT, CatalogItem.ProductType.SOUND);
                    if (DownloadManager.hasAssetFile(items)) {
                        // The downloading text is lowercased with the current configuration
                        // locale, so the result depends on the device language.
                        productPanel.stateText.setText(
                                BrandSpecs.getInstance().getDownloadingText().toLowerCase(getActivity().getResources().getConfiguration().locale));
                        // The state text is hidden when it ends up empty, so an empty brand string
                        // leaves no blank gap.
                        productPanel.setVisibilityWithParent(
                                productPanel.stateText,
                                TextUtils.isEmpty(productPanel.stateText.getText()) ? View.GONE : View.VISIBLE);
                    } else if (bought) {
                        // An owned product gets its button only when its main item is DOWNLOADED
                        // or ASSETS. Otherwise nothing is shown for it.
                        final CatalogItem item = product.getItem(false);
                        final DownloadManager.DownloadState downloadState =
                                DownloadManager.getInstance().getDownloadState(product, item);
                        if (DownloadManager.DownloadState.DOWNLOADED == downloadState
                                || DownloadManager.DownloadState.ASSETS == downloadState) {
                            productPanel.buyPanel.appButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Download state could be changed
                                    final DownloadManager.DownloadState downloadState
                                            = DownloadManager.getInstance().getDownloadState(product, item);
                                    // The state is read again at click time because a download or
                                    // deletion may have changed it since the row was bound. If it
                                    // is no longer ready, the list is rebound instead of opening
                                    // the product.
                                    if (downloadState == DownloadManager.DownloadState.DOWNLOADED
                                            || downloadState == DownloadManager.DownloadState.ASSETS) {
                                        listener.onDownloadRequested(product, downloadState);
                                    } else {
                                        refreshList();
                                    }
                                }
                            });
                            productPanel.buyPanel.appButton.setText(BrandSpecs.getInstance().getProductTitle(product));
                            productPanel.buyPanel.setVisibilityWithOwner(productPanel.buyPanel.appButton, View.VISIBLE);
                        }
                    } else {
                        // A positive discount percent shows the formatted discount (formatted with
                        // the argument 11). Otherwise the plain price display is shown, or an
                        // empty string when the price is the ZERO constant.
                        final LicenseType.Discount price = product.getDiscount();
                        if (price.percent > 0) {
                            productPanel.stateText.setText(ListFormatter.formatDiscount(price, 11));
                        } else {
                            // ZERO is compared by reference, so only that exact constant counts as
                            // free.
                            productPanel.stateText.setText(price.price == LicenseType.Price.ZERO ? "" : price.price.display);
                        }
                        productPanel.setVisibilityWithParent(productPanel.stateText, View.VISIBLE);
                    }
                }
            }

            // Full binding used on phones. Header products get the same title button as in
            // bindInfo(). Other products are bound to the ProductPanel with their download buttons
            // and refreshRunnable, so panel actions can refresh the list. An unavailable product
            // shows a price button when owned or promo, and its state text otherwise.
            void bindFull(final Product2 product, final boolean bought, boolean promo,
                          final ProductPanel productPanel,
                          DownloadButtons downloads, DownloadButtons[] packageDownloads) {
                if (product.isHeader()) {
                    productPanel.buyPanel.appButton.setText(BrandSpecs.getInstance().getProductTitle(product));
                    productPanel.buyPanel.setVisibilityWithOwner(productPanel.buyPanel.appButton, View.VISIBLE);
                    productPanel.buyPanel.appButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onDownloadRequested(product, null);
                        }
                    });
                } else {
                    productPanel.bind(downloads, packageDownloads, hostActivity, product, refreshRunnable);

                    if (!product.isAvailable()) {
                        if (bought || promo) {
                            productPanel.showPriceButton(product, downloads);
                        } else {
                            productPanel.showState(hostActivity, product);
                        }
                    }
                }
            }

            // Inflates or reuses a row for the item's kind and binds it. Every view property that
            // can vary is set on both branches of each condition. This matters because a recycled
            // convertView still carries the values from the row it showed before.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Product2 product = getItem(position);
                final View view;
                if (Product2.isLanguageRow(product)) {
                    if ("lang_not_found".equals(product.id)) {
                        if (convertView == null) {
                            view = inflater.inflate(R.layout.mcatalog_item_lang_not_found, parent, false);
                        } else {
                            view = convertView;
                        }
                    } else {
                        if (convertView == null) {
                            view = inflater.inflate(R.layout.mcatalog_item_lang_found_for, parent, false);
                        } else {
                            view = convertView;
                        }
                        // The language label uses name, falling back to fallbackName. The special
                        // value "_all_languages" maps to lang_all. Any other value is looked up as
                        // a string resource named "lang_" plus the value; for example "en" looks
                        // for lang_en.
                        final String from = product.name != null ? product.name : product.fallbackName;
                        TextView text = (TextView) view.findViewById(android.R.id.text1);
                        text.setText(getString(R.string.lang_results, getString("_all_languages".equals(from)
                                ? R.string.lang_all
                                : ResourceHelper.getStringResId(resources, "lang_" + from))));
                    }
                } else {
                    final boolean bought = product.isOwned();
                    final boolean promo = product.isPromo();
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.mcatalog_item, parent, false);
                    } else {
                        view = convertView;
                    }

                    final ImageView image = (ImageView) view.findViewById(R.id.icon);
                    // The icon resource is resolved by the product from the app's resources and
                    // package name.
                    image.setImageResource(product.getImageRes(adapter.getContext().getResources(), adapter.getContext().getPackageName()));
                    final TextView name = (TextView) view.findViewById(R.id.name);
                    ProductFragment.bindName(product, name, false);
                    name.setContentDescription(product.toString());

                    final Button edit = (Button) view.findViewById(R.id.action_edit);
                    // The edit button is visible only in MANAGE mode and enabled only for
                    // manageable products. Other modes hide it, so a recycled row never keeps a
                    // stale button.
                    if (mode == Mode.MANAGE) {
                        edit.setVisibility(View.VISIBLE);
                        edit.setEnabled(product.isManageable());
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A click starts the same check-and-download flow used by the
                                // manage action item, with an empty Runnable as its second
                                // callback.
                                DownloadManager.checkAndDownload(hostActivity, product,
                                        new DownloadManager.SelectionCallback() {
                                            @Override
                                            public Boolean confirmSelection(Product2 product, StorageVolumes.StorageVolume[] volumes, CatalogItem base) {
                                                // requestDownloadInto's result picks the toast, and
                                                // the drawer is refreshed only when it is true. The
                                                // callback returns true in both cases.
                                                final boolean deleted = DownloadManager.getInstance().requestDownloadInto(product, base, Arrays.asList(volumes));
                                                Toast.makeText(hostActivity, deleted ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                                if (deleted) {
                                                    hostActivity.getDrawerHelper().refreshDrawer();
                                                }
                                                return true;
                                            }
                                        },
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                            }
                        });
                    } else {
                        edit.setVisibility(View.GONE);
                    }

                    TextView available = (TextView) view.findViewById(R.id.product_available_until);
                    // The expiry comes from the product's licence type. A null value hides the
                    // "available until" line; otherwise it shows the date formatted by
                    // AccountManager.
                    final Long expireTime = LicenseType.typeOf(product).getExpiry(product);
                    if (expireTime != null) {
                        available.setVisibility(View.VISIBLE);
                        available.setText(AccountManager.getInstance().formatDate(expireTime));
                    } else {
                        available.setVisibility(View.GONE);
                    }

                    // A ProductPanel and a DownloadButtons are created anew for every bind,
                    // wrapping the row's existing views.
                    final ProductPanel productPanel = new ProductPanel(view.findViewById(R.id.launch));
                    final DownloadButtons downloads = new DownloadButtons(productPanel.view,
                            (DownloadButton) productPanel.view.findViewById(R.id.dictionary),
                            product.getItem(false));

                    PriceLabel promoc = new PriceLabel(view.findViewById(R.id.promoc));
                    // Promo labels come from the brand by the primary item's id. The first label
                    // is required, and the second is used when present. The extra text is cleared
                    // when there is no second label, because a recycled row may still show an old
                    // one.
                    if (promo) {
                        final String[] promoLabels = BrandSpecs.getInstance().getLabels(
                                adapter.getContext().getResources(), product.getPrimaryItem().getId());
                        promoc.text.setText(promoLabels[0]);
                        if (promoLabels.length > 1) {
                            promoc.extraText.setText(promoLabels[1]);
                        } else {
                            promoc.extraText.setText("");
                        }
                        promoc.view.setVisibility(View.VISIBLE);
                    } else {
                        promoc.view.setVisibility(View.GONE);
                    }

                    // Badges are rebound on every call, and the download buttons for the product's
                    // packages are created from the row view before either binding path uses them.
                    new BadgeView(view.findViewById(R.id.tags)).bindBadges(product);
                    final DownloadButtons[] packageDownloads = DownloadButtons.createButtons(product, view);

                    // Tablets use the compact bindInfo(). Phones use bindFull() with the download
                    // buttons built above.
                    if (DeviceUtils.isTablet()) {
                        bindInfo(product, bought, promo, productPanel);
                    } else {
                        bindFull(product, bought, promo, productPanel, downloads, packageDownloads);
                    }


                    // Brand styling is applied after binding, so it acts on the final button
                    // state.
                    BrandSpecs.getInstance().applyStyle(productPanel.buyPanel);

                    // Decorate selected state
                    final int backColor = actionMode != null && selectedProducts.contains(product) ? checkedColor
                            : transparentColor;
                    // The background is always set, so a recycled row never keeps the highlight of
                    // a previously selected product.
                    view.setBackgroundColor(backColor);

                }

                return view;
            }
        };
    }


    /**
     * Shows the current language on a label and, on click, a popup of languages. The popup is
     * built at click time from the selector's list for the given products and the current filter.
     * Each menu item's id is its index in that list, so onMenuItemClick maps the clicked item back
     * to its language code. The callback receives the code (the pair's first value); the second
     * value is the label resource.
     */
    private void setupLanguageSelector(final TextView view, final String label, final List<Product2> products,
            final LanguageSelector selector, final Utils.ResultCallback<String, Void> callback) {
        final Resources res = view.getResources();
        view.setText(LanguageSelector.getLanguageResId(res, label));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                final ArrayList<Pair<String, Integer>> list = selector.getLanguages(res, products, CatalogFilter.getInstance().getFilter());
                for (int i = 0; i < list.size(); ++i) {
                    // Item id i is the index used below to find the chosen pair, so ids and list
                    // positions must stay aligned.
                    popupMenu.getMenu().add(0, i, 0, list.get(i).second);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String name = list.get(item.getItemId()).first;
                        callback.onResult(name);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Applies the brand theme background to the language header and the list. It runs after
     * onViewCreated and in onStart, so both views exist. When the brand has no theme selector,
     * nothing changes.
     */
    private void refreshBanner() {
        final ThemeSelector themeSelector = BrandSpecs.getInstance().getThemeSelector();
        if (themeSelector != null) {
            themeSelector.applyBackground(false, languageHeader)
                    .applyBackground(false, listView);
        }
    }

    /**
     * Starts a price and purchase check only when licences need a price sync and no check is
     * already running, which avoids starting a second one.
     */
    private void syncPurchases() {
        if (LicenseType.needsPriceSync(getActivity()) && !CheckManager.getInstance().isRunning()) {
            CheckManager.getInstance().start(getActivity());
        }
    }

    /**
     * Requests a restore of purchases from the registry. This happens only when the default store
     * is GOOGLE, the registry is idle and the preference "migration_launched_first_time" is false
     * (default false).
     */
    private void migrateIfNeeded() {
        if (PublisherCatalog.Store.DEFAULT.equals(PublisherCatalog.Store.GOOGLE) && !ProductRegistry.getInstance().isRunning()
                && !SettingsStore.getBoolean("migration_launched_first_time", false)) {
            final DeviceUtils.AccountsResult state = DeviceUtils.getAccounts(hostActivity);
            // The check passes unless account access was denied and no accounts came back.
            // Example: denied with two accounts still passes; denied with zero does not.
            if (!state.denied
                    || state.accounts.length != 0) {
                // Needs either brand feature 101 enabled or Play available on the device before
                // the restore is requested.
                if (BrandSpecs.getInstance().isFeatureEnabled(101)
                        || DeviceUtils.isPlayAvailable(hostActivity)) {
                    ProductRegistry.getInstance().requestRestore(hostActivity, state.accounts);
                }
            }
        }
    }

    /**
     * Starts the sync manager. The fragment receives its results through the SyncManager.Listener
     * methods.
     */
    private void refreshStatus() {
        SyncManager.getInstance().start(getActivity());
    }

    /**
     * Rebuilds the list from the brand's product list. It clears reloadPending, records the sync
     * state on the root view, wires or hides the language pickers, filters by the chosen
     * languages, and installs a new adapter, footer, header and click listeners. Needs
     * onViewCreated() to have set listView, languageHeader, fromView, toView and listHeader, and
     * getView() to be non-null.
     */
    private void reloadList() {
        reloadPending = false;
        final boolean isSyncRequested = SyncManager.getInstance().isRunning();
        // Stores whether a sync was running when this list was built, so onResume() can detect a sync
        // that started or finished while the fragment was away.
        getView().setTag(isSyncRequested);

        final LanguageSelector selector = LanguageSelector.getInstance();
        List<Product2> list = BrandSpecs.getInstance().getProductList();
        // Language pickers appear only when the products span several languages and the mode is
        // not MANAGE. Otherwise the header is hidden and the list is unfiltered.
        if (selector.hasManyLanguages(list) && mode != Mode.MANAGE) {
            setupLanguageSelector(fromView, selector.getSourceLanguage(), list, selector,
                    new Utils.ResultCallback<String, Void>() {
                        @Override
                        public Void onResult(String data) {
                            // Picking the language already selected does nothing. A new choice is
                            // stored and the list is rebuilt, keeping the last product selected
                            // only on tablets.
                            if (!selector.getSourceLanguage().equals(data)) {
                                selector.setSourceLanguage(data);
                                reloadAndSelect(DeviceUtils.isTablet() ? lastSelectedProduct : null);
                            }
                            return null;
                        }
                    });
            setupLanguageSelector(toView,
                    selector.getTargetLanguage(), list, selector, new Utils.ResultCallback<String, Void>() {
                        @Override
                        public Void onResult(String data) {
                            if (!selector.getTargetLanguage().equals(data)) {
                                selector.setTargetLanguage(data);
                                reloadAndSelect(DeviceUtils.isTablet() ? lastSelectedProduct : null);
                            }
                            return null;
                        }
                    });
            // With the extra brand option, the source label and separator are made INVISIBLE
            // rather than GONE, so they keep their space in the header.
            if (BrandSpecs.getInstance().isEnabledExtra()) {
                fromView.setVisibility(View.INVISIBLE);
                languageHeader.findViewById(R.id.sep).setVisibility(View.INVISIBLE);
            }
            languageHeader.setVisibility(View.VISIBLE);
            // Filtering runs after the pickers are wired, so the list reflects the languages
            // currently stored in the selector.
            list = selector.filterByLanguages(list);
        } else {
            languageHeader.setVisibility(View.GONE);
        }
        adapter = createAdapter(list);
        // Any open action mode is finished because its selection refers to the previous adapter.
        // onDestroyActionMode() then clears the selection.
        if (actionMode != null) {
            actionMode.finish();
        }

        // The footer is rebuilt on every reload, so the inline manage view reflects current
        // storage and products.
        updateFooter();

        BrandSpecs.getInstance().setupCatalogHeader(listHeader, (ActionBarActivity) getActivity(), mode);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Long press is wired only in MANAGE mode, and only when the brand allows it or the
        // test-purchases preference is on.
        if (mode == Mode.MANAGE && (BrandSpecs.getInstance().isLongPressEnabled() || isTestPurchasesEnabled())) {
            listView.setOnItemLongClickListener(createLongClickListener());
        }
    }

    /**
     * Long press on a product row opens the selection action mode if needed and toggles the
     * product in it. Language rows return false, so the press is not consumed.
     */
    private AdapterView.OnItemLongClickListener createLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int index, long time) {
                boolean result;
                final Product2 product = adapter.getItem(index);
                final boolean isLanguageRow = Product2.isLanguageRow(product);
                if (isLanguageRow) {
                    result = false;
                } else {
                    if (actionMode == null) {
                        actionMode = (((ActionBarActivity) getActivity())).startSupportActionMode(actionModeCallback);
                        result = true;
                    } else {
                        result = true;
                    }
                    toggleSelection(product);
                }
                return result;
            }
        };
    }

    /**
     * Reads the boolean "TEST_PURCHASES_DEVEL" from the default shared preferences, false when
     * absent. When true it enables long press in MANAGE mode and the consume action item.
     */
    private boolean isTestPurchasesEnabled() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        return mPrefs.getBoolean("TEST_PURCHASES_DEVEL", false);
    }

    /**
     * Removes the previous footer before adding another, so repeated reloads never stack footers.
     * A new footer is added only when the brand's fragment types include CATALOGO_FRGM.
     * createManageDialog() throws IllegalStateException when no product is found.
     */
    private void updateFooter() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }
        if (BrandSpecs.getInstance().getProductFragmentTypes().contains(
                BrandSpecs.FragmentType.CATALOGO_FRGM)) {
            footerView = createManageDialog(hostActivity, refreshRunnable);
            listView.addFooterView(footerView);
        }
    }

    /**
     * Decides between a full rebuild and a rebind. If the number of filtered catalogue entries
     * differs from the adapter's count, the list is rebuilt with no selection; otherwise rows are
     * rebound in place. Example: 6 filtered entries against 5 adapter items leads to
     * reloadAndSelect(null); 5 against 5 only notifies the adapter.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (CatalogFilter.getInstance().getFilteredEntries().size() != adapter.getCount()) {
                reloadAndSelect(null);
            } else {
                adapter.notifyDataSetChanged();
                // requestLayout lets rows whose content changed size be measured again.
                listView.requestLayout();
            }
        }
    };

    /**
     * Goes through refreshRunnable, so every refresh uses the same count comparison.
     */
    private void refreshList() {
        refreshRunnable.run();
    }

    /**
     * True when the shared catalogue filter is BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS, the filter
     * MANAGE mode sets.
     */
    public static boolean hasAnyDownloaded() {
        return CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS
                == CatalogFilter.getInstance().getFilter();
    }

    /**
     * Adds the product to the selection or removes it. actionMode must be non-null here: the
     * long-press handler opens it first, and onItemClick calls this only while it is open. Without
     * multi-select, adding a product replaces the current selection, so at most one product stays
     * selected.
     */
    private void toggleSelection(Product2 product) {
        if (selectedProducts.contains(product)) {
            selectedProducts.remove(product);
        } else {
            if (!BrandSpecs.getInstance().isMultiSelectEnabled()) {
                selectedProducts.clear();
            }
            selectedProducts.add(product);
        }
        // An empty selection closes the action mode, and onDestroyActionMode() cleans up.
        // Otherwise the action items are re-evaluated through invalidate().
        if (selectedProducts.isEmpty()) {
            actionMode.finish();
        } else {
            if (BrandSpecs.getInstance().isMultiSelectEnabled()) {
                // The count appears as the title only when several products can be selected.
                actionMode.setTitle("" + selectedProducts.size());
            }
            actionMode.invalidate();
        }
        // Rebinds the rows so the selection highlight follows the change.
        refreshList();
    }

    ///////////////////////////// Context Menu Handling /////////////////////////////
    private final android.support.v7.view.ActionMode.Callback actionModeCallback =
            new android.support.v7.view.ActionMode.Callback() {

                // Inflates the manage action mode menu. onPrepareActionMode() sets each item's
                // state.
                @Override
                public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    getActivity().getMenuInflater().inflate(R.menu.manage_action_mode, menu);
                    return true;
                }

                // Chooses the icon from the item's current enabled flag, so it must be called
                // after setEnabled.
                private void applyIcon(MenuItem item, int enabledIcon, int disabledIcon) {
                    item.setIcon(ResourceHelper.getDrawable(hostActivity.getResources(),
                            item.isEnabled() ? enabledIcon : disabledIcon));
                }

                // True only for a non-empty selection whose products are all IN_APP or FULLPACK
                // licences. The loop stops at the first other type. Example: {IN_APP, FULLPACK}
                // gives true, {IN_APP, other} gives false, and an empty set gives false through
                // the final check.
                private boolean allInAppOrFullpack() {
                    boolean res = false;
                    for (final Product2 product : selectedProducts) {
                        final LicenseType type = LicenseType.typeOf(product);
                        if (type == LicenseType.IN_APP || type == LicenseType.FULLPACK) {
                            res = true;
                        } else {
                            res = false;
                            break;
                        }
                    }
                    res &= !selectedProducts.isEmpty();
                    return res;
                }


                // Manage is allowed only when exactly one product is selected. For a header, all
                // its files must be complete. For other products, either all files are complete,
                // or the main item is DOWNLOADED and its file info is of kind UPDATE.
                private boolean canManage(final Product2 product, List<CatalogItem> catalogItems, CatalogItem catalogItem) {
                    boolean res;
                    if (product.isHeader()) {
                        res = selectedProducts.size() == 1
                                && DownloadManager.getInstance().hasAllFilesComplete(catalogItems);
                    } else {
                        res = (selectedProducts.size() == 1)
                                && (DownloadManager.getInstance().hasAllFilesComplete(catalogItems)
                                || ((DownloadManager.DownloadState.DOWNLOADED
                                == DownloadManager.getInstance().getDownloadState(product, catalogItem))
                                && (DownloadManager.FileResult.FileKind.UPDATE
                                == DownloadManager.getInstance().getFileInfo(catalogItem).kind)));
                    }
                    return res;
                }

                // Requires every non-header selected product's primary item to be DOWNLOADED or
                // ASSETS, and stops at the first one that is not. Headers are skipped, and a
                // selection of exactly one header gives false.
                private boolean allDownloaded() {
                    boolean res = true;
                    for (final Product2 product : selectedProducts) {
                        if (product.isHeader()) {
                            continue;
                        }
                        final DownloadManager.DownloadState downloadState =
                                DownloadManager.getInstance().getDownloadState(product, product.getPrimaryItem());
                        if (downloadState == DownloadManager.DownloadState.DOWNLOADED
                                || downloadState == DownloadManager.DownloadState.ASSETS) {
                            res = true;
                        } else {
                            res = false;
                            break;
                        }
                    }
                    res &= !(selectedProducts.size() == 1 && selectedProducts.iterator().next().isHeader());
                    return res;
                }

                // With one selection, the passed product decides, from its DICT and SOUND items:
                // any file exists, or (for a non-header) the main item is downloaded with an
                // UPDATE file. With several, each product is checked against DICT, SOUND and GAME
                // items. The loop stops at the first product with something to delete.
                private boolean canDelete(final Product2 product,
                                          List<CatalogItem> catalogItems,
                                          CatalogItem catalogItem) {
                    boolean res;
                    if (selectedProducts.size() == 1) {
                        if (product.isHeader()) {
                            res = DownloadManager.getInstance().anyFileExists(catalogItems);
                        } else {
                            res = DownloadManager.getInstance().anyFileExists(catalogItems)
                                    || ((DownloadManager.DownloadState.DOWNLOADED
                                    == DownloadManager.getInstance().getDownloadState(product, catalogItem))
                                    && (DownloadManager.FileResult.FileKind.UPDATE
                                    == DownloadManager.getInstance().getFileInfo(catalogItem).kind));
                        }
                    } else {
                        boolean delRes = false;
                        for (final Product2 prod : selectedProducts) {
                            final List<CatalogItem> items = prod.getItems(false,
                                    CatalogItem.ProductType.DICT, CatalogItem.ProductType.SOUND, CatalogItem.ProductType.GAME);
                            if (prod.isHeader()) {
                                delRes = DownloadManager.getInstance().anyFileExists(items);
                            } else {
                                final CatalogItem item = prod.getItem(false);
                                delRes = DownloadManager.getInstance().anyFileExists(items)
                                        || ((DownloadManager.DownloadState.DOWNLOADED
                                        == DownloadManager.getInstance().getDownloadState(prod, item))
                                        && (DownloadManager.FileResult.FileKind.UPDATE
                                        == DownloadManager.getInstance().getFileInfo(item).kind));
                            }
                            if (delRes) {
                                break;
                            }
                        }
                        res = delRes;
                    }
                    return res;
                }

                @Override
                public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    boolean processed = false;
                    // Nothing is prepared for an empty menu or empty selection, and false is
                    // returned.
                    if (menu.size() != 0 && !selectedProducts.isEmpty()) {
                        processed = true;
                        // The first element of a HashSet, so with several products the choice
                        // follows hash order. canManage requires a single selection anyway.
                        final Product2 product = selectedProducts.iterator().next();
                        final List<CatalogItem> catalogItems = product.getItems(false,
                                CatalogItem.ProductType.DICT, CatalogItem.ProductType.SOUND);
                        final CatalogItem catalogItem =
                                product.getItem(false);
                        for (int i = 0; i < menu.size(); ++i) {
                            final MenuItem item = menu.getItem(i);
                            switch (item.getItemId()) {
                                case R.id.delete:
                                    item.setEnabled(canDelete(product, catalogItems, catalogItem));
                                    applyIcon(item, R.drawable.action_mode_delete, R.drawable.action_mode_delete_dis);
                                    // Delete's visibility follows the brand's isSearchVisible,
                                    // independent of whether it is enabled.
                                    item.setVisible(BrandSpecs.getInstance().isSearchVisible());
                                    break;
                                case R.id.manage:
                                    item.setEnabled(canManage(product, catalogItems, catalogItem));
                                    applyIcon(item, R.drawable.action_mode_edit, R.drawable.action_mode_edit_dis);
                                    break;
                                case R.id.home_screen_shortcut:
                                    // The shortcut item is shown only for non-full versions with
                                    // the permission and launcher support. It is enabled only when
                                    // every selected product is downloaded. Otherwise its
                                    // visibility stays as the menu resource defines it.
                                    if (BrandSpecs.getInstance().isNotFullVersion()
                                            && shortcutAllowed
                                            && DeviceUtils.hasShortcutSupport(getContext())) {
                                        item.setVisible(true);
                                        item.setEnabled(allDownloaded());
                                        applyIcon(item, R.drawable.action_mode_shortcut, R.drawable.action_mode_shortcut_dis);
                                    }
                                    break;
                                case R.id.consume_purchases:
                                    // Consume is shown and enabled only when test purchases are on
                                    // and every selected product is IN_APP or FULLPACK.
                                    if (isTestPurchasesEnabled()) {
                                        item.setVisible(allInAppOrFullpack());
                                        item.setEnabled(allInAppOrFullpack());
                                        applyIcon(item, R.drawable.restart_icon, R.drawable.transparent);
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                    return processed;
                }

                // Action items go to the same handler as the options menu, so one switch serves
                // both. The item always counts as handled.
                @Override
                public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                    CatalogoFragment.this.onOptionsItemSelected(item);
                    return true;
                }

                // Runs on every close of the action mode, whether by finish() or the user. It
                // clears the field and the selection and rebinds rows to drop highlights.
                @Override
                public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                    actionMode = null;
                    selectedProducts.clear();
                    refreshList();
                }
            };

    /**
     * Tracks the screen as MANAGE or CATALOG according to the current mode; compareTo returns 0
     * only for equal constants.
     */
    private void logScreen(String productId) {
        if (mode.compareTo(Mode.MANAGE) == 0) {
            ScreenTracker.track(ScreenTracker.Type.MANAGE, productId);
        } else {
            ScreenTracker.track(ScreenTracker.Type.CATALOG, productId);
        }
    }

    /**
     * NORMAL browses the catalogue. MANAGE handles owned or downloaded products with edit buttons,
     * the manage menu and long-press selection.
     */
    public enum Mode {
        NORMAL,
        MANAGE;
    }

    /**
     * Set once by resolveMode() in onCreate and recomputed by setBusy(). Adapter binding, menus,
     * tracking and reload decisions read it.
     */
    Mode mode;

    /**
     * Resolves the mode in three steps. The intent extra applies only while mode is still null;
     * then the brand default; then a derived choice. The derived choice is NORMAL only when
     * nothing is bought and the filter is not BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS. Example:
     * nothing bought with filter ALL gives NORMAL; once something is bought it gives MANAGE.
     */
    private void resolveMode() {
        final Intent intent = getActivity().getIntent();
        final String modeStr = intent.getStringExtra(EXTRA_MODE);
        if (modeStr != null && mode == null) {
            // NORMAL restores the saved filter, but replaces the manage-only filter with ALL, so
            // browsing never starts limited to owned content.
            if (modeStr.equals(Mode.NORMAL.name())) {
                CatalogFilter.CatalogFilterType filter = CatalogFilter.getSavedFilter();
                if (filter.compareTo(CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS) == 0) {
                    filter = CatalogFilter.CatalogFilterType.ALL;
                }
                CatalogFilter.getInstance().setFilter(filter);
                mode = Mode.NORMAL;
            }
            // MANAGE always forces the owned-or-downloaded filter, whatever was saved.
            if (modeStr.equals(Mode.MANAGE.name())) {
                CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
                mode = Mode.MANAGE;
            }
        }
        if (mode == null) {
            mode = BrandSpecs.getInstance().getDefaultMode();
        }
        if (mode == null) {
            final boolean hasBought = AppSettings.getInstance().hasBought();
            mode =
                    (!hasBought
                            && CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS
                            != CatalogFilter.getInstance().getFilter()) ? Mode.NORMAL : Mode.MANAGE;
        }
    }


    ///////////////////////////// Menu Handling /////////////////////////////
    private void showHowTo(MenuItem menuItem) {
        // The brand's manage message is shown as HTML text, titled with the clicked menu item's
        // title and with only an OK button, under HOW_TO_MENU_TAG.
        final String html = BrandSpecs.getInstance().getManageMessage();

        final SpannableStringBuilder spanned = new SpannableStringBuilder(html);
        final String title = menuItem.getTitle().toString();
        final CommonDialogCharSequence.CharSequenceArgs args = new CommonDialogCharSequence.CharSequenceArgs();
        args.setLinkStyle(FontProvider.StyleTarget.MANAGE_HOWTO);
        args.setTitle(title);
        args.setHtmlText(spanned);
        args.setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK});
        new CommonDialogCharSequence().show(getActivity(), args, DialogTag.HOW_TO_MENU_TAG, null);
    }


    /**
     * Handles items from both the options menu and the selection action mode. Returns true for the
     * ids handled here and false for any other.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final int itemId = item.getItemId();

        switch (itemId) {
            case R.id.delete_all:
            case R.id.delete: {
                // delete_all uses one of two confirmation strings chosen by the build mode. Single
                // delete picks its wording by whether one or several products are selected.
                final String msg = getString(itemId == R.id.delete_all
                        ? BuildMode.getInstance().pick(
                        R.string.delete_bases_all_confirm,
                        R.string.delete_bases_all_confirm_standalone)
                        : selectedProducts.size() == 1
                        ? R.string.delete_bases_all_single_confirm
                        : R.string.delete_bases_all_multiple_confirm);
                // The deletion is passed to the dialog as a Runnable, so it runs from the dialog
                // rather than immediately here.
                DialogFactory.showRunnableOnlyDialog(hostActivity, msg,
                        new Runnable() {
                            @Override
                            public void run() {
                                boolean deleted;
                                if (itemId == R.id.delete_all) {
                                    deleted = DownloadManager.getInstance().deleteAllFiles();
                                } else {
                                    // A LinkedList copy of the selection is passed, so finishing
                                    // the action mode just after, which clears selectedProducts,
                                    // does not change the list given to the download manager.
                                    deleted = DownloadManager.getInstance()
                                            .requestProductDownloads(new LinkedList<Product2>(selectedProducts));
                                }
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                                Toast.makeText(hostActivity, deleted
                                        ? R.string.delete_bases_success
                                        : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                if (deleted) {
                                    hostActivity.getDrawerHelper().refreshDrawer();
                                }
                            }
                        });
                // Invalidates the options menu as soon as the dialog is shown, before the deletion
                // Runnable has run.
                hostActivity.invalidateOptionsMenu();
                result = true;
                break;
            }
            case R.id.howto:
                showHowTo(item);
                result = true;
                break;
            case R.id.manage:
                // Acts on the first selected product. canManage enables this item only for a
                // single selection. The second callback finishes the action mode when the flow
                // ends.
                DownloadManager.checkAndDownload(hostActivity,
                        selectedProducts.iterator().next(),
                        new DownloadManager.SelectionCallback() {
                            @Override
                            public Boolean confirmSelection(Product2 product, StorageVolumes.StorageVolume[] volumes, CatalogItem base) {
                                final boolean deleted = DownloadManager.getInstance().requestDownloadInto(product, base, Arrays.asList(volumes));
                                Toast.makeText(hostActivity, deleted ? R.string.delete_bases_success : R.string.delete_bases_failure, Toast.LENGTH_SHORT).show();
                                if (deleted) {
                                    hostActivity.getDrawerHelper().refreshDrawer();
                                }
                                return true;
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                if (actionMode != null) {
                                    actionMode.finish();
                                }
                            }
                        }
                );
                result = true;
                break;
            case R.id.home_screen_shortcut:
                // Header products are skipped; a shortcut is created for each other selected
                // product.
                for (final Product2 product : selectedProducts) {
                    if (!product.isHeader()) {
                        DeviceUtils.createShortcut(hostActivity, product);
                    }
                }
                actionMode.finish();
                selectedProducts.clear();
                result = true;
                break;
            case R.id.consume_purchases:
                final ArrayList<String> purchaseIds = new ArrayList<String>();
                // IN_APP products contribute their own id. FULLPACK products contribute the id of
                // each product named in their restriction rules. Other licence types add nothing.
                // Example: a FULLPACK with two rules adds two ids.
                for (final Product2 product : selectedProducts) {
                    switch (LicenseType.typeOf(product)) {
                        case IN_APP:
                            purchaseIds.add(product.id);
                            break;
                        case FULLPACK:
                            for (final ProductRestriction restriction
                                    : AppSettings.getInstance().getRestrictions().rulesFor(product)) {
                                purchaseIds.add(restriction.product.id);
                            }
                    }
                }
                ProductRegistry.getInstance().consumePurchases(hostActivity, purchaseIds);
                actionMode.finish();
                selectedProducts.clear();
                result = true;
                break;
            case R.id.restore_product:
                // Starts purchase restoration through Utils with false and no callback.
                Utils.restorePurchases((ActionBarActivity) hostActivity, false, null);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }
    ///////////////////////////// End Menu Handling /////////////////////////////

    ///////////////////////////// Events Handling /////////////////////////////
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityCreated(Bundle savedInstanceState) {
        // Enables this fragment's options menu. hostActivity is already set because onAttach runs
        // first.
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Grant state of the launcher's INSTALL_SHORTCUT permission, checked through
        // ContextCompat.
        shortcutAllowed = android.support.v4.content.ContextCompat.checkSelfPermission(hostActivity, "com.android.launcher.permission.INSTALL_SHORTCUT") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        // Applies the theme, then registers with every manager. Each registration is undone in
        // onStop(), so events arrive only while the fragment is started.
        super.onStart();
        refreshBanner();
        // Every listener added here is removed in onStop(), so no callback reaches this fragment while
        // it is paused.
        CheckManager.getInstance().addListener(this);
        SerialManager.getInstance().addListener(this);
        ProductRegistry.getInstance().addObserver(this);
        PurchaseManager.getInstance().addListener(this);
        SyncManager.getInstance().addListener(this);
        MediaMountWatcher.getInstance().addListener(this);
        DownloadManager.getInstance().addDownloadListener(this);
        // Standalone builds skip purchase sync, migration and status sync.
        if (!AppSettings.getInstance().isStandalone()) {
            syncPurchases();
            migrateIfNeeded();
            refreshStatus();
        }
    }

    /**
     * Manager callback that asks for a visual refresh; it rebinds the rows.
     */
    @Override
    public void refreshView() {
        refreshList();
    }

    /**
     * Unregisters from exactly the managers registered in onStart().
     */
    @Override
    public void onStop() {
        super.onStop();
        CheckManager.getInstance().removeListener(this);
        SerialManager.getInstance().removeListener(this);
        ProductRegistry.getInstance().removeObserver(this);
        PurchaseManager.getInstance().removeListener(this);
        SyncManager.getInstance().removeListener(this);
        MediaMountWatcher.getInstance().removeListener(this);
        DownloadManager.getInstance().removeDownloadListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Boolean.valueOf returns the cached TRUE or FALSE, and setTag in reloadList stored an
        // autoboxed Boolean from the same cache. The == therefore tests whether the sync state is
        // unchanged since the last build. Only when nothing is pending, the state matches and
        // owned products exist are rows just rebound.
        if (!reloadPending && Boolean.valueOf(SyncManager.getInstance().isRunning()) == getView().getTag()
                && AppSettings.hasOwnedProducts()) {
            refreshList();
        } else {
            reloadAndSelect(null);
        }
        // A trial that has just started shows its length in days. The value is parsed from a
        // feature flag string, and Integer.parseInt throws NumberFormatException if it is not a
        // number. A granted trial shows its expiry date instead.
        if (TrialManager.getInstance().hasStarted()) {
            final int days = Integer.parseInt(FeatureFlags.getTrialDays(LaunchApplication.getCurrentProduct()));
            DialogFactory.showTitledDialog(hostActivity, getString(R.string.trial_good_message_title),
                    hostActivity.getString(R.string.trial_good_message_body,
                            getResources().getQuantityString(R.plurals.quantityOfDay, days, Integer.valueOf(days))));
        } else if (TrialManager.getInstance().isGranted()) {
            final Calendar calendar = TrialManager.getInstance().getExpiryDate();
            final Resources resources = hostActivity.getResources();
            // Calendar.MONTH is zero-based, so it indexes the month array directly: January reads
            // element 0.
            DialogFactory.showTitledDialog(hostActivity, getString(R.string.trial_good_message_title),
                    getString(R.string.trial_is_get, Integer.valueOf(calendar.get(Calendar.DAY_OF_MONTH)),
                            resources.getStringArray(R.array.month)[calendar.get(Calendar.MONTH)],
                            Integer.valueOf(calendar.get(Calendar.YEAR))));
        }
        // In MANAGE mode, bases the settings report as unused are summed by size. A snackbar shown
        // for 15000 ms offers to delete them.
        if (mode == Mode.MANAGE) {
            final HashSet uselessBases = AppSettings.getUselessBases();
            if (uselessBases.size() > 0) {
                long size = 0L;
                for (Pair pair : (HashSet<Pair>) uselessBases) {
                    // Each set element is a Pair whose second value must be a CatalogItem; the
                    // cast fails otherwise.
                    size = ((CatalogItem) pair.second).getSize() + size;
                }
                final Snackbar snackbar = Snackbar.make(hostActivity.findViewById(android.R.id.content),
                        getString(R.string.snackbar_has_useless_bases, ListFormatter.formatSize(size)), 15000);
                snackbar.setAction(getString(R.string.flashcard_ab_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cleanup runs on a parallel executor with the captured set, and the
                        // snackbar is dismissed at once.
                        Utils.executeParallel(new BasesCleanupTask(hostActivity, uselessBases), new Context[0]);
                        snackbar.dismiss();
                    }
                });
                snackbar.setActionTextColor(BrandSpecs.getInstance().getPrimaryColor(hostActivity.getResources()));
                snackbar.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Refreshes the banner state whenever the fragment leaves the foreground.
        BannerHelper.refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A newer fragment sets instance in its onCreate, so an older fragment being destroyed
        // later leaves the shared managers running for it.
        if (instance == this) {
            instance = null;
            CheckManager.getInstance().cancel();
            SerialManager.getInstance().dismissActiveDialog();
            ProductRegistry.getInstance().cancel();
            PurchaseManager.getInstance().cancelPending();
            SyncManager.getInstance().shutdown();
        }
    }

    /**
     * Language rows do nothing. While the action mode is open, a tap toggles selection; otherwise
     * it opens the product through the listener and remembers it. Screen tracking runs in both
     * cases.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        final Product2 product = adapter.getItem(index);
        if (!Product2.isLanguageRow(product)) {
            logScreen(product.id);
            if (actionMode != null) {
                toggleSelection(product);
            } else {
                listener.onProductOpened(product);
                lastSelectedProduct = product;
            }
        }
    }

    public void selectProduct(Product2 product, boolean clear) {
        // With clear the list scrolls to the top; otherwise to the product's index in the adapter.
        // product is used for tracking afterwards, so it must not be null.
        final int position = clear ? 0 : adapter.getPosition(product);
        listView.setSelection(position);
        lastSelectedProduct = product;
        ScreenTracker.track(
                (mode == Mode.MANAGE) ? ScreenTracker.Type.MANAGE : ScreenTracker.Type.CATALOG,
                product.id);

    }

    /**
     * A change to the product set can add or remove rows, so the adapter is rebuilt with no
     * selection.
     */
    @Override
    public void onProductsUpdated(HashSet<Product2> oldProducts, ArrayList<Product2> newProducts) {
        reloadAndSelect(null);
    }

    /**
     * Manager notice that only state changed; rows are rebound.
     */
    @Override
    public void onChanged() {
        refreshList();
    }

    /**
     * A new catalogue can change the row set, so the adapter is rebuilt rather than only notified.
     */
    @Override
    public void onCatalogueUpdated() {
        // the new catalogue's products, in the section shown
        reloadAndSelect(null);
    }

    /**
     * Rebinds rows with the current adapter, then picks the filter from owned products and
     * recomputes the mode with the same rule as resolveMode's fallback. It then rebuilds the list,
     * the options menu and the drawer, and re-evaluates any open action mode.
     */
    @Override
    public void setBusy(boolean busy) {
        refreshList();
        if (AppSettings.hasOwnedProducts()) {
            CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
        } else {
            CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.ALL);
        }
        final boolean hasBought = AppSettings.getInstance().hasBought();
        mode =
                (!hasBought
                        && CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS
                        != CatalogFilter.getInstance().getFilter()) ? Mode.NORMAL : Mode.MANAGE;
        reloadList();
        hostActivity.supportInvalidateOptionsMenu();
        hostActivity.getDrawerHelper().refreshDrawer();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    @Override
    public void onProductsChanged(LinkedList<Product2> products) {
        // Selects the first changed product; LinkedList.get(0) throws IndexOutOfBoundsException on
        // an empty list.
        reloadAndSelect(products.get(0));
    }

    /**
     * In MANAGE mode with nothing owned and nothing bought, the list would be empty, so navigation
     * to the find-dictionary screen with filter ALL replaces the reload. Otherwise the list is
     * rebuilt and the host activity shows the given product, which may be null.
     */
    void reloadAndSelect(Product2 select) {
        if (mode == Mode.MANAGE
                && !AppSettings.hasOwnedProducts()
                && !AppSettings.getInstance().hasBought()) {
            MenuNavigator.runOrDeferAction(null, hostActivity, ProductType.FIND_DICTIONARY_STATE, CatalogFilter.CatalogFilterType.ALL);
        } else {
            reloadList();
            ((CatalogoActivity) getActivity()).showProduct(select);
        }
    }

    @Override
    public void onStateChanged(DownloadTask task, DownloadListener.EventType event) {
        // On phones every download event rebinds rows so progress stays current. On tablets only
        // STATE events do.
        if (!DeviceUtils.isTablet() || (event == DownloadListener.EventType.STATE)) {
            refreshList();
            hostActivity.supportInvalidateOptionsMenu();

            if (actionMode != null) {
                actionMode.invalidate();
            }

            // Only STATE events go on to inspect the task's status and report results.
            if (event == DownloadListener.EventType.STATE) {
                // The request's extras must hold a Product2 under "product" and, for successful
                // tasks, a CatalogItem under "base".
                final Product2 product = (Product2) task.request.extras.get("product");
                final String errorMessage;
                switch (task.status) {
                    case SUCCESSFULL: {
                        final CatalogItem.ProductType base = ((CatalogItem) task.request.extras.get("base")).getType();
                        // After a successful DICT download, a banner prompt may be shown once the
                        // primary item counts as DOWNLOADED.
                        if (base == CatalogItem.ProductType.DICT) {
                            final DownloadManager.DownloadState downloadState
                                    = DownloadManager.getInstance().getDownloadState(product, product.getPrimaryItem());
                            if (downloadState == DownloadManager.DownloadState.DOWNLOADED) {
                                if (BannerHelper.needsPrompt(product)) {
                                    BannerHelper.showPrompt(hostActivity, product, downloadState);
                                }
                            }
                        }
                        errorMessage = null;
                        break;
                    }
                    // Statuses that are still in progress or cancelled return here, so they
                    // neither re-enqueue the request nor show an error.
                    case CONNECTING:
                    case DOWNLOADING:
                    case PAUSED:
                    case CANCELED: {
                        return;
                    }
                    // Network failures get the check-network message; server and redirect failures
                    // below get try-later; file, space and unknown errors have their own messages.
                    case NETWORK_UNAVAILABLE:
                    case HTTP_DATA_ERROR: {
                        errorMessage = getString(R.string.cant_download_base_check_network);
                        break;
                    }

                    case HTTP_CODE_500_INTERNAL_ERROR:
                    case HTTP_CODE_503_UNAVAILABLE:
                    case HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT:
                    case HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER:
                    case HTTP_CODE_all_UNHANDLED_OTHER:
                    case HTTP_CANNOT_RESUME:
                    case TOO_MANY_REDIRECTS: {
                        errorMessage = getString(R.string.cant_download_base_try_later);
                        break;
                    }

                    case FILE_ERROR:
                        errorMessage = getString(R.string.cant_download_base_fs_error);
                        break;

                    case STORAGE_INSUFFICIENT_SPACE:
                        errorMessage = getString(R.string.cant_download_base_ext_storage_insufficient_space);
                        break;

                    case UNKNOWN_ERROR:
                        errorMessage = getString(R.string.cant_download_base);
                        break;

                    default:
                        // Any status not listed throws IllegalArgumentException, so a new status
                        // value must be added to this switch.
                        throw new IllegalArgumentException();
                }

                // Passing the request back to the manager and refreshing the banner happen only
                // while the fragment is attached.
                if (isAdded()) {
                    DownloadManager.getInstance().enqueueTask(task.request);
                    BannerHelper.refresh();
                }
                // The error dialog appears only when there is a message and the task says the
                // error should be reported.
                if (errorMessage != null && task.shouldReportError()) {
                    DownloadErrorDialog.newInstance(getActivity(), product, errorMessage);
                }
            }
        }
    }

    /**
     * A storage volume was mounted or removed, which can change download states; rows, the options
     * menu and any open action mode are refreshed.
     */
    @Override
    public void onMediaEvent(String mediaRoot) {
        refreshList();
        hostActivity.supportInvalidateOptionsMenu();
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    /**
     * Rebuilds the list and asks the host to show the changed product.
     */
    @Override
    public void onProductChanged(Product2 product) {
        reloadAndSelect(product);
    }

    ///////////////////////////// End Events Handling /////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflates with a null root, so the layout root's layout_ attributes are not applied
        // against a container.
        return inflater.inflate(R.layout.mcatalog_view, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a CatalogoActivity; any other host throws
        // ClassCastException.
        hostActivity = (CatalogoActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate; onDestroy() uses this to decide whether this fragment owns the shared managers'
        // shutdown.
        instance = this;

        // resolveMode reads the host's intent, available here because onAttach has run.
        resolveMode();

        // Logs the screen with the product id currently tracked, or an empty string when nothing
        // is tracked.
        final Pair<String, String> current = ScreenTracker.current();
        final String productId = (current != null) ? current.second : "";
        logScreen(productId);

        // Created here, before onViewCreated, so adapter binding and selection can use it.
        selectedProducts = new HashSet<Product2>();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The brand adjusts the inflated menu for the current mode.
        BrandSpecs.getInstance().prepareCatalogMenu(mode, menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // No menu is added while the host is finishing or the drawer is open.
        if (hostActivity != null && !hostActivity.isFinishing()
                && !hostActivity.getDrawerHelper().isDrawerOpen()) {
            if (BrandSpecs.getInstance().isMenuEnabled()) {
                final boolean bought = AppSettings.getInstance().hasBought();
                // When something is bought but the first product is not owned, only the restore
                // menu is shown; otherwise MANAGE mode shows the manage menu.
                if (bought && !AppSettings.getInstance().getProducts().get(0).isOwned()) {
                    menuInflater.inflate(R.menu.restore, menu);
                } else {
                    if (mode == Mode.MANAGE) {
                        menuInflater.inflate(R.menu.manage, menu);
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Finds the views reloadList() needs, sets a one-pixel coloured divider, then builds the
        // list and applies the theme.
        super.onViewCreated(view, savedInstanceState);

        languageHeader = getView().findViewById(R.id.lang);
        fromView = (TextView) languageHeader.findViewById(R.id.from);
        toView = (TextView) languageHeader.findViewById(R.id.to);
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.catalog_list_divider_color)));
        listView.setDividerHeight(1);
        listHeader = (ViewGroup) getView().findViewById(R.id.layout_list_header);
        reloadList();
        refreshBanner();
    }

    /**
     * The listener must be set before the user can click a row, since handlers call it without a
     * null check.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }


    /**
     * The host activity must forward its activity results here. Both the product registry and the
     * purchase manager receive each result.
     */
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ProductRegistry.getInstance().handleResult(requestCode, resultCode, data);
        PurchaseManager.getInstance().onActivityResult(hostActivity, requestCode, resultCode, data);
    }

    ///////////////////////////// Custom Dialogs /////////////////////////////
    public static class DownloadErrorDialog extends CommonDialogCharSequence {
        /**
         * Shows an error dialog with the message as HTML text, an OK button and the error title,
         * under DOWNLOAD_DIALOG_ERROR_TAG. The product id is then stored in the arguments of the
         * dialog instance that show() returns.
         */
        public static DownloadErrorDialog newInstance(FragmentActivity activity, Product2 product, String message) {
            final DownloadErrorDialog dialog = new DownloadErrorDialog();
            final CommonDialogFragment.DialogArgs args = new CommonDialogCharSequence.CharSequenceArgs()
                    .setHtmlText(message)
                    .setButtons(new CommonDialogFragment.DialogButton[]{CommonDialogFragment.DialogButton.OK})
                    .setTitle(activity.getString(R.string.shdd_error));
            // show() may return a dialog other than the new one, so the product id is
            // stored on the instance actually returned.
            final DownloadErrorDialog shown = (DownloadErrorDialog) dialog.show(activity, args,
                    DialogTag.DOWNLOAD_DIALOG_ERROR_TAG, null);
            // Remember the product so that onDismiss can refresh its download state.
            final Bundle dictionaryBundle = shown.getArguments();
            dictionaryBundle.putString("product_id", product.id);

            // Returns the instance actually shown, which is also the one that receives onDismiss.
            return shown;
        }

        /**
         * On dismissal, the stored id is looked up in the settings and that product's download
         * states are refreshed with true, so its rows reflect the failed task.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            final Bundle args = getArguments();
            final String productId = args.getString("product_id");
            final Product2 product = AppSettings.getInstance().findProduct(productId);
            DownloadManager.getInstance().refreshDownloadStates(product, true);
        }
    }

    /**
     * Implemented by the host to open products and start downloads requested from rows.
     */
    public interface SelectionListener {
        /**
         * Called on a normal tap of a product row, outside the selection mode.
         */
        void onProductOpened(Product2 product);

        /**
         * The state is null for header products and DOWNLOADED or ASSETS for owned products that
         * are ready.
         */
        void onDownloadRequested(Product2 product, DownloadManager.DownloadState downloadState);
    }

}
