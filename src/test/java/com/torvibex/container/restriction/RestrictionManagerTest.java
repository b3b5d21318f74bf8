/*
 * Loads a three-product catalogue (two dictionaries and a pack restricted to them) and checks how
 * the catalogue list, RestrictionManager and the bought-or-downloaded filter treat the pack while
 * nothing is bought. The catalogue is written with single quotes and becomes JSON by replacing
 * them with double quotes before AppSettings.update. The @After method clears the AppSettings
 * singleton by reflection and clears the chosen languages, so later tests load the shipped
 * catalogue again. Files written for the filter check are deleted, and the filter is set back to
 * ALL, at the end of the test itself.
 */
package com.torvibex.container.restriction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.torvibex.container.CatalogoActivity;
import com.torvibex.container.DownloadManager;
import com.torvibex.container.StorageVolumes;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.container.catalog.CatalogFilter;
import com.torvibex.container.catalog.LanguageSelector;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** A catalogue with a pack of two dictionaries: the pack's group in the lists, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class RestrictionManagerTest {
    /**
     * The pack has only a name and no from_lang or to_lang. Each restriction names the pack under
     * product and its two members under products; the primary one carries min 1 and max 2, the
     * secondary one min 0.
     */
    private static final String CATALOGUE = "{'products': ["
            + "{'id': 'ende', 'from_lang': 'en', 'to_lang': 'de', 'items': {'dict': {'prc_id': 'ENDE', 'short_url': 'ende.sdc', 'size': 1}}},"
            + "{'id': 'enfr', 'from_lang': 'en', 'to_lang': 'fr', 'items': {'dict': {'prc_id': 'ENFR', 'short_url': 'enfr.sdc', 'size': 1}}},"
            + "{'id': 'pack', 'name': 'Both dictionaries', 'items': {'dict': {'prc_id': 'PACK', 'short_url': 'pack.sdc', 'size': 1}}}],"
            + "'restrictions': {'primary': [{'product': 'pack', 'products': ['ende', 'enfr'], 'min': 1, 'max': 2}],"
            + "'secondary': [{'product': 'pack', 'products': ['ende', 'enfr'], 'min': 0}]}}";

    @After
    public void shippedCatalogue() throws Exception {
        // Reflection sets the private static field "instance" to null, so this depends on that
        // field keeping its name.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LanguageSelector.getInstance().clearLanguages();
    }

    @Test
    public void aPackShowsThroughItsMembersAndItsRuleStaysUnmetWhileNothingIsBought() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.newProcess();
        // Every single quote becomes a double quote, so no name or value in the string may contain
        // a quote of its own.
        AppSettings.update(app, CATALOGUE.replace('\'', '"'));
        AppSettings catalogue = AppSettings.getInstance();
        Product2 ende = catalogue.findProduct("ende");
        Product2 pack = catalogue.findProduct("pack");

        CatalogoActivity activity = Robolectric.buildActivity(CatalogoActivity.class, new Intent(app, CatalogoActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The pack shows as a row of its own next to its two members: three rows.
        assertEquals(3, list.getCount());
        assertTrue(pack.hasRestriction());
        // Only the pack carries a restriction; its members do not.
        assertFalse(ende.hasRestriction());

        RestrictionManager rules = catalogue.getRestrictions();
        // the pack is not bought: its rules restrict nothing and stay unmet
        assertFalse(rules.isRestricted(ende));
        assertTrue(rules.rulesFor(ende).isEmpty());
        // All three products remain available, none removed by a rule.
        assertEquals(3, rules.getAvailableProducts().size());
        assertTrue(rules.hasUnmetRule());
        // The pack is the only product listed with an unmet rule.
        assertEquals(Arrays.asList(pack), rules.getUnmetProducts());
        // "my dictionaries" leave restricted products out, downloaded or not
        for (Product2 product : new Product2[]{ende, pack}) {
            // For each product, one byte is written at the internal-volume path of its dict item,
            // enough for ende to count as downloaded in the filter below.
            File base = DownloadManager.getDictFile(product.getItem(false), StorageVolumes.internalVolume);
            base.getParentFile().mkdirs();
            Files.write(base.toPath(), new byte[1]);
        }
        // Cached file lookups are cleared so the filter sees the files just written.
        DownloadManager.clearResolvedFiles();
        CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.BOUGHT_OR_HAS_ANY_DOWNLOADED_COMPONENTS);
        // Both products have a file, yet only ende is listed: the pack is left out.
        assertEquals(Arrays.asList(ende), CatalogFilter.getInstance().getFilteredEntries());
        // The filter and the files are not reset by the @After method, so they are put back here.
        CatalogFilter.getInstance().setFilter(CatalogFilter.CatalogFilterType.ALL);
        DownloadManager.getDictFile(ende.getItem(false), StorageVolumes.internalVolume).delete();
        DownloadManager.getDictFile(pack.getItem(false), StorageVolumes.internalVolume).delete();
    }
}
