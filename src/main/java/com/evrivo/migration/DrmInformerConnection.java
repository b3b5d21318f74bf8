/*
 * Binds to another package's informer service, sends it one drminfo request through a Messenger,
 * and hands the single reply, error or timeout to a ResultListener. connect starts the bind.
 * onServiceConnected creates a ResponseHandler that arms the timeout and receives the reply. Its
 * deliver unbinds and clears the connecting flag so a later connect can run. disconnect cancels
 * the pending handler, which drops its listener so any later reply or timeout is ignored. The
 * connection and its handler share the connecting flag, the listener and timeoutMillis, and the
 * outer methods synchronize on the connection.
 */
package com.evrivo.migration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.evrivo.migration.DrmResult.DrmError;

public class DrmInformerConnection implements ServiceConnection {
    public final String packageName;
    private final Context context;
    /**
     * Defaults to 15000 ms. It is read only when a ResponseHandler is created, so setTimeout
     * affects requests whose service connects after the call.
     */
    private long timeoutMillis;
    private ResponseHandler responseHandler;
    private ResultListener listener;
    /**
     * Set from connect until deliver or disconnect runs; while it is set, connect returns false
     * without binding again.
     */
    private boolean connecting;

    public DrmInformerConnection(Context context, String packageName) {
        this.timeoutMillis = 15000;
        this.responseHandler = null;
        this.context = context;
        this.packageName = packageName;
        this.connecting = false;
    }

    /**
     * The Handler uses the calling thread's looper, so the error arrives after connect returns.
     * Delivery happens under the connection lock, through whichever ResponseHandler is current at
     * that moment.
     */
    private void notifyError(final DrmError error) {
        new Handler().post(new Runnable() {
            @Override public void run() {
                synchronized (DrmInformerConnection.this) {
                    if (responseHandler != null)
                        responseHandler.deliverError(error);
                }
            }
        });
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound. Catching it
     * lets deliver, cancel and onServiceDisconnected each call unbind without checking whether
     * another already did.
     */
    private void unbind() {
        try {
            context.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * cancel nulls the handler's listener, removes the timeout and unbinds. Clearing connecting
     * allows a new connect afterwards.
     */
    public synchronized void disconnect() {
        if (responseHandler != null) {
            responseHandler.cancel();
            responseHandler = null;
        }
        connecting = false;
    }

    public void setTimeout(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Returns false only when a request is already in progress; otherwise it returns true even
     * when binding fails, and IPC_ERROR is posted instead.
     */
    public synchronized boolean connect(ResultListener listener) {
        if (connecting)
            return false;
        connecting = true;
        this.listener = listener;
        // The action is the target package name plus ".ADrmInformerService", limited to that
        // package, and the caller's own package name travels as the "package" extra.
        Intent intent = new Intent(packageName + ".ADrmInformerService")
                .putExtra("package", context.getPackageName())
                .setPackage(packageName);
        boolean result = false;
        try {
            // A false return and a caught IllegalArgumentException both leave result false.
            result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (!result)
            notifyError(DrmError.IPC_ERROR);
        return true;
    }

    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        responseHandler = new ResponseHandler(listener, this);
        Message msg = Message.obtain();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("request").authority("drminfo");
        msg.getData().putParcelable("extra_value", builder.build());
        msg.replyTo = new Messenger(responseHandler);
        try {
            Messenger messenger = new Messenger(service);
            messenger.send(msg);
        }
        catch (Exception e) {
            // If the send throws, the service is unbound and the error is delivered synchronously,
            // which also clears connecting.
            unbind();
            responseHandler.deliverError(DrmError.IPC_ERROR);
        }
    }

    /**
     * A pending request is not answered here; if it is still open, it ends through the timeout.
     */
    public synchronized void onServiceDisconnected(ComponentName name) {
        unbind();
    }

    public interface ResultListener {
        void onResult(DrmResult result);
    }

    /**
     * Receives the service's reply messages and the timeout task on the looper of the thread that
     * ran onServiceConnected.
     */
    private static class ResponseHandler extends Handler {
        private final DrmInformerConnection connection;
        private final TimeoutTask timeout;
        private ResultListener listener;

        ResponseHandler(ResultListener listener, DrmInformerConnection connection) {
            this.listener = null;
            this.connection = connection;
            this.listener = listener;
            this.timeout = new TimeoutTask(this);
            this.postDelayed(this.timeout, connection.timeoutMillis);
        }

        /**
         * A null listener means cancel already ran, so the result is dropped. The finally block
         * still unbinds and clears connecting in every case.
         */
        private void deliver(DrmResult result) {
            try {
                if (listener == null)
                    return;
                cancelTimeout();
                listener.onResult(result);
            } finally {
                connection.unbind();
                connection.connecting = false;
            }
        }

        private void cancelTimeout() {
            this.removeCallbacks(timeout);
        }

        void cancel() {
            listener = null;
            cancelTimeout();
            connection.unbind();
        }

        /**
         * DrmResult.parse chooses between a licensed result and an error from the
         * "extra_response_code" string and the "extra_value" Uri.
         */
        void handleReply(Message msg) {
            Bundle data = msg.getData();
            String code = data.getString("extra_response_code");
            Uri result = data.getParcelable("extra_value");
            deliver(DrmResult.parse(code, result));
        }

        void deliverError(DrmError error) {
            deliver(DrmResult.fromError(error));
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleReply(msg);
        }

        /**
         * Posted with postDelayed when the handler is built. If it fires, TIMEOUT is delivered
         * first and cancel then nulls the listener, so a reply that arrives later is dropped.
         */
        static class TimeoutTask implements Runnable {
            private final ResponseHandler handler;

            TimeoutTask(ResponseHandler handler) {
                this.handler = handler;
            }

            public void run() {
                synchronized (handler) {
                    handler.deliver(DrmResult.fromError(DrmError.TIMEOUT));
                    handler.cancel();
                }
            }
        }
    }
}
