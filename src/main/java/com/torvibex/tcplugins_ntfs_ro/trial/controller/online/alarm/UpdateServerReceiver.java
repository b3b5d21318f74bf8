/*
 * Keeps a periodic online check running: an inexact repeating alarm every three hours sends a
 * broadcast to this receiver, which then either reschedules or queues UpdateServerService work.
 * checkUpdate is the shared entry point. On a boot broadcast, or when OnlineCheck reports checks
 * disabled, it only turns the receiver and the alarm on or off; otherwise it enqueues the job. The
 * static scheduler is the OnlineCheck.Scheduler hook, and its requestCheck goes through the same
 * path without forcing.
 */
package com.torvibex.tcplugins_ntfs_ro.trial.controller.online.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.JobIntentService;

import app.licensing.trial.controller.OnlineCheck;

public class UpdateServerReceiver extends BroadcastReceiver
{
    static final class AlarmScheduler implements OnlineCheck.Scheduler
    {
        @Override
        public void requestCheck( Context context )
        {
            checkUpdate( context, false );
        }

        public void setAlarmEnabled( Context context, boolean enabled )
        {
            // First trigger is three hours after now on the elapsed-realtime clock: 3*60*60*1000 =
            // 10,800,000 ms, which is also the repeat interval.
            long    x = SystemClock.elapsedRealtime() + ( 3 * 60 * 60 * 1000 );
            ComponentName   receiverSettings = new ComponentName( context, UpdateServerReceiver.class );

            // A disabled receiver component gets no broadcasts at all, boot included;
            // DONT_KILL_APP keeps the process running through the change.
            context.getPackageManager().setComponentEnabledSetting(
                                                                    receiverSettings,
                                                                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                                                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                                                    PackageManager.DONT_KILL_APP );

            AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

            Intent intent = new Intent( context, UpdateServerReceiver.class );
            // The fixed request code 0x1599 and the same explicit intent make enabling and
            // cancelling address one PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one
            // instead of creating a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast( context,
                                                                        0x1599,
                                                                        intent,
                                                                        PendingIntent.FLAG_UPDATE_CURRENT );

            if( enabled )
            {
                // ELAPSED_REALTIME does not wake the device, so an alarm due during sleep is
                // delivered at the next wake.
                am.setInexactRepeating( AlarmManager.ELAPSED_REALTIME,
                                        x,
                                        ( 3 * 60 * 60 * 1000 ),
                                        pendingIntent );
            }
            else
            {
                am.cancel( pendingIntent );
            }
        }
    }

    public static OnlineCheck.Scheduler scheduler = new AlarmScheduler();

    public UpdateServerReceiver() {}

    public static void checkUpdate( Context context, boolean forceReschedule )
    {
        boolean enabled = OnlineCheck.isEnabled( context );

        // A forced call always only resets the alarm, even while checks are enabled; only an
        // unforced call with checks on reaches the enqueue below.
        if( forceReschedule || !enabled )
        {
            ( (AlarmScheduler) scheduler ).setAlarmEnabled( context, enabled );

        }
        else
        {
            // Job id 1002 places every check in one JobIntentService queue for
            // UpdateServerService.
            JobIntentService.enqueueWork( context, UpdateServerService.class, 1002, new Intent( context, UpdateServerService.class ) );

        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Alarms are cleared on reboot, so a boot broadcast forces rescheduling; any other action,
        // such as the alarm itself, runs the check.
        checkUpdate( context, Intent.ACTION_BOOT_COMPLETED.equals( intent.getAction() ) );
    }
}
