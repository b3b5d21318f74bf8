/*
 * Defines the main navigation drawer for a single standalone product. buildAllItems fixes the
 * top-level order: product entry, favorites, history, symbols, extras group, then settings group.
 * createAdapter hands that list to a DrawerAdapter whose rows are restyled after the base adapter
 * builds them. The info, login, serial and study builders return emptyItems. SettingsDrawerSection
 * and its subclass inherit this flow and override single builders, so changes to the order here
 * reach them too.
 */
package com.evrivo.branding.drawer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.NavDrawerActivity;
import com.torvibex.container.NavDrawerMenu;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.Product2;
import com.torvibex.container.layout.ResourceHelper;
import com.torvibex.container.navigation.DrawerAdapter;
import com.torvibex.container.navigation.DrawerItem;
import com.torvibex.container.navigation.ProductType;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.branding.DrawableResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Main section
 */

public class MainDrawerSection extends NavDrawerMenu {

    public MainDrawerSection(NavDrawerActivity activity, View selectedView) {
        super(activity, selectedView);
    }

    @Override
    protected Collection<? extends DrawerItem> buildMyDictionaries() {
        List<DrawerItem> result = new ArrayList<DrawerItem>();
        // The same standalone product supplies the icon, the name and the product attached to the
        // item.
        Product2 product = getStandaloneProduct();
        String defaultPackageName = LaunchApplication.getInstance().getPackageName();
        // The icon is resolved against the application's own package name, and getDisplayName
        // joins name lines with an HTML line break.
        result.add(new DrawerItem(ProductType.MY_DICTIONARIES_PRODUCT, product.getIconResId(LaunchApplication.getAppResources(), defaultPackageName), product.getDisplayName("<br/>", true)).setProduct(product));
        return result;
    }

    @Override
    protected Collection<? extends DrawerItem> buildInfoItems() {
        // Returning emptyItems keeps info entries out of this drawer.
        return emptyItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildWissenswertes() {
        // The symbols drawable is looked up by resource name; the item uses BrandSpecs label 0 and
        // also receives 0 as its last argument.
        Integer resource = ResourceHelper.getDrawableId("drawer_symbols");
        return Arrays.asList(new DrawerItem(ProductType.WISSENSWERTES, resource, BrandSpecs.getInstance().getLabel(0, null), 0));
    }

    @Override
    protected DrawerAdapter createAdapter() {
        // The anonymous subclass lets the base adapter create or recycle each row and then
        // restyles it on every call, so recycled convertViews are styled again.
        return (new DrawerAdapter(this, buildAllItems()) {

            // Sets the row background and the title text colour
            private void applyItemStyle(View row, TextView titleView, int defaultBackgroundResourceId){
                // Each call wraps the resource drawable through DrawableResolver.StateFactory
                // before setting it, and the text colour is read by name every time.
                Drawable background = DrawableResolver.StateFactory.create(ResourceHelper.getDrawable(defaultBackgroundResourceId));
                int itemTextColor = ResourceHelper.getColor("cambridge_text_def_color");

                row.setBackgroundDrawable(background);

                // If a row layout lacks the title view, only the background is applied.
                if (titleView != null)
                    titleView.setTextColor( itemTextColor );
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                // Styling runs after super so it overrides whatever background and colour the base
                // adapter set.
                View row = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

                DrawerItem item = getChildItem(groupPosition, childPosition);

                // The background id is chosen per item by getChildBackgroundId, while every row
                // gets the same named text colour.
                applyItemStyle(row, (TextView) row.findViewById(R.id.drawer_child_item_title), getChildBackgroundId(item));

                return row;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View row = super.getGroupView(groupPosition, isExpanded, convertView, parent);

                DrawerItem item = getGroupItem(groupPosition);

                // Group rows follow the same path using getGroupBackgroundId and the group title
                // view.
                applyItemStyle(row, (TextView) row.findViewById(R.id.drawer_group_item_title), getGroupBackgroundId(item));
                return row;
            }
        });
    }

    @Override
    protected ArrayList<DrawerItem> buildAllItems() {
        // The order of these addAll calls is the top-level order on screen. A builder that returns
        // an empty collection drops its group without moving the others.
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
        items.addAll(buildMyDictionaries());
        items.addAll(buildFavoritesItems());
        items.addAll(buildHistoryItems());
        items.addAll(buildWissenswertes());
        items.addAll(getBottomItems());
        items.addAll(buildSettingsItems());
        return items;
    }

    @Override
    protected Collection<? extends DrawerItem> getBottomItems() {
        // The extras group holds flashcards, news and a symbols entry using label index 1, with 1
        // passed as the item's last argument.
        DrawerItem extras = new DrawerItem(ProductType.EXTRAS);
        extras.addChild(new DrawerItem(ProductType.FLASHCARD, null, null));
        extras.addChild(new DrawerItem(ProductType.INFO_NEWS, null, null));
        extras.addChild(new DrawerItem(ProductType.WISSENSWERTES, null, BrandSpecs.getInstance().getLabel(1, null), 1));
        return Arrays.asList(extras);
    }

    @Override
    protected Collection<? extends DrawerItem> buildSettingsItems() {
        Product2 licensedProduct = getStandaloneProduct();
        // The settings group header uses a fixed drawable and a string looked up by name.
        DrawerItem settings = new DrawerItem(ProductType.SETTINGS_SECTION, R.drawable.drawer_settings, ResourceHelper.getStringByName("drawer_settings_section"));
        // Serial search is added only when enabled, and its title comes from getTitle called with
        // a single null argument.
        if(AppSettings.getInstance().isSerialSearchEnabled()) {
            settings.addChild(new DrawerItem(ProductType.FIND_DICTIONARY_SERIAL, null, ProductType.FIND_DICTIONARY_SERIAL.getTitle(new Object[]{null})));
        }

        // Whether the manage entry appears is decided by canManageDictionary for the standalone
        // product.
        if(canManageDictionary(licensedProduct))
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARY_MANAGE, null, null));

        // Restore is offered only while the standalone product is not purchased.
        if(!licensedProduct.isPurchased()){
            settings.addChild(new DrawerItem(ProductType.MY_DICTIONARIES_RESTORE));
        }

        settings.addChild(new DrawerItem(ProductType.SETTINGS, null, null));
        settings.addChild(new DrawerItem(ProductType.INFO_HELP, null, null));
        // This symbols entry uses label index 2 and passes 2 as the item's last argument.
        settings.addChild(new DrawerItem(ProductType.WISSENSWERTES, null, BrandSpecs.getInstance().getLabel(2, null), 2));
        settings.addChild(new DrawerItem(ProductType.INFO_ADDITIONAL_BRAND_WEB, null, ResourceHelper.getStringByName("privacy_policy")));
        settings.addChild(new DrawerItem(ProductType.INFO_REPORT_PROBLEM, null, ResourceHelper.getString(R.string.report_problem)));
        settings.addChild(new DrawerItem(ProductType.INFO_RATE_APP, null, ResourceHelper.getString(R.string.provide_feedback)));
        return Arrays.asList(settings);
    }

    @Override
    protected Collection<? extends DrawerItem> buildLoginItems() {
        // Login, serial and study builders all return emptyItems, so this drawer shows none of
        // those groups.
        return emptyItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildSerialItems() {
        return emptyItems;
    }

    @Override
    protected Collection<? extends DrawerItem> buildHistoryItems() {
        // History and favorites are single top-level items without children.
        return Arrays.asList(new DrawerItem(ProductType.HISTORY));
    }

    @Override
    protected Collection<? extends DrawerItem> buildFavoritesItems() {
        return Arrays.asList(new DrawerItem(ProductType.FAVORITES));
    }

    @Override
    protected Collection<? extends DrawerItem> buildStudyItems() {
        return emptyItems;
    }

}
