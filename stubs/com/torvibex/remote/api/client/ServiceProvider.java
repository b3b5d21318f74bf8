// Stand-in for the partner-app API client library: a partner app, handed words as shared text.
package com.torvibex.remote.api.client;

import android.content.Context;
import android.content.Intent;

public class ServiceProvider {

    private final Context context;
    private final String packageName;

    ServiceProvider(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void send(String text) throws Exception {
        context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(packageName).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
