/*
 * Entry for folder rows, whose type is always Folder.
 */
package com.evrivo.core.db;

public class FolderEntry extends Entry {
	public FolderEntry(String key, String language, long time) {
		super(key, language, time);
	}
	@Override
	public EntryType getType() {
		return EntryType.Folder;
	}
}
