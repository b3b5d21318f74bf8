/*
 * Wraps a DownloadButton bound to one catalogue item and builds the buttons for a product's
 * picture and sound items. createButtons fills fixed layout slots, one for pictures and four for
 * sounds, and hides the slots left unused. It returns the wrappers with pictures first, then
 * sounds. Each button's appear callback shows the shared container view.
 */
package com.torvibex.container.widget;

import android.view.View;

import com.oup.elt.dicts.bilingual.R;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.widget.DownloadButton;

import java.util.List;

public class DownloadButtons {
	public final DownloadButton button;

	public DownloadButtons(final View view, DownloadButton button, CatalogItem component) {
		this.button = button;
		// reset is called before the new component is set on the button.
		button.reset();
		button.setComponent(component);
		// The container is shown when the button appears; nothing here hides it again.
		button.setOnAppearCallback(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	public static DownloadButtons[] createButtons(Product2 product, final View view) {
//         sound data
		List<CatalogItem> sounds = product.getItems(false, new CatalogItem.ProductType[] {CatalogItem.ProductType.SOUND});
		// Sounds are filtered by the brand but, unlike pictures, not cut to the number of slots.
		sounds = BrandSpecs.getInstance().filterComponents(sounds);
		int[] soundResIds = new int[] {R.id.sound1, R.id.sound2, R.id.sound3, R.id.sound4};
//         pict data
		List<CatalogItem> picts = product.getItems(false, new CatalogItem.ProductType[] {CatalogItem.ProductType.PICT});
		int[] pictResIds = new int[] {R.id.pict1};
		// Pictures are cut to the one available slot, so with three pictures only the first is
		// kept.
		if (picts.size() > pictResIds.length) picts = picts.subList(0, pictResIds.length);
//         buttons
		DownloadButtons[] buttons = new DownloadButtons[picts.size() + sounds.size()];
		for (int i = 0; i < picts.size(); ++i) {
			buttons[i] = new DownloadButtons(view, (DownloadButton) view.findViewById(pictResIds[i]), picts.get(i));
		}
		// Hides the picture slots without an item; with no pictures, pict1 is hidden.
		for (int i = picts.size(); i < pictResIds.length; ++i) view.findViewById(pictResIds[i]).setVisibility(View.GONE);
		for (int i = 0; i < sounds.size(); ++i) {
			buttons[i + picts.size()] = new DownloadButtons(view,
														   (DownloadButton) view.findViewById(soundResIds[i]), sounds.get(i));
		}
		// With two sounds, sound3 and sound4 are hidden.
		for (int i = sounds.size(); i < soundResIds.length; ++i) view.findViewById(soundResIds[i]).setVisibility(View.GONE);
		return buttons;
 }
}
