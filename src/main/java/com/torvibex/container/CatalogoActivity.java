package com.torvibex.container;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.ChildDrawerActivity;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.navigation.ProductType;

/**
 * The catalogue (or, in MANAGE mode, the user's dictionaries) in the navigation drawer.
 */
public class CatalogoActivity extends ChildDrawerActivity {
    private CatalogoFragment fragment;

    public static Intent createIntent(Activity activity) {
        return new Intent(activity, CatalogoActivity.class);
    }

    @Override
    public ActivityKind getActivityKind() {
        return ActivityKind.CONTAINER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View drawerLayout = getLayoutInflater().inflate(R.layout.mdrawer_layout, null);
        setContentView(drawerLayout);
        fragment = (CatalogoFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = new CatalogoFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commitNow();
        }
        fragment.setSelectionListener(new CatalogoFragment.SelectionListener() {
            @Override
            public void onProductOpened(Product2 product) {
                startActivity(new Intent(CatalogoActivity.this, ProductActivity.class)
                        .putExtra("product_id", product.id)
                        .putExtra("as_child", true));
            }

            @Override
            public void onDownloadRequested(Product2 product, DownloadManager.DownloadState downloadState) {
                if (downloadState == null) {
                    onProductOpened(product);
                } else if (downloadState.isAnyOf(DownloadManager.DownloadState.ASSETS, DownloadManager.DownloadState.DOWNLOADED)) {
                    ProductActions.open(CatalogoActivity.this, product, downloadState);
                }
            }
        });
        setupDrawer(drawerLayout);
        if (savedInstanceState == null) {
            // the start-up check of the store's licences; the list then shows what it left
            new SerialCheckController(new Utils.ResultCallback<Void, Void>() {
                @Override
                public Void onResult(Void result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                fragment.refreshView();
                            }
                        }
                    });
                    return null;
                }
            }).start(this);
        }
    }

    @Override
    public ProductType getCurrentSection() {
        return fragment != null && fragment.mode == CatalogoFragment.Mode.MANAGE
                ? ProductType.MY_DICTIONARIES_MANAGE : ProductType.FIND_DICTIONARY_STATE;
    }

    /** Moves the list to the product, when there is one. */
    public void showProduct(Product2 product) {
        if (product != null && fragment != null && fragment.adapter != null) {
            fragment.selectProduct(product, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.handleActivityResult(requestCode, resultCode, data);
    }
}
