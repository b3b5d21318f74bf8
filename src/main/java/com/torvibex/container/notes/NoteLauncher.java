package com.torvibex.container.notes;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.torvibex.container.layout.DeviceUtils;
import com.torvibex.container.layout.DictionaryUtils;
import com.evrivo.core.DictionaryManager2;
import com.evrivo.core.WordItem;
import com.evrivo.translation.HtmlBuilder;

public class NoteLauncher {

    /**
     * The blob holds the article bytes for the word from the default dictionary.
     */
    private byte[] buildBlob(WordItem wordItem, DictionaryManager2 d) {
        HtmlBuilder.LinkModel.ListLink linkModel = new HtmlBuilder.LinkModel.ListLink(wordItem);
        return DictionaryUtils.readArticleBytesFor(d.getDefaultDictionary(), linkModel);
    }

    public void openNote(FragmentActivity activity, WordItem wordItem, DictionaryManager2 d) {
        // The activity is chosen by the tablet flag, so DeviceUtils.init must have run. The extra
        // keys below must match those read in NoteActivity and its subclasses.
        Intent intent = new Intent(activity, DeviceUtils.isTablet() ? NoteActivityTablet.class : NoteActivityPhone.class);
        intent.putExtra("notes_gid", wordItem.getGlobalIndex());
        intent.putExtra("notes_lid", wordItem.getListId());
        intent.putExtra("notes_blob", buildBlob(wordItem, d));
        intent.putExtra("word", wordItem.getWord());
        activity.startActivity(intent);
    }
}
