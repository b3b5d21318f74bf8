/*
 * Drives the download and purchase panel of a product screen. The constructor hides the panel and
 * each control. showState, bind and showPriceButton then reveal controls according to the
 * product's download state, license and feature flags. Each reveal also shows the enclosing panel,
 * and for buy-container buttons the container too. bind checks the pause button's visibility after
 * binding the base button, so a download already shown in progress suppresses the buy buttons.
 * BuyPanel is a single click listener for its five buttons and sends each click, by view id, to
 * the product, activity and callback last given to setTarget.
 */
package com.torvibex.container.widget;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.GameDialogs;
import com.torvibex.container.LicenseType;
import com.torvibex.container.ProductActions;
import com.torvibex.container.ProductRegistry;
import com.torvibex.container.PurchaseLauncher;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.FeatureFlags;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.dialogs.DialogFactory;
import com.torvibex.container.layout.ListFormatter;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.analytics.CommerceAction;
import com.evrivo.analytics.ProductInfo;
import com.evrivo.branding.BrandSpecs;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

import shdd.android.components.httpdownloader.DownloadTask;

public class ProductPanel {
    public final View view;
    private final TextView statusLeft;
    private final TextView statusRight;
    private final Button pauseButton;
    private final ProgressBar progressBar;
    public final TextView stateText;
    public final BuyPanel buyPanel;

    public ProductPanel(View view) {
        this.view = view;
        // Everything starts hidden; the panel reappears only when setVisibilityWithParent shows
        // one of its controls.
        view.setVisibility(View.GONE);
        buyPanel = new BuyPanel(view.findViewById(R.id.buy_container));
        pauseButton = view.findViewById(R.id.pause);
        pauseButton.setVisibility(View.GONE);
        stateText = view.findViewById(R.id.state);
        // The state text may be absent from the layout, so only it is null-checked; the other
        // lookups are used directly.
        if (stateText != null) stateText.setVisibility(View.GONE);
        statusLeft = view.findViewById(R.id.status_left);
        statusLeft.setVisibility(View.GONE);
        statusRight = view.findViewById(R.id.status_right);
        statusRight.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public void showState(Activity activity, Product2 product) {
        // State is taken for the product's getItem(true) item; showPriceButton instead asks the
        // given DownloadButton.
        DownloadState downloadState = DownloadManager.getInstance().getDownloadState(product, product.getItem(true));
        switch(downloadState) {
            case ASSETS:
            case DOWNLOADED:
                // ASSETS and DOWNLOADED share one branch; the demo button's content description
                // records which state it was shown for.
                if (FeatureFlags.hasDemoButton(product)) {
                    buyPanel.setVisibilityWithOwner(buyPanel.demoButton, View.VISIBLE);
                    buyPanel.demoButton.setContentDescription("DOWNLOADED");
                }
                break;
            case MISSED:
                if (FeatureFlags.hasDemoButton(product)) {
                    buyPanel.setVisibilityWithOwner(buyPanel.demoButton, View.VISIBLE);
                    buyPanel.demoButton.setContentDescription("MISSED");
                }
                break;
            case DOWNLOADING:
                DownloadTask stateDetails = DownloadManager.getInstance().getTask(product.getItem(true));
                // A positive request size is needed both for the percentage and to avoid dividing
                // by zero; an unknown size falls back to the brand's downloading text and an
                // indeterminate bar.
                if (stateDetails != null && stateDetails.request.size > 0) {
                    statusLeft.setText(activity.getString(
                            R.string.download_size_of,
                            ListFormatter.formatSize(stateDetails.downloadedBytes),
                            ListFormatter.formatSize(stateDetails.request.size)));
                    // Example: 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25, shown as
                    // "25%"; the cast truncates, so 99.9 becomes 99.
                    int percent = (int) ((double) stateDetails.downloadedBytes / stateDetails.request.size * 100.0);
                    statusRight.setText(String.format(Locale.US, "%d%%", percent));
                    setVisibilityWithParent(statusRight, View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(percent);
                } else {
                    statusLeft.setText(BrandSpecs.getInstance().getDownloadingText());
                    progressBar.setIndeterminate(true);
                }
                setVisibilityWithParent(statusLeft, View.VISIBLE);
                setVisibilityWithParent(progressBar, View.VISIBLE);
                // While downloading, the pause button is shown and the buy and enter-code buttons
                // are hidden; hiding does not touch the buy container.
                setVisibilityWithParent(pauseButton, View.VISIBLE);
                setVisibilityWithParent(buyPanel.buyButton, View.GONE);
                setVisibilityWithParent(buyPanel.enterCodeButton, View.GONE);
                break;
            // Any state other than the four handled throws, so showState must only be reached for
            // those states.
            default: throw new IllegalArgumentException();
        }
    }

    public void setVisibilityWithParent(View view, int visibility) {
        view.setVisibility(visibility);
        // Only VISIBLE propagates upward; hiding a control never hides the panel.
        if (visibility == View.VISIBLE) this.view.setVisibility(visibility);
    }

    public void showPriceButton(Product2 product, DownloadButtons button) {
        // Only ASSETS and DOWNLOADED change the panel, showing the launch button with the brand's
        // label; other states leave it untouched.
        DownloadState buttonState = button.button.getState(product);
        switch (buttonState) {
            case ASSETS:
            case DOWNLOADED:
                buyPanel.appButton.setText(BrandSpecs.getInstance().getLaunchLabelRes(product));
                buyPanel.setVisibilityWithOwner(buyPanel.appButton, View.VISIBLE);
                break;
            default: break;
        }
    }

    public void bind(DownloadButtons baseButton, DownloadButtons[] extrasButtons,
                     ActionBarActivity activity, Product2 product, Runnable callback)
    {
        // For app-license-covered products, "free" means the app license is not locked; otherwise
        // it means the product is purchased.
        boolean isFree;
        if (product.isCoveredByAppLicense()) {
            isFree = !AppSettings.getInstance().getAppLicense().isLocked();
        } else {
            isFree = product.isPurchased();
        }
        boolean hasExtras = product.hasExtras();
        LicenseType.Discount discount = product.getDiscount();
        buyPanel.setTarget(activity, product, callback);
        // The listener is replaced on every bind and captures this call's product and callback;
        // the callback runs only when cancelDownloads returns false.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductActions.beforeAction();
                if (!DownloadManager.getInstance().cancelDownloads(product, new CatalogItem[]{product.getItem(true)})) {
                    callback.run();
                }
            }
        });
        baseButton.button.bind(this, activity, product, callback);
        // Buy controls are skipped for free products and whenever the pause button is already
        // visible, for example after showState ran for a download in progress.
        if (isFree || pauseButton.getVisibility() == View.VISIBLE) {
//             should show no buy buttons
        } else {
            if (FeatureFlags.hasEnterCodeButton(product)) {
                buyPanel.setVisibilityWithOwner(buyPanel.enterCodeButton, View.VISIBLE);
            }
            if (FeatureFlags.hasBuyButton(product)) {
                // With a discount, the buy label comes from formatPrice(discount, 11) and the
                // container is stacked vertically; without one, the brand's price label is laid
                // out horizontally.
                if (discount.percent > 0)
                {
                    buyPanel.buyButton.setText(ListFormatter.formatPrice(discount, 11));
                    buyPanel.setOrientation(LinearLayout.VERTICAL);
                }
                else
                {
                    buyPanel.buyButton.setText(BrandSpecs.getInstance().createPriceLabel(activity, discount));
                    buyPanel.setOrientation(LinearLayout.HORIZONTAL);
                }

                buyPanel.setVisibilityWithOwner(buyPanel.buyButton, View.VISIBLE);
            }
        }

        for (DownloadButtons extrasButton : extrasButtons) {
            // Extras buttons are bound only for free products or products with extras; otherwise
            // they are left as they were.
            if (isFree || hasExtras) extrasButton.button.bind(this, activity, product, callback);
        }
    }



    /**
     * An inner class, so setVisibilityWithOwner can also reveal the outer panel through
     * setVisibilityWithParent.
     */
    public class BuyPanel implements View.OnClickListener {
        final View view;
        final Button enterCodeButton;
        public final Button buyButton;
        public final Button appButton;
        final Button demoButton;
        public final Button restoreButton;
        private Product2 product;
        /**
         * Both references start empty, and clicks do nothing until setTarget supplies an activity;
         * weak references do not keep the activity or callback reachable.
         */
        private WeakReference<ActionBarActivity> activityRef = new WeakReference<>(null);
        private WeakReference<Runnable> runnableRef = new WeakReference<>(null);

        BuyPanel(View view) {
            this.view = view;
            view.setVisibility(View.GONE);
            enterCodeButton = view.findViewById(R.id.enter_code);
            buyButton = view.findViewById(R.id.buy);
            appButton = view.findViewById(R.id.app);
            demoButton = view.findViewById(R.id.demo);
            restoreButton = view.findViewById(R.id.restore);
            // All five buttons start hidden and share this listener; onClick tells them apart by
            // view id.
            for (Button button : Arrays.asList(enterCodeButton, buyButton, appButton, demoButton, restoreButton)) {
                button.setVisibility(View.GONE);
                button.setOnClickListener(this);
            }
        }

        private void enterCode(ActionBarActivity activity) {
            ProductActions.beforeAction();
            GameDialogs.showEnterCode(activity);
        }

        private void buy(ActionBarActivity activity, Product2 product) {
            ProductActions.beforeAction();
            // Downloads of the product's main item are cancelled before buying. The brand's
            // handleBuy gets the first chance; when it returns false, a bundle part buys its
            // bundle's main product instead of itself.
            DownloadManager.getInstance().cancelDownloads(product, new CatalogItem[]{product.getItem(true)});
            if (!BrandSpecs.getInstance().handleBuy(product, activity))
            {
                PurchaseLauncher.startBuy(activity, product.isBundlePart() ? product.getBundle().getMainProduct() : product);
            }
        }

        private void restore(ActionBarActivity activity, final Runnable runnable) {
            Utils.restorePurchases(activity, false, new ProductRegistry.RestoreListener() {
                @Override
                public void onRestored() {
                    // The callback runs only once the restore listener reports completion.
                    runnable.run();
                }
            });
        }

        private void openDemo(final ActionBarActivity activity, final Product2 product, final Runnable runnable) {
            // The demo event is tracked before the state is checked, so it is recorded even when
            // nothing opens.
            LaunchApplication.getInstance().getDictionaryEngine().trackCommerce(new ProductInfo(product), CommerceAction.DEMO);
            DownloadState state = DownloadManager.getInstance().getDownloadState(product, product.getItem(true));
            if (state == DownloadState.ASSETS || state == DownloadState.DOWNLOADED) {
                ProductActions.open(activity, product, state);
            } else if (state == DownloadState.MISSED) {
                DialogFactory.showRunnableOnlyDialog(activity, activity.getString(R.string.need_download_base_before_continue), new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.downloadAllForProduct(activity, product);
                    }
                });
            } else {
                runnable.run();
            }
        }

        private void openApp(ActionBarActivity activity, Product2 product, Runnable runnable) {

            // Checks the state of getItem(false), whereas the demo and pause paths use
            // getItem(true).
            DownloadState state = DownloadManager.getInstance().getDownloadState(product, product.getItem(false));
            if (state == DownloadState.ASSETS || state == DownloadState.DOWNLOADED) {
                ProductActions.open(activity, product, state);
            } else {
                runnable.run();
            }
        }

        public void setOrientation(int orientation)
        {
            // The cast requires buy_container to be a LinearLayout; any other view type throws
            // ClassCastException here.
            LinearLayout linearLayout = (LinearLayout)view;
            linearLayout.setOrientation(orientation);
        }

        public void setVisibilityWithOwner(View button, int visibility) {
            setVisibilityWithParent(button, visibility);
            // Showing a button reveals both the outer panel and this container; hiding one leaves
            // both as they are.
            if (visibility == View.VISIBLE) view.setVisibility(visibility);
        }

        void setTarget(ActionBarActivity activity, Product2 product, Runnable callback) {
            // Replaces any earlier target; bind calls this each time, so clicks always act on the
            // product most recently bound.
            this.activityRef = new WeakReference<>(activity);
            this.product = product;
            this.runnableRef = new WeakReference<>(callback);
        }

        @Override
        public void onClick(View v) {
            ActionBarActivity activity = activityRef.get();
            Runnable runnable = runnableRef.get();
            // Clicks are ignored before setTarget or after the activity has been collected; the
            // callback is not checked and may be null.
            if (activity == null || product == null) return;
            switch (v.getId()) {
                case R.id.enter_code: enterCode(activity); break;
                case R.id.buy: buy(activity, product); break;
                case R.id.app: openApp(activity, product, runnable); break;
                case R.id.demo: openDemo(activity, product, runnable); break;
                case R.id.restore: restore(activity, runnable); break;
                // Clicks from any other view id are ignored.
                default: break;
            }
        }
    }
}
