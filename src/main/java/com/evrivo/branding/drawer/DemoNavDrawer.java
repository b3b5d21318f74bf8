package com.evrivo.branding.drawer;

import static com.torvibex.container.DownloadManager.DownloadState.*;
import static com.torvibex.container.navigation.ProductType.*;

import android.util.Log;
import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.DownloadManager.DownloadState;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.NavDrawerController;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * drawer controller for demo mode
 */
public class DemoNavDrawer extends NavDrawerController {

    public DemoNavDrawer(NavDrawerActivity activity, View drawerView) {
        super(activity, drawerView);
    }

    /**
     * A single news item, placed after the study items.
     */
    private Collection<? extends DrawerItem> buildNewsItems() {

        return Collections.singletonList(new DrawerItem(INFO_NEWS,
                R.drawable.drawer_news_icon, activity.getString(R.string.news_title)));
    }

    /**
     * obtain help items ("how to use") for the current or the first product
     */
    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        DrawerItem info = new DrawerItem(INFO);

        // with a current product -> its items,
        // otherwise -> switch the first product to demo mode and use its demo base
        try {
            // With a current product its own help items are used. Otherwise the first product is
            // switched to demo mode as a side effect.
            if (LaunchApplication.getCurrentProduct() != null) {
                final DemoHelper helper = new DemoHelper(LaunchApplication.getCurrentProduct());
                helper.addHelpItems(info);
            } else {
                List<Product2> products = AppSettings.getInstance().getProducts();
                // An empty product list throws here. The exception is caught below, so the info
                // item keeps only acknowledgements and rate.
                new DemoHelper(products.get(0)).activateDemo().addHowToUse(info);
            }
        } catch (Exception e) {
            // ignore errors and add the usual info items
        }
        // These children are added even after a failure. Children added before the failure remain
        // ahead of them.
        info.addChild(new DrawerItem(INFO_ACKNOWLEDGEMENTS, null, ResourceHelper.getStringByKey("drawer_acknowledgements")));
        info.addChild(new DrawerItem(INFO_RATE_APP));
        return Collections.singletonList(info);
    }

    @Override
    protected ArrayList<DrawerItem> buildAllItems() {
        // Fixed order of the demo drawer, with news placed after study items and before settings.
        ArrayList<DrawerItem> all = new ArrayList();
        all.addAll(buildMyDictionaries());
        all.addAll(buildFavoritesItems());
        all.addAll(buildHistoryItems());
        all.addAll(buildFindItems());
        all.addAll(buildLoginItems());
        all.addAll(buildInfoItems());
        all.addAll(buildStudyItems());
        all.addAll(buildNewsItems());
        all.addAll(buildSettingsItems());
        return all;
    }

    /**
     * returns the Quiz item when lists are available, otherwise no items
     */
    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        final Product2 product = LaunchApplication.getCurrentProduct();
        // This may open a session; without a base on the device it has no dictionary, so no lists.
        // The current product is not null-checked, so a missing product throws at isSampleOnly.
        final Dictionary current = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
        final List<Integer> listIds = current == null ? Collections.<Integer>emptyList() : current.getDictManager().getDictionaryIndexes();
        // 1. for sampleTypes - add "Quiz" item if base(sample) is available
        if (product.isSampleOnly()) {
            final DownloadManager manager = DownloadManager.getInstance();
            final DownloadState state = manager.getDownloadState(product, product.getBase(false));
            if((state == ASSETS || (state == DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) && !listIds.isEmpty()) {
                return Collections.singletonList(new DrawerItem(GAMES_DOAS_QUIZ, R.drawable.drawer_quiz_icon, "Quiz"));
            }
        } else {
            // 2. for non-sampleTypes - add "Quiz" item if any lists exist
            if(!listIds.isEmpty()) {
                return Collections.singletonList(new DrawerItem(GAMES_DOAS_QUIZ, R.drawable.drawer_quiz_icon, "Quiz"));
            }
        }
        // No lists, or an unavailable sample base, gives no study items.
        return emptyItems;
    }

    /**
     * Obtains the info items of a product for demo mode.
     */
    static class DemoHelper {
        private final Product2 product;

        DemoHelper(Product2 product) {
            this.product = product;
        }

        private void addHowToUse(DrawerItem parent) {
            final DownloadManager manager = DownloadManager.getInstance();
            // getBase(true) is the demo base. It must be in assets, otherwise only an error is
            // logged and nothing is added.
            final DownloadState state = manager.getDownloadState(product, product.getBase(true));
            if(state != ASSETS) {
                Log.e("shdd", "Obtain 'How to use' failed. Product(" + product.name + ") has not demo base in assets");
                return;
            }
            addItems(parent, state);
        }

        private void addItems(DrawerItem parent, DownloadState state) {
            for(DrawerItem item : softwareItemsFor(state))
                parent.addChild(item);
        }

        // switch app to demo mode for the product
        DemoHelper activateDemo() {
            final LaunchApplication launchApp = LaunchApplication.getInstance();
            // The product is set in DEMO access mode. Returning this allows chaining into
            // addHowToUse.
            launchApp.setProduct(product, LaunchApplication.AccessMode.DEMO, null);
            return this;
        }

        List<DrawerItem> softwareItemsFor(DownloadState state) {
            List<DrawerItem> software = new ArrayList<DrawerItem>();
            if(state == ASSETS
                    || (state == DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) {
                final Dictionary dic = LaunchApplication.getInstance().getOrCreateSession().getCurrentDictionary();
                final List<Integer> lists = dic.getDictManager().getAdditionalInfoIndexes();
                if(!lists.isEmpty()) {
                    dic.selectList(lists.get(0).intValue());
                    for(int i = 0; i < dic.getCurrentListSize(); ++i) {
                        // Index 0 is labelled with the help string and index 1 with a fixed
                        // "Grammar and Numbers". Later indices use list titles. Every item keeps
                        // its list index.
                        if(i==0) {
                             software.add(new DrawerItem(INFO_SOFTWARE, null, ResourceHelper.getString(R.string.help), i));
                        } else
                        if(i==1) {
                             software.add(new DrawerItem(INFO_SOFTWARE, null, "Grammar and Numbers", i));
                        } else    {
                             software.add(new DrawerItem(INFO_SOFTWARE, null, dic.getHeadword(i), i));
                          }
                    }
                }
            }

            return software;
        }

        /**
         * add menu items {@link #softwareItemsFor(DownloadState)}
         * Obtain "help", "main" from local demo or full dictionaries.
         */
        void addHelpItems(DrawerItem parent) {
            final DownloadManager dmanager = DownloadManager.getInstance();

            final Product2 help = product;
            // The non-demo base is checked first. Only if it is unavailable does the code fall
            // back to the demo base.
            DownloadState state = dmanager.getDownloadState(product, help.getBase(false));
            // 1. Check if the dictionary is already available
            if(state == ASSETS
                    || (state == DOWNLOADED && LaunchApplication.getInstance().isSessionOpen())) {
                addItems(parent, state);
                return;
            }

            // 2. open dictionary in demo mode if closed
            if(!LaunchApplication.getInstance().isSessionOpen())
                activateDemo();

            // When a session was already open, the demo base is still checked but demo mode is not
            // activated.
            addHowToUse(parent);
        }
    }
}
