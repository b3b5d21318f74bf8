/*
 * Immutable pair of an access mode and a file path for a product. The path is resolved from the
 * download state of the product's primary item, and open passes both values to LaunchApplication.
 */
package com.torvibex;

import com.torvibex.container.DownloadManager;
import com.torvibex.container.catalog.CatalogItem;
import com.torvibex.container.catalog.Product2;
import com.torvibex.dictionary.LaunchApplication;

public class ResourceRef {

	public final LaunchApplication.AccessMode source;
	public final String path;

	private ResourceRef(LaunchApplication.AccessMode source, String path){
		this.source = source;
		this.path = path;
	}

	public static ResourceRef of(Product2 product){
		return new ResourceRef(LaunchApplication.AccessMode.fromProduct(product), resolvePath(product));
	}

	public static void open(Product2 product, boolean ignoreRate){
		LaunchApplication.getInstance().setProductFromState(product, of(product), ignoreRate);
	}

	private static String resolvePath(Product2 product){
		String path = null;
		CatalogItem ci = product.getPrimaryItem();
		DownloadManager dm = DownloadManager.getInstance();
		// Asset-backed items open by archive name; otherwise the path comes from the downloaded
		// file info, and it is null when there is none.
		if(dm.getDownloadState(product, ci) == DownloadManager.DownloadState.ASSETS){
			path = ci.getArchiveName();  // assets open path will just be the archive
		}
		else{
			DownloadManager.FileResult.FileInfo info = dm.getFileInfo(ci);
			path = info == null ? null : info.path;
		}
		return path;
	}
}
