/*
 * Bound service that answers drminfo requests with the result of a license check. onBind gives
 * clients a Messenger backed by MessageHandler. For each message whose Uri authority is "drminfo",
 * it builds a checker chosen by AppSettings and a LicenseResultReporter that turns the checker's
 * callback into a reply to msg.replyTo. Replies carry "extra_response_code" set to "result_ok" or
 * "result_error", plus an "extra_value" Uri built by DrmResult, which is the format
 * DrmInformerConnection parses. Any other authority, or an exception while setting up or starting
 * the check, is answered with a DrmError code.
 */
package com.evrivo.migration;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.torvibex.container.catalog.AppSettings;
import com.torvibex.security.BasicLicenseChecker;
import com.torvibex.security.LicenseCheckers;
import com.evrivo.migration.DrmResult.DrmError;

/**
 * Сервис, отвечающий на запросы drminfo результатом проверки лицензии приложения
 */
public class DrmInformerService extends Service {

    /**
     * Created once per service instance, so every bind returns the same binder and the same
     * handler.
     */
    private final Messenger messenger;

    public DrmInformerService() {
        super();
        this.messenger = new Messenger(new MessageHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public static class MessageHandler extends Handler {
        final ContextWrapper context;

        @Override
        public void handleMessage(Message msg) {
            try {
                // If "extra_value" is missing, uri is null and getAuthority throws
                // NullPointerException, which is answered as INVALID_RESPONSE_FORMAT.
                Uri uri = msg.getData().getParcelable("extra_value");
                String authority = uri.getAuthority();
                LicenseCheckers.Checker licenseChecker;
                // The checker is built before the authority is tested, so an IllegalStateException
                // while creating it is reported as STANDALONE_NOT_SUPPORTED_LIC_SERVICE even for a
                // request with the wrong authority.
                if (AppSettings.getInstance().useCheckerFactory())
                    licenseChecker = LicenseCheckers.create(context, LicenseCheckers.getDefault());
                else
                    licenseChecker = new BasicLicenseChecker(context);

                if ("drminfo".equals(authority)) {
                    // No reply is sent here; it goes out later from one of the reporter's checker
                    // callbacks. Exceptions thrown synchronously by check fall into the catches
                    // below.
                    new LicenseResultReporter(msg.replyTo, licenseChecker).checkLicense();
                } else
                    sendError(DrmError.INVALID_RESPONSE_FORMAT, msg.replyTo);
            } catch (IllegalStateException e) {
                sendError(DrmError.STANDALONE_NOT_SUPPORTED_LIC_SERVICE, msg.replyTo);
            } catch (NullPointerException e) {
                sendError(DrmError.INVALID_RESPONSE_FORMAT, msg.replyTo);
            } catch (Exception e) {
                sendError(DrmError.UNDEFINED_ERROR, msg.replyTo);
            }
        }

        /**
         * Uses the same reply format as the reporter, so the client decodes both paths the same
         * way. A RemoteException, raised when the client is gone, is dropped.
         */
        private void sendError(DrmError error, Messenger replyTo) {
            Message msg = Message.obtain();
            msg.getData().putString("extra_response_code", "result_error");
            msg.getData().putParcelable("extra_value", DrmResult.buildErrorUri(error.code));
            try {
                replyTo.send(msg);
            } catch (RemoteException ignored) {
            }
        }


        MessageHandler(ContextWrapper context) {
            this.context = context;
        }

        /**
         * allow and dontAllow ignore their errorCode and reply "result_ok" with licensed set to
         * true or false. applicationError forwards the checker's own code with "result_error". The
         * client maps that code through DrmError.fromCode, and any code outside 32000 to 32005
         * becomes STANDALONE_LIC_SERVICE_ERROR there.
         */
        public static class LicenseResultReporter implements LicenseCheckerCallback {
            private final LicenseCheckers.Checker licenseChecker;
            private final Messenger replyMessenger;

            LicenseResultReporter(Messenger replyMessenger, LicenseCheckers.Checker licenseChecker) {
                this.replyMessenger = replyMessenger;
                this.licenseChecker = licenseChecker;
            }

            private void sendReply(Uri uri, String responseCode) {
                Message msg = Message.obtain();
                msg.getData().putString("extra_response_code", responseCode);
                msg.getData().putParcelable("extra_value", uri);
                try {
                    replyMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            private void reportLicensed(boolean licensed) {
                sendReply(DrmResult.buildLicensedUri(licensed), "result_ok");
            }

            private void reportError(int code) {
                sendReply(DrmResult.buildErrorUri(code), "result_error");
            }

            void checkLicense() {
                licenseChecker.check(this);
            }

            @Override
            public void allow(int errorCode) {
                reportLicensed(true);
            }

            @Override
            public void dontAllow(int errorCode) {
                reportLicensed(false);
            }

            @Override
            public void applicationError(int errorCode) {
                reportError(errorCode);
            }
        }
    }
}
