/*
 * Handles an expired trial item delivered by intent. It reads the TrialItem from the intent's
 * bundle extra and stops if the PurchaseManager's callbacks report the entity as purchased.
 * Otherwise it swaps in the stored item of the same source, saves that through the setup's item
 * store and posts the notification the purchase callbacks supply. Non-final items also run
 * ExpiryActions when a handler is installed, and final items get onFinalExpire after the
 * notification. buildTrialIntent writes the extra this service reads, and showNotification turns
 * NotificationParams into a posted notification that opens params.activityClass.
 */
package com.torvibex.tcplugins_ntfs_ro.trial.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import d.y.w;

import app.dictionary.purchase.PurchaseCallbacks;
import app.licensing.trial.controller.NotificationParams;
import app.licensing.trial.controller.PurchaseManager;
import app.licensing.trial.controller.TrialConfig;
import app.licensing.trial.controller.TrialControllers;
import app.licensing.trial.controller.TrialItem;
import app.licensing.trial.controller.store.TrialItemStore;
import app.licensing.trial.data.local.TrialRepository;
import app.licensing.trial.data.local.TrialSetup;
import app.licensing.trial.expiry.ExpiryActions;
import app.licensing.trial.server.ServerAccount;
import app.licensing.trial.server.ServerAccounts;

import java.io.Serializable;
import java.util.Collections;

public class TrialNotificationService extends JobIntentService {

    /**
     * Empty type; onHandleWork only checks whether handler is non-null.
     */
    public interface TrialActionHandler
    {
    }

    /**
     * Concatenating a Class uses its toString, so these strings begin with "class " followed by
     * the full class name.
     */
    public static final String TRIAL_NOTIFICATION_ACTION = TrialNotificationService.class + ".trial_notification_action";
    public static final String TRIAL_NOTIFICATION_ACTION_PREFIX = TRIAL_NOTIFICATION_ACTION + ".";
    public static final String	EXTRA_TRIAL_ITEM = TrialNotificationService.class + ".extra.TRIAL_ITEM";

    /**
     * volatile, so a handler set on another thread is seen by the worker thread running
     * onHandleWork.
     */
    public static volatile  TrialActionHandler handler = null;

    public static TrialItem<? extends Serializable> getTrialItem( Intent intent )
    {
        TrialItem<? extends Serializable> trial_item = null;

        try
        {
            // The item sits inside a nested Bundle stored under the same key as the extra,
            // matching what buildTrialIntent writes.
            final Bundle bundle = intent.getBundleExtra( EXTRA_TRIAL_ITEM );

            // A value of another type throws ClassCastException here, and the catch turns that
            // into null, just like a missing bundle.
            trial_item = (TrialItem<? extends Serializable>)( bundle != null ? bundle.getSerializable( EXTRA_TRIAL_ITEM ) : null );

        }
        catch( Exception e )
        {
            // An unreadable extra is treated as a missing trial item
        }

        return( trial_item );
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onHandleWork( Intent intent )
    {
        if( intent != null )
        {
            TrialItem trial_item = getTrialItem( intent );

            if( trial_item != null )
            {
                // Debug trace, built but not logged
                new StringBuilder( "--- handleTrialExpire: " ).append( trial_item.entity )
                        .append( ", endTime: " ).append( w.d( trial_item.getEndTime() ) ).toString();

                // Looked up by the item's source and its kind; when null, the purchase check,
                // notification and final-expire hook are skipped, but the item is still saved.
                PurchaseManager pm = TrialControllers.purchaseManager( trial_item.source, trial_item.source.kind );

                if( ( pm != null ) && ( (PurchaseCallbacks) pm.callbacks ).isPurchased( this, trial_item.entity ) )
                {
                    new StringBuilder( "--- item " ).append( trial_item.entity ).append( " is already purchased" ).toString();
                }
                else
                {
                    // Searches the stored items for this entity and kind for one with the same
                    // source; a match replaces the intent's copy, so later steps use the stored
                    // version, and with no match the intent's item is kept.
                    for ( Object candidate : TrialRepository.load( this, false, false,
                                                                   trial_item.entity,
                                                                   trial_item.source.kind ) )
                    {
                        TrialItem trial_and_panic_item = (TrialItem) candidate;

                        if ( trial_item.source.equals( trial_and_panic_item.source ) )
                        {
                            trial_item = trial_and_panic_item;
                            break;
                        }
                    }

                    // Without a setup for the source nothing is saved, but notification still goes
                    // ahead.
                    TrialSetup trial_manager = TrialRepository.findSetup( this,
                                                                          trial_item.source,
                                                                          trial_item.source.kind );


                    if ( trial_manager != null )
                    {
                        ServerAccount custom_account = trial_manager.account;
                        // The setup's own account is preferred; otherwise the config's account
                        // provider supplies one.
                        ServerAccount account = custom_account == null
                                                ? ( (ServerAccounts.Provider) trial_manager.config.accountProvider ).get()
                                                : custom_account;
                        // The setup's store is preferred, else the config's default item store;
                        // the item is saved as a one-element list under the resolved account's id.
                        TrialItemStore custom_store = trial_manager.store;

                        ( custom_store == null ? ( (TrialConfig) trial_manager.config ).itemStore() : custom_store )
                                .save( this, account.resolve( this ).id, Collections.singletonList( trial_item ) );
                    }


                    // Non-final items run the expiry actions and then notify; final items notify
                    // first and then call onFinalExpire.
                    if( !trial_item.isFinal() )
                    {
                        // ExpiryActions runs only once some handler is installed, though the
                        // handler itself is not passed to it.
                        if ( handler != null )
                        {
                            ExpiryActions.onTrialExpired( this, trial_item );
                        }

                        if( pm != null )
                            this.showNotification( ( (PurchaseCallbacks) pm.callbacks ).getNotification( this, trial_item ) );

                    }
                    else
                    {

                        if( pm != null )
                            this.showNotification( ( (PurchaseCallbacks) pm.callbacks ).getNotification( this, trial_item ) );


                        new StringBuilder( "--- Notification if final going to unmount all " ).append( trial_item.entity )
                                .append( " volumes" ).toString();

                        if ( pm != null )
                            ( (PurchaseCallbacks) pm.callbacks ).onFinalExpire( this, trial_item );

                    }
                }
            }
        }
    }

    public static <Entity extends Serializable>
    Intent buildTrialIntent( final Intent intent,
                             final Entity entity, final TrialItem<Entity> trial_item )
    {
        // The intent is modified in place and returned; its action is unique per entity, so entity
        // "X" gives TRIAL_NOTIFICATION_ACTION + ".X", and intents for different entities differ by
        // action.
        intent.setAction( TRIAL_NOTIFICATION_ACTION_PREFIX + entity.toString() );


        // A null item leaves the intent without the extra, which getTrialItem reads as null and
        // onHandleWork then ignores.
        if ( trial_item != null )
        {
            final Bundle    bundle = new Bundle( 1 );
            bundle.putSerializable( EXTRA_TRIAL_ITEM, trial_item );
            intent.putExtra( EXTRA_TRIAL_ITEM, bundle );
        }

        return( intent );
    }


    public final void showNotification( final NotificationParams params)
    {
        // Null params, as when the callbacks offer no notification, post nothing.
        if ( params == null )
            return;

        Intent main_intent = new Intent( this, params.activityClass );
        // Appends "_" and params.action to the base string, unlike the "." prefix that
        // buildTrialIntent uses.
        main_intent.setAction( TRIAL_NOTIFICATION_ACTION + "_" + params.action );
        // FLAG_CANCEL_CURRENT cancels an earlier matching PendingIntent with request code 0 and
        // replaces it, so a tap delivers this intent.
        PendingIntent main_pending_intent = PendingIntent.getActivity( this, 0, main_intent, PendingIntent.FLAG_CANCEL_CURRENT );

        // Targets params.channelId; on Android 8 and later the notification is shown only if that
        // channel exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this, params.channelId );

        // Actions of notification
        builder.f = main_pending_intent;

        // Displaying icon and text
        builder.N.icon = params.icon;
        builder.a( params.ticker );
        builder.a( true );
        // params.title, text and subText are parsed as HTML before reaching the builder, so markup
        // in them renders as styled text.
        builder.c( Html.fromHtml( params.title ) );
        builder.b( Html.fromHtml( params.text ) );
        builder.a( Html.fromHtml( params.subText ) );

        Notification nf = builder.a();
         final  NotificationManager nm = (NotificationManager) this.getSystemService( NOTIFICATION_SERVICE  );
        // Without a NotificationManager nothing is posted; posting again with the same params.id
        // replaces the earlier notification with that id.
        if ( nm != null )
            nm.notify( params.id, nf );
    }
    
}
