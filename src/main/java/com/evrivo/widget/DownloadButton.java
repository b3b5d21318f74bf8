/*
 * Shows one catalog component's download state as a button and acts on it. The owner calls reset,
 * then setComponent and optionally setOnAppearCallback, then bind. bind asks DownloadManager for
 * the state of the product and component, sets the text and click action, and shows the button
 * through the panel. It hides the button when there is no component or the state is neither
 * missing nor downloading. A tap either starts a download on a chosen storage volume or cancels
 * it, then runs the caller's callback so it can bind again.
 */
package com.evrivo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ActionBarActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.Utils;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.widget.ProductPanel;

/**
 * The button of one downloadable component of a product (dictionary, pictures, sounds): shown
 * while the component is missing (a tap starts its download) or downloading (a tap cancels it),
 * hidden once it is on the device.
 */
public class DownloadButton extends Button {

    /**
     * Text from the layout, kept so reset and the missing state can put it back after the
     * downloading text replaced it.
     */
    private final CharSequence label;
    private CatalogItem component;
    private Runnable onAppear;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = getText();
    }

    /**
     * Clears the component, callback and click action and hides the button, so a reused button
     * shows nothing stale until it is bound again.
     */
    public void reset() {
        component = null;
        onAppear = null;
        setOnClickListener(null);
        setText(label);
        setVisibility(View.GONE);
    }

    public void setComponent(CatalogItem component) {
        this.component = component;
    }

    public void setOnAppearCallback(Runnable onAppear) {
        this.onAppear = onAppear;
    }

    public DownloadState getState(Product2 product) {
        return DownloadManager.getInstance().getDownloadState(product, component);
    }

    /**
     * Shows the component's state; callback runs after a tap started or cancelled a download.
     */
    public void bind(ProductPanel panel, final ActionBarActivity activity, final Product2 product, final Runnable callback) {
        // Without a component there is no state to ask for, so bind must follow setComponent.
        if (component == null) {
            setVisibility(View.GONE);
            return;
        }
        switch (getState(product)) {
            case MISSED:
                setText(label);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the volume chooser and the space check come first, then the download
                        DownloadManager.ensureDownloaded(activity, component, new Utils.ResultCallback<StorageVolumes.StorageVolume, Void>() {
                            @Override
                            public Void onResult(StorageVolumes.StorageVolume volume) {
                                DownloadManager.getInstance().startDownload(product, component, volume);
                                // Runs only once the download has been started on the volume the
                                // chooser returned.
                                callback.run();
                                return null;
                            }
                        });
                    }
                });
                appear(panel);
                break;
            case DOWNLOADING:
                setText(R.string.downloading);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadManager.getInstance().cancelDownloads(product, component);
                        callback.run();
                    }
                });
                appear(panel);
                break;
            default:
                setVisibility(View.GONE);
                break;
        }
    }

    /**
     * onAppear runs on every bind that shows the button, not only the first time.
     */
    private void appear(ProductPanel panel) {
        panel.setVisibilityWithParent(this, View.VISIBLE);
        if (onAppear != null) {
            onAppear.run();
        }
    }
}
