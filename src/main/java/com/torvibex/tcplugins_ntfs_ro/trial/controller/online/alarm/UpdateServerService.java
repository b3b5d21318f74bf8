/*
 * Background job that runs the online requests of every TrialSource and tracks them until each
 * answers. For each source a Subscription registers this service as a listener on the source's
 * online source and counts the requests started. onResult and onError both take one count back
 * through releaseSource, and releaseUnused unregisters and drops each subscription whose count is
 * zero. start_intent marks a run in progress: while it is set, new work is ignored, and it is
 * cleared once no subscriptions remain.
 */
package com.torvibex.tcplugins_ntfs_ro.trial.controller.online.alarm;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.licensing.trial.controller.OnlineResult;
import app.licensing.trial.controller.TrialControllers;
import app.licensing.trial.controller.TrialSource;
import app.licensing.trial.controller.online.BaseOnlineSource;
import app.licensing.trial.controller.online.OnlineSource;
import app.licensing.trial.controller.online.requests.tasks.OnlineRequest;
import app.licensing.trial.server.ServerClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UpdateServerService
extends JobIntentService
implements OnlineSource.Listener<OnlineResult<? extends Serializable>> {

    /**
     * Pairs a source's online source with its count of outstanding requests; the constructor
     * registers the listener, which only releaseUnused removes again.
     */
    public static class Subscription
    {
        public final OnlineSource<? extends ServerClient, ? extends Serializable>  source;
        public int                               ref_count;

        public Subscription( TrialSource<? extends Serializable> entity, OnlineSource.Listener<OnlineResult<? extends Serializable>> rx )
        {
            this.source = TrialControllers.get( entity ).onlineSource();

            ( (BaseOnlineSource) this.source ).listeners.add( rx );

            // Starts at zero; onHandleWork adds one per request it executes.
            this.ref_count = 0;
        }
    }

    /**
     * Keyed by TrialSource, so each source has at most one subscription and one listener
     * registration at a time.
     */
    public final Map<TrialSource<? extends Serializable>, Subscription> subscriptions = new HashMap<>();
    public Intent start_intent = null;

    public UpdateServerService() {}

    @Override
    public void onHandleWork( Intent intent )
    {
        // Work that arrives while a run is still in progress is dropped instead of starting
        // duplicate requests.
        if( this.start_intent == null )
        {
            this.start_intent = intent;

            for( TrialSource entity : TrialSource.all() )
            {
                Subscription    subscription = this.subscriptions.get( entity );

                if( subscription == null )
                {
                    subscription = new Subscription( entity, this );

                    this.subscriptions.put( entity, subscription );
                }

                // One count per request started; each later onResult or onError for this source
                // takes one back.
                for( Object source : subscription.source.requests( this ) )
                {
                    ++subscription.ref_count;

                    ( (OnlineRequest)source ).execute( this );
                }
            }

            // Drops sources that produced no requests (count still zero) and, if none are left,
            // clears start_intent so the next work item runs.
            this.releaseUnused();
        }
    }

    // Drops subscriptions that have no pending requests left
    public final void releaseUnused()
    {
        // Iterates a copy of the keys because entries are removed inside the loop; removing while
        // iterating the HashMap's keySet directly would throw ConcurrentModificationException.
        for( TrialSource entity : new HashSet<TrialSource>( this.subscriptions.keySet() ) )
        {
            Subscription    subscription = this.subscriptions.get( entity );

            if( ( subscription != null ) && ( subscription.ref_count <= 0 ) )
            {
                ( (BaseOnlineSource) subscription.source ).listeners.remove( this );

                this.subscriptions.remove( entity );
            }
        }

        if( this.subscriptions.isEmpty() )
        {
            if( this.start_intent != null )
            {
                this.start_intent = null;

            }
        }
    }

    @Override
    public void onResult( OnlineResult<? extends Serializable> event )
    {
        this.releaseSource( event.source() );
    }

    public final void releaseSource( TrialSource<? extends Serializable> source_id )
    {
        // A source without a subscription only triggers cleanup, and the count never goes below
        // zero. With two requests the count is 2; the first result leaves 1 and keeps the
        // subscription, the second leaves 0 and drops it.
        Subscription    subscription = this.subscriptions.get( source_id );

        if( subscription != null )
        {
            if( subscription.ref_count > 0 )
            {
                --subscription.ref_count;

            }
        }

        this.releaseUnused();
    }

    @Override
    public void onError( TrialSource<? extends Serializable> source_id, Exception e )
    {
        // A failed request releases its count just as a result does, so errors alone cannot keep
        // start_intent set.
        this.releaseSource( source_id );
    }
}
