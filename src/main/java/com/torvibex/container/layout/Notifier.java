/*
 * Shows the text briefly as a short toast over the given context.
 */
package com.torvibex.container.layout;

import android.content.Context;
import android.widget.Toast;

public class Notifier {

    public static void show(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
