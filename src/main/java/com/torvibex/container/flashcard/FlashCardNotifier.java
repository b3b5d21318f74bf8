package com.torvibex.container.flashcard;

import android.content.Context;
import android.content.Intent;

/**
 * The broadcast that tells open flashcard screens that the box was saved.
 */
public class FlashCardNotifier {
    public static final String ACTION_BOX_CHANGED = "com.torvibex.container.flashcard.ACTION_BOX_CHANGED";

    static void notifyBoxChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_BOX_CHANGED).setPackage(context.getPackageName()));
    }
}
