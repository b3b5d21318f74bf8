// Stand-in for the partner-app API client library: the installed apps that take shared text are the providers.
package com.torvibex.remote.api.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ServiceProviderManager {

    private final Context context;

    public ServiceProviderManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("No context");
        }
        this.context = context.getApplicationContext();
    }

    public Iterable<ServiceProvider> getProviders() {
        Set<String> packages = new LinkedHashSet<String>();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(send, 0)) {
            packages.add(info.activityInfo.packageName);
        }
        List<ServiceProvider> providers = new ArrayList<ServiceProvider>();
        for (String packageName : packages) {
            providers.add(new ServiceProvider(context, packageName));
        }
        return providers;
    }
}
