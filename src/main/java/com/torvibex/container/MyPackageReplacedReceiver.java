/*
 * Creates a brand-specific receiver on each broadcast and forwards the context and intent to it
 * unchanged.
 */
package com.torvibex.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrivo.branding.BrandSpecs;

public class MyPackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BrandSpecs.getInstance().createIntentReceiver().onReceive(context, intent);
    }
}
