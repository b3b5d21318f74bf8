package com.torvibex.tcplugins_ntfs_ro.trial.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import d.i.e.d_2;

import licensing.common.api.items.TrialItem;

public class TrialReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent mainIntent) {

		TrialItem item = TrialNotificationService.getTrialItem(mainIntent);
		// Only intents that carry a trial item lead to service work; anything else is dropped
		// without scheduling.
		if (item != null) {
			// A new intent aimed at the service is filled from the item, rather than forwarding
			// the received intent.
			Intent i = new Intent(context, TrialNotificationService.class);
			int itemType = item.type;
			TrialNotificationService.buildTrialIntent(i, itemType, item);
			// Queue the trial item as work for the notification service
			d_2.a(context, TrialNotificationService.class, 1001, i);
		}
		else {
			// The message is built but not written anywhere
			String message = "--- null item received with intent: " + mainIntent;
		}
	}
}
