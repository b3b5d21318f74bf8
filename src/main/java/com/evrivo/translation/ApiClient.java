/*
 * Fragment that looks for a provider whose package reports itself licensed, then forwards messages
 * to it. onCreate starts the search. Providers from ServiceProviderManager whose package names are
 * in the given list, and whose packages declare a service ending in "DrmInformerService", are
 * queued. bindNextProvider then asks each in turn through a DrmInformerConnection, moving on when
 * the result is null or not licensed. The first licensed provider is stored in service, which
 * sendMessage uses until a send throws, and paused stops the chain once the fragment is destroyed.
 */
package com.evrivo.translation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.torvibex.remote.api.client.ServiceProvider;
import com.torvibex.remote.api.client.ServiceProviderManager;
import com.evrivo.branding.BrandSpecs;
import com.evrivo.migration.DrmInformerConnection;
import com.evrivo.migration.DrmResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ApiClient extends android.support.v4.app.Fragment {
    /**
     * Set from a connection's result callback and read by sendMessage; null until a licensed
     * provider is found or after a failed send.
     */
    private volatile ServiceProvider service;
    private DrmInformerConnection connection;
    private volatile boolean paused;

    /**
     * Results follow the order of the packages argument, then the manager's provider order. A
     * provider is added once for each matching name, and null is returned when the manager cannot
     * be created.
     */
    private static List<ServiceProvider>  findPackagesByName(Context context, String... packages) {
        ServiceProviderManager manager = null;
        try {
            manager = new ServiceProviderManager(context);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        List<ServiceProvider> list = new ArrayList<ServiceProvider>();
        for (String packageName : packages)
             for (ServiceProvider info : manager.getProviders())
                 if (TextUtils.equals(packageName, info.getPackageName()))
                     list.add(info);
        return Collections.unmodifiableList(list);
    }

    private void queueServiceProviders(List<ServiceProvider> providers) {
        // One queue is shared by the callbacks of successive connections; each poll removes the
        // provider about to be tried.
        Queue<ServiceProvider> providersQueue = new LinkedBlockingQueue<ServiceProvider>();
        final PackageManager packageManager = getActivity().getPackageManager();
        for (ServiceProvider provider : providers) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(provider.getPackageName(),
                        PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException ignored) {
                // A package that cannot be found is left out of the queue.
                continue;
            }
            ServiceInfo[] services = packageInfo.services;
            if (services != null && services.length != 0)
                for (ServiceInfo service : services)
                    if (service.name.endsWith("DrmInformerService")) {
                        providersQueue.add(provider);
                        // One matching service is enough, and break keeps the provider from being
                        // queued twice.
                        break;
                    }
        }
        bindNextProvider(providersQueue);
    }

    /**
     * Recursive through the listener: each result that is not licensed calls back here with the
     * same queue. The chain stops when the queue is empty, a licensed provider is found, or paused
     * is set. The connection field is replaced each time; by then the earlier connection has
     * already unbound in its deliver.
     */
    private synchronized void bindNextProvider(final Queue<ServiceProvider> queue) {
        if (paused || queue.isEmpty())
            return;
        final ServiceProvider provider = queue.poll();
        connection = new DrmInformerConnection(getActivity(), provider.getPackageName());
        connection.connect(new DrmInformerConnection.ResultListener() {
            @Override
            public void onResult(DrmResult result) {
                if (result == null || !result.licensed)
                    bindNextProvider(queue);
                else
                    ApiClient.this.service = provider;
            }
        });
    }

    private void bindProviders() {
        queueServiceProviders(findPackagesByName(getActivity(),
                BrandSpecs.getInstance().getEmptyArray()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting paused before disconnect keeps a callback that is already running from starting
        // the next provider.
        paused = true;
        if (connection!=null)
            connection.disconnect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // paused is false by default, so the first bindNextProvider call is not blocked before the
        // line below runs.
        bindProviders();
        paused = false;
    }

    /**
     * Returns false when no provider is set or the send throws. A failed send clears service, so
     * later calls return false at once without retrying.
     */
    public synchronized boolean sendMessage(String key, String value) {
        boolean result = false;
        if (service == null)
            return result;
        try {
            service.send(value);
            result = true;
        } catch (Exception e) {
            service = null;
        }
        return result;
    }

}
